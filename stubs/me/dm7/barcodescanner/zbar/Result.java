/*
 * Stand-in for the decoded code of me.dm7.barcodescanner:zbar (see ZBarScannerView).
 */
package me.dm7.barcodescanner.zbar;

/**
 * Holds one decoded code's text and format, both fixed when the package's scanner view builds it.
 */
public class Result {
    private final String contents;
    private final BarcodeFormat barcodeFormat;

    Result(String contents, BarcodeFormat barcodeFormat) {
        this.contents = contents;
        this.barcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }
}
