/*
 * Runs the scanning screen. Once the camera permission is granted, it builds the UI, makes sure a
 * server address and user are set, and then starts a background thread that uploads pending scans.
 * A scan can come from the camera scanner, from a barcode typed through the menu, or from digit
 * keys ending in Enter. The last two paths open RequestQuantity, and onActivityResult stores the
 * result through DbAdapter. Scanning requires an open count, which is opened and closed from the
 * menu. The sync thread and the UI share isInSync and failedCon, and refreshUI redraws the status
 * from them and from the database.
 */
package pt.dorririx.pdtexporter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity{
    /**
     * Request code for the camera permission prompt, checked again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 6002;
    /**
     * Request codes passed to startActivityForResult, which onActivityResult uses to tell the
     * results apart.
     */
    public static final int RESULT_SCAN = 5000;
    public static final int RESULT_REQUEST_QTY = 5001;
    public static final int RESULT_REQUEST_BARCODE = 5002;

    /**
     * Created in preInit, so it stays null until the camera permission is granted.
     */
    TScanAdapter adapter;
    /**
     * Holds the latest thread started by init. onDestroy interrupts only this one.
     */
    Thread sync;
    /**
     * refreshUI reads these on the UI thread. failedCon is written directly from the sync thread.
     */
    boolean isInSync = false;
    volatile boolean failedCon = false;
    final Handler handler = new Handler();
    /**
     * Digits typed so far by a keyboard-style scanner. It is emptied at each Enter.
     */
    private String currentBarcode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate sets no layout. Everything waits for the answer to the permission prompt.
        checkPermissions();
    }

    public void checkPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code is ignored. A denied prompt, or one dismissed with empty
        // grantResults, closes the activity.
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // camera permission granted
                    preInit();
                } else {
                    finish();
                }
                break;

        }
    }

    public void preInit() {
        // The layout is only set here, so refreshUI and the findViewById calls must come after
        // this line.
        setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        refreshUI();

        Button button = findViewById(R.id.Scan);

        // Returning false leaves the key unconsumed, so it can still reach onKeyDown.
        button.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        ListView listView = findViewById(R.id.listView);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        adapter = new TScanAdapter(this);
        listView.setAdapter(adapter);
        // Fills the list from the scans still waiting in the database.
        adapter.reloadData();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera scanning needs an open count. Without one, only a toast is shown.
                if (isContagemStarted()) {
                    Intent intent = new Intent(MainActivity.this,
                            BarcodeScannerActivity.class);
                    startActivityForResult(intent,RESULT_SCAN);
                }
                else
                    Toast.makeText(MainActivity.this, R.string.NoContagem, Toast.LENGTH_SHORT).show();

            }
        });

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing URL or user starts the three-step dialog chain. Completing it starts the sync
        // thread, and cancelling any step closes the activity. The password is not checked here,
        // so an empty saved password brings no prompt.
        if (sharedPrefs.getString("prefApiURL", "").equals("") || sharedPrefs.getString("prefApiUser", "").equals(""))
            configConnection(sharedPrefs, new OnAfterConfigListener() {
                @Override
                public void afterConfig(boolean changed) {
                    if (changed)
                        init();
                    else
                        finish();
                }
            });
        else
            init();
    }

    /**
     * Each call starts another thread running the sync loop, which ends once the activity is
     * destroyed.
     */
    public void init(){
        sync = new Thread(new SyncThread());
        sync.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cuts the loop's wait short, so it ends now rather than after up to ten seconds.
        if (sync != null)
            sync.interrupt();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void IniciarContagem() {

        if(isContagemStarted())
            Toast.makeText(MainActivity.this, R.string.AlreadyContagem, Toast.LENGTH_SHORT).show();
        else{
            final Dialog d = new Dialog(MainActivity.this);
            // Not cancelable, so only OK or Cancel closes the dialog, and both refresh the screen
            // first.
            d.setCancelable(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.start_contagem);

            Button Ok = d.findViewById(R.id.button1);
            Button Cancel = d.findViewById(R.id.button2);

            final EditText txtArmazem = d.findViewById(R.id.qtd);
            // Prefilled with "0" and fully selected, so the first keystroke replaces it.
            txtArmazem.setText("0");
            txtArmazem.setSelection(0, txtArmazem.getText().length());
            Ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                                   // Unparsable input leaves armazem at 0, so a count is still opened
                                   // for warehouse 0. Only negative numbers open nothing.
                                   int armazem = 0;
                                   try {
                                       armazem = Integer.parseInt(txtArmazem.getText().toString());
                                   } catch (Exception ex) {
                                       ex.printStackTrace();
                                   }
                                   if(armazem >= 0)
                                       DbAdapter.getInstance(MainActivity.this).IniciaContagem(armazem);
                                   refreshUI();
                                   d.dismiss();
                }
            });
            Cancel.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                        refreshUI();
                                d.dismiss();
                        }
            });

            // The field is focused and the keyboard is requested once the dialog is on screen.
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    txtArmazem.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtArmazem, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            d.show();
        }
    }

    public void TerminarContagem(){

        if(!isContagemStarted())
            Toast.makeText(MainActivity.this, R.string.NoContagem, Toast.LENGTH_SHORT).show();
        else{
            // The open count is closed in the database. Pending scans stay in the table and keep
            // being uploaded.
            DbAdapter.getInstance(this).TerminaContagem();
            refreshUI();

        }
    }

    /**
     * Queries the database on every call, so it reflects a count opened or closed by any path.
     */
    public boolean isContagemStarted(){
        return DbAdapter.getInstance(this).getCurrentContagem()!=null;
    }

    /**
     * Redraws the status from the database and the sync flags. failedCon takes priority: with
     * failedCon and isInSync both true, the caption reads ItemsFailedSync. The list and the OK
     * marker swap depending on whether any scan is still stored.
     */
    public void refreshUI(){
        TContagem contagem = DbAdapter.getInstance(this).getCurrentContagem();
        if(contagem != null) {
            TextView capContagem = findViewById(R.id.capContagemN);
            capContagem.setText(getString(R.string.ContagemN)+ contagem.id + "\n" + getString(R.string.ArmazemN) + contagem.armazem + "\n" + getString(R.string.SyncLeiturasN) + contagem.qtd_leituras);
            findViewById(R.id.frameLayout).setBackgroundResource(R.drawable.button_green);
        }else{
            TextView capContagem = findViewById(R.id.capContagemN);
            capContagem.setText(R.string.NoContagem);
            findViewById(R.id.frameLayout).setBackgroundResource(R.drawable.button_red);
        }
        if(isInSync)
            findViewById(R.id.syncProgress).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.syncProgress).setVisibility(View.INVISIBLE);

        if(failedCon)
            ((TextView) findViewById(R.id.capNotSync)).setText(getString(R.string.ItemsFailedSync));
        else if(isInSync)
            ((TextView) findViewById(R.id.capNotSync)).setText(getString(R.string.ItemsInSync));
        else
            ((TextView) findViewById(R.id.capNotSync)).setText(getString(R.string.ItemsNotSync));

        if(DbAdapter.getInstance(this).hasItemsToSync()){
            findViewById(R.id.listToSync).setVisibility(View.VISIBLE);
            findViewById(R.id.SyncOK).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.listToSync).setVisibility(View.INVISIBLE);
            findViewById(R.id.SyncOK).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens RequestQuantity with the barcode. That activity returns the same intent, so the
     * barcode comes back with the quantity.
     */
    public void ManualInsertQtd(String barcode){
        if (isContagemStarted()) {
            Intent intent = new Intent(MainActivity.this,
                    RequestQuantity.class);
            intent.putExtra("barcode",barcode);
            startActivityForResult(intent,RESULT_REQUEST_QTY);
        } else
            Toast.makeText(MainActivity.this, R.string.NoContagem, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a typed barcode. Its result then leads on to the quantity request.
     */
    public void ManualInsertBarcode(){
        if (isContagemStarted()) {
            Intent intent = new Intent(MainActivity.this, RequestBarcode.class);
            startActivityForResult(intent, RESULT_REQUEST_BARCODE);
        } else
            Toast.makeText(MainActivity.this, R.string.NoContagem, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch (item.getItemId()) {
            case R.id.serverConnection:
                // The listener is empty, so changing settings here neither starts nor stops a sync
                // thread.
                configConnection(PreferenceManager.getDefaultSharedPreferences(this), new OnAfterConfigListener() {
                    @Override
                    public void afterConfig(boolean changed) {

                    }
                });
                break;

            case R.id.InsertCode:
                ManualInsertBarcode();
                break;

            case R.id.IniciarContagem:
                IniciarContagem();
                break;

            case R.id.TerminarContagem:
                TerminarContagem();
                break;

            case R.id.clearAll:
                // After confirmation, all pending scans are deleted. The open count and its read
                // counter are left unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.ConfirmClearTitle);
                builder.setMessage(R.string.ConfirmClearMsg);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DbAdapter.getInstance(MainActivity.this).clearScans();
                        adapter.reloadData();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_SCAN) {
            // The list is reloaded whatever the result code.
            adapter.reloadData();
        }

        // On RESULT_OK, data is expected to be present.
        if (requestCode == RESULT_REQUEST_QTY && resultCode == RESULT_OK) {

            String barcode = data.getStringExtra("barcode");
            // A missing "qty" gives 0.0. If the count was closed in the meantime, InsertScan
            // stores nothing.
            double qty = data.getDoubleExtra("qty", 0.0);

            TScan scan = new TScan();
            scan.setBarcode(barcode);
            scan.setQtd(qty);

            DbAdapter.getInstance(this).InsertScan(scan);

            adapter.reloadData();

        }

        if (requestCode == RESULT_REQUEST_BARCODE && resultCode == RESULT_OK) {

            String barcode = data.getStringExtra("barcode");
            // Chains straight into the quantity request for the typed barcode.
            ManualInsertQtd(barcode);
        }
    }

    /**
     * Second step of the chain: it saves the user, then opens the password step.
     */
    private void configUsername(final SharedPreferences sharedPrefs, final OnAfterConfigListener after) {
        FrameLayout container = new FrameLayout(this);
        final EditText input = new EditText(this);
        input.setText(sharedPrefs.getString("prefApiUser", ""));
        input.setGravity(Gravity.CENTER);
        input.setHint(R.string.username);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(input, params);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setView(container)
                .setCancelable(false)
                .setTitle(R.string.username)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String name = input.getText().toString();

                        // An empty name still closes the dialog, because AlertDialog buttons
                        // dismiss on click. The chain then stops with nothing saved and after is
                        // never called.
                        if (!"".equals(name)) {

                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString("prefApiUser", input.getText().toString());
                            edit.apply();
                            configPassword(sharedPrefs, after);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        after.afterConfig(false);
                    }
                });
        b.create().show();
    }

    /**
     * Last step of the chain. OK always saves the text, even when empty, and reports true.
     */
    private void configPassword(final SharedPreferences sharedPrefs, final OnAfterConfigListener after) {
        FrameLayout container = new FrameLayout(this);
        final EditText input = new EditText(this);
        input.setText(sharedPrefs.getString("prefApiPwd", ""));
        input.setGravity(Gravity.CENTER);
        input.setHint(R.string.password);
        // The combined input type masks the typed characters.
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(input, params);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setView(container)
                .setCancelable(false)
                .setTitle(R.string.password)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putString("prefApiPwd", input.getText().toString());
                        edit.apply();
                        after.afterConfig(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        after.afterConfig(false);
                    }
                });
        b.create().show();
    }

    /**
     * changed is true only when all three dialogs were confirmed. Every Cancel reports false.
     */
    public interface OnAfterConfigListener {
        void afterConfig(boolean changed);
    }

    /**
     * First step of the chain. An empty address behaves like an empty name in configUsername: the
     * chain stops with no callback.
     */
    private void configConnection(final SharedPreferences sharedPrefs, final OnAfterConfigListener after) {
        FrameLayout container = new FrameLayout(this);
        final EditText input = new EditText(this);
        input.setText(sharedPrefs.getString("prefApiURL", ""));
        input.setGravity(Gravity.CENTER);
        input.setHint(R.string.address_port);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(input, params);
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setView(container)
                .setCancelable(false)
                .setTitle(R.string.server_address)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String url = input.getText().toString();

                        if (!"".equals(url)) {

                            SharedPreferences.Editor edit = sharedPrefs.edit();
                            edit.putString("prefApiURL", input.getText().toString());
                            edit.apply();
                            configUsername(sharedPrefs, after);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        after.afterConfig(false);
                    }
                });
        b.create().show();
    }


    /**
     * Upload loop, until the activity is destroyed. It sends every pending scan, then waits about
     * ten seconds before reading the table again.
     */
    public class SyncThread implements Runnable{

        /**
         * Snapshot of the table taken at the start of each pass. Scans added during a pass wait
         * for the next one.
         */
        ArrayList<TScan> scans;

        public void run(){

            while (!isDestroyed()) {

                scans = DbAdapter.getInstance(MainActivity.this).getScans();
                boolean changed = false;
                // send the pending scans, if any
                if (scans != null && scans.size() > 0){
                    // Reset only on passes that have scans to send, so a failure message stays
                    // until the next pass with something to upload.
                    failedCon = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isInSync = true;
                            refreshUI();
                        }
                    });
                    for(TScan scan:scans){
                        // An upload counts as done only with a non-null response whose resultCODE
                        // is 201. Any other outcome keeps the row for the next pass and sets
                        // failedCon.
                        TResponse response = (TResponse)Api.getInstance(MainActivity.this).SendRequest("inventory",scan, "insertInventory",TResponse.class);
                        if(response!=null && response.resultCODE == 201){
                            // The row is found again by the four values read into this scan.
                            DbAdapter.getInstance(MainActivity.this).deleteScan(scan);
                            changed = true;
                        }
                        else
                        {
                            failedCon = true;
                        }
                    }
                }

                // The list is reloaded on the UI thread because adapter is a UI object.
                if(changed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.reloadData();
                        }
                    });
                }
                // Ten one-second sleeps, each refreshing the screen so the counter and the lists
                // stay current during the wait. An interrupt ends this wait; the outer loop then
                // stops if the activity is destroyed.
                for(int i=0;i<10;i++){
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner turns off at the start of the wait, so it shows only
                                // while scans are being sent.
                                isInSync = false;
                                refreshUI();
                            }
                        });
                        Thread.sleep(1000);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    }




    /**
     * Keys reach here from a hardware keyboard or from a scanner that types its code. Every key
     * except Back and the volume keys is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("KeyCode",String.valueOf(keyCode));
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            super.onBackPressed();
            return false;
        } else if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            Log.d("KeyCodeValidValue",String.valueOf(keyCode));
            // getUnicodeChar gives the digit character itself. For example, keys 4, 2 and Enter
            // produce "42" and open RequestQuantity for it.
            char pressedKey = (char) event.getUnicodeChar();
            this.currentBarcode += pressedKey;
        }

        // End of Line
        if (keyCode == KeyEvent.KEYCODE_ENTER){
            Log.d("KeyCodeFinish",String.valueOf(keyCode));
            // Enter with an empty buffer does nothing, and the buffer is always reset afterwards.
            if(this.currentBarcode != null && !this.currentBarcode.isEmpty()){
                // Needs an open count. Otherwise a toast is shown and the digits are dropped.
                ManualInsertQtd(this.currentBarcode);
            }
            this.currentBarcode = "";
        }

        // The volume keys go on to the window, which sets the stream chosen in preInit.
        return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN;
    }


}
