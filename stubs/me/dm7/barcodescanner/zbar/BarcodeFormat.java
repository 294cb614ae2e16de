/*
 * Stand-in for the code format of me.dm7.barcodescanner:zbar (see ZBarScannerView).
 */
package me.dm7.barcodescanner.zbar;

public class BarcodeFormat {
    private final String name;

    BarcodeFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
