/*
 * Shows a full-screen camera scanner, asks for a quantity for each decoded barcode in a modal
 * dialog, and saves a positive quantity as a TScan through DbAdapter. The camera runs between
 * onResume and onPause, each with the result handler attached. handleResult resumes the preview
 * from the store callback, which fires on OK and on Cancel alike, so scanning continues whether or
 * not anything was saved.
 */
package pt.dorririx.pdtexporter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class BarcodeScannerActivity extends Activity implements ZBarScannerView.ResultHandler {
    private ZBarScannerView mScannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZBarScannerView(this);
        setContentView(mScannerView);
        // Tapping the view re-attaches the handler and starts the camera again.
        mScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScannerView.setResultHandler(BarcodeScannerActivity.this);
                mScannerView.startCamera();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so the first decode has a receiver.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v("BARCODE_SCANNER", rawResult.getContents());
        Log.v("BARCODE_SCANNER", rawResult.getBarcodeFormat().getName());
        storeScan(rawResult.getContents(), new OnStoreScanListener() {
            @Override
            public void onStored(TScan scan) {
                mScannerView.resumeCameraPreview(BarcodeScannerActivity.this);
            }
        });
    }

    public void storeScan(String barcode, OnStoreScanListener listener) {

        final TScan scan = new TScan();
        scan.setBarcode(barcode);
        final Dialog dialog = new Dialog(this);
        // The dialog cannot be dismissed by back or outside taps, so only the two buttons close
        // it, and each button notifies the listener exactly once.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        TextView txtDialog = dialog.findViewById(R.id.textView);
        txtDialog.setText(scan.barcode + "\n" + getString(R.string.SetQtd));

        final Button btnOK = dialog.findViewById(R.id.button1);
        final Button btnCancel = dialog.findViewById(R.id.button2);
        final EditText txtQtd = dialog.findViewById(R.id.qtd);

        // The prefilled "1" is selected, so typing replaces it instead of appending to it.
        txtQtd.setText("1");
        txtQtd.setSelection(0, txtQtd.getText().length());

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is not a number, such as "" or "abc", counts as 1. "0" or "-2" saves
                // nothing and reports null, while "2.5" is stored as 2.5.
                double qtd = 0;
                try {
                    qtd = Double.parseDouble(txtQtd.getText().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    qtd = 1;
                }
                if (qtd > 0) {
                    scan.setQtd(qtd);
                    // The scan is inserted before the listener runs, so the preview resumes only
                    // after the row is written.
                    DbAdapter.getInstance(BarcodeScannerActivity.this).InsertScan(scan);
                    listener.onStored(scan);
                } else {
                    listener.onStored(null);
                }
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStored(null);
                dialog.dismiss();
            }
        });
        // Focus and the soft keyboard are requested once the dialog is on screen, so the quantity
        // can be typed at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                txtQtd.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtQtd, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();

    }

    /**
     * Receives the saved scan, or null when nothing was stored.
     */
    public interface OnStoreScanListener {
        void onStored(TScan scan);
    }

}
