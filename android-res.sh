#!/usr/bin/env bash
# Called by Maven in generate-sources. Unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path (main or test, by scope), and has Debian's aapt make R for the app and for
# each library with resources, and the resources apk that Robolectric loads.
set -eu
cd "$(dirname "$0")/target"
res="" pkgs=""
for a in aar/*/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  out=classes; [[ $a == aar/test/* ]] && out=test-classes
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    [ ! -d "$d/res" ] || res="$res -S $d/res"
  fi
done
# aapt 1 reads <id name="..."/> only as <item type="id" name="..."/>.
find aar -path '*/res/values/values.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
