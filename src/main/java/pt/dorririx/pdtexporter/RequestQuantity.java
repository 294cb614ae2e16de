/*
 * Asks for the quantity of one barcode and hands it back to MainActivity. The barcode arrives as
 * an intent extra and is shown above a field prefilled with "1". OK adds "qty" to the same intent
 * and returns it with RESULT_OK, so "barcode" goes back unchanged. Cancel returns RESULT_CANCELED,
 * and the caller then stores nothing.
 */
package pt.dorririx.pdtexporter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class RequestQuantity extends AppCompatActivity {
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_quantity);

        final String barcode = getIntent().getStringExtra("barcode");
        Button ok = findViewById(R.id.button1);
        Button cancel = findViewById(R.id.button2);
        ((TextView)findViewById(R.id.textView)).setText(barcode + "\n" + getString(R.string.SetQtd));

        final EditText txtQtd = findViewById(R.id.qtd);
        txtQtd.setText("1");
        // The full selection lets the first keystroke replace the default 1.
        txtQtd.setSelection(0, txtQtd.getText().length());

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that cannot be parsed falls back to 1. For example, "2,5" fails
                // Double.parseDouble, which only accepts a dot, so the quantity becomes 1.
                double qtd = 1;
                try {
                    qtd = Double.parseDouble(txtQtd.getText().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                getIntent().putExtra("qty", qtd);
                setResult(RESULT_OK, getIntent());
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

        // Focus and the soft keyboard are requested 100 ms after onCreate, once the layout has
        // been shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtQtd.setFocusableInTouchMode(true);
                txtQtd.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager) RequestQuantity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(txtQtd, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }
}
