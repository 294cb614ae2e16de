/*
 * Lets the user type a barcode by hand. OK returns the field's text, even when empty, as the
 * "barcode" extra with RESULT_OK. Cancel returns RESULT_CANCELED with no data. Both buttons close
 * the screen. A task posted from onCreate focuses the field and asks for the soft keyboard, so
 * typing can start without a tap.
 */
package pt.dorririx.pdtexporter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for a typed barcode and returns it as "barcode". MainActivity then asks for its quantity.
 */
public class RequestBarcode extends AppCompatActivity {
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity, which is the main thread.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_barcode);

        Button ok = findViewById(R.id.button1);
        Button cancel = findViewById(R.id.button2);
        final EditText code = findViewById(R.id.barcode);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("barcode", code.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Runs 100 ms after onCreate on that main-thread handler. It makes the field focusable in
        // touch mode, focuses it and requests the keyboard with SHOW_IMPLICIT.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                code.setFocusableInTouchMode(true);
                code.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager) RequestBarcode.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(code, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }
}
