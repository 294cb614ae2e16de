/*
 * Drives MainActivity under Robolectric through its startup screen, first-run server setup, menus,
 * count dialogs, typed key events and list of pending scans. Each test checks the resulting views,
 * toasts, preferences and database state. Most tests store the connection first, so the three
 * setup alerts are skipped. Counts and scans are put straight into the database before start, and
 * the screen must show them as soon as it opens.
 */
package pt.dorririx.pdtexporter;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;

    private MainActivity startConfigured() {
        // Saving the connection before start is what keeps the setup alerts away, as the first
        // test asserts with no latest alert dialog.
        configure("localhost:9", "user", "pwd");
        return start(GRANTED);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void startShowsTheMainScreenOnceTheCameraIsAllowed() {
        MainActivity main = startConfigured();

        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(main.getString(R.string.NoContagem), text(R.id.capContagemN));
        // The frame is red while no count is open and turns green once one is, as
        // startCountOpensOneCountForTheWarehouse checks.
        assertEquals(R.drawable.button_red, shadowOf(main.findViewById(R.id.frameLayout).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.Scan).getVisibility());
        assertEquals(main.getString(R.string.ItemsNotSync), text(R.id.capNotSync));
        assertEquals(View.VISIBLE, main.findViewById(R.id.SyncOK).getVisibility());
        // With no pending scans the all-synced view shows and the pending list stays hidden.
        // pendingListShowsEachScanUntilNoneWait checks the opposite case.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.listToSync).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startClosesWhenTheCameraIsDenied() {
        assertTrue(start(PackageManager.PERMISSION_DENIED).isFinishing());
    }

    @Test
    public void firstRunAsksAddressUserAndPasswordThenStartsTheUpload() {
        MainActivity main = start(GRANTED);
        // answer returns the dialog it just answered, so these three lines prove the order:
        // address, then user, then password, each alert opened by the previous one's OK.
        assertEquals(main.getString(R.string.server_address), shadowOf(answer("localhost:8080", BUTTON_POSITIVE)).getTitle());
        assertEquals(main.getString(R.string.username), shadowOf(answer("counter", BUTTON_POSITIVE)).getTitle());
        assertEquals(main.getString(R.string.password), shadowOf(answer("secret", BUTTON_POSITIVE)).getTitle());

        assertEquals("localhost:8080", prefs().getString("prefApiURL", null));
        assertEquals("counter", prefs().getString("prefApiUser", null));
        assertEquals("secret", prefs().getString("prefApiPwd", null));
        // Only after the third value is saved does the upload thread exist and run.
        assertTrue(main.sync.isAlive());
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstRunClosesOnCancelAndSavesNoEmptyAddress() {
        MainActivity main = start(GRANTED);
        // OK with an empty address closes the alert but stores nothing and opens no user alert.
        // The latest alert is still the address one, and the activity keeps running.
        AlertDialog address = answer("", BUTTON_POSITIVE);
        assertFalse(address.isShowing());
        assertEquals(address, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs().contains("prefApiURL"));
        assertFalse(main.isFinishing());

        // preInit is called directly to open the setup again. Cancelling the user alert that
        // follows the address finishes the activity and starts no upload thread.
        main.preInit();
        answer("localhost:8080", BUTTON_POSITIVE);
        answer(null, BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertNull(main.sync);
    }

    @Test
    public void serverConnectionMenuChangesTheStoredConnection() {
        MainActivity main = startConfigured();
        shadowOf(main).clickMenuItem(R.id.serverConnection);
        // The menu opens the same sequence of alerts, prefilled with the stored address.
        assertEquals("localhost:9", alertField().getText().toString());

        answer("localhost:8081", BUTTON_POSITIVE);
        answer("other", BUTTON_POSITIVE);
        answer("pass", BUTTON_POSITIVE);
        assertEquals("localhost:8081", prefs().getString("prefApiURL", null));
        assertEquals("other", prefs().getString("prefApiUser", null));
        assertEquals("pass", prefs().getString("prefApiPwd", null));
        assertFalse(main.isFinishing());
    }

    /**
     * Opens the start-count dialog from the menu, checks that its field starts at "0", types the
     * warehouse and presses OK.
     */
    private void startCount(String warehouse) {
        shadowOf(activity).clickMenuItem(R.id.IniciarContagem);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.qtd);
        assertEquals("0", number.getText().toString());
        number.setText(warehouse);
        dialog.findViewById(R.id.button1).performClick();
    }

    @Test
    public void startCountOpensOneCountForTheWarehouse() {
        MainActivity main = startConfigured();
        startCount("7");
        // The caption has three lines: count number 1, the warehouse, and 0 readings so far.
        String open = main.getString(R.string.ContagemN) + "1\n" + main.getString(R.string.ArmazemN) + "7\n"
                + main.getString(R.string.SyncLeiturasN) + "0";
        assertEquals(open, text(R.id.capContagemN));
        assertEquals(R.drawable.button_green, shadowOf(main.findViewById(R.id.frameLayout).getBackground()).getCreatedFromResId());

        // A second start while a count is open only shows a toast. The caption stays as it was.
        shadowOf(main).clickMenuItem(R.id.IniciarContagem);
        assertEquals(main.getString(R.string.AlreadyContagem), ShadowToast.getTextOfLatestToast());
        assertEquals(open, text(R.id.capContagemN));
    }

    @Test
    public void startCountWithANegativeWarehouseOpensNothingAndUnreadableMeansZero() {
        MainActivity main = startConfigured();
        // "-1" opens no count at all. "x", which is not a number, opens one with warehouse 0.
        startCount("-1");
        assertNull(DbAdapter.getInstance(app).getCurrentContagem());
        startCount("x");
        assertEquals(0, DbAdapter.getInstance(app).getCurrentContagem().armazem);
    }

    @Test
    public void endCountClosesTheOpenCount() {
        MainActivity main = startConfigured();
        startCount("3");
        shadowOf(main).clickMenuItem(R.id.TerminarContagem);
        assertEquals(main.getString(R.string.NoContagem), text(R.id.capContagemN));
        assertEquals(R.drawable.button_red, shadowOf(main.findViewById(R.id.frameLayout).getBackground()).getCreatedFromResId());
        assertNull(DbAdapter.getInstance(app).getCurrentContagem());

        // Clearing the toasts makes sure the toast read next comes from the second end. With no
        // count open, that toast says NoContagem.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.TerminarContagem);
        assertEquals(main.getString(R.string.NoContagem), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a full key press, down then up, through the activity's dispatchKeyEvent.
     */
    private void type(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void typedDigitsAndEnterAskTheQuantityOfThatCode() {
        // Opening the count before start lets the activity find it at startup. Without a count the
        // typed code would not be taken.
        DbAdapter.getInstance(app).IniciaContagem(5);
        MainActivity main = startConfigured();
        // Enter with nothing typed starts no activity.
        type(KeyEvent.KEYCODE_ENTER);
        assertNull(shadowOf(main).getNextStartedActivity());

        // The letter A is dropped and only digits are kept, so 4, A, 2, Enter asks the quantity of
        // "42".
        for (int key : new int[]{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER})
            type(key);
        RequestQuantity quantity = started(RequestQuantity.class);
        assertEquals("42", quantity.getIntent().getStringExtra("barcode"));
        // OK with the default quantity stores 1.0 under warehouse 5, and the count's reading tally
        // becomes 1.
        press(quantity, R.id.button1);

        assertOneScan("42", 1.0, 5);
    }

    @Test
    public void pendingListShowsEachScanUntilNoneWait() {
        DbAdapter.getInstance(app).IniciaContagem(2);
        store("5601", 3);
        store("5602", 1.5);
        MainActivity main = startConfigured();

        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // Rows follow insertion order, so row 1 is the second stored scan. Its quantity shows as
        // "1.5 x".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("5602", ((TextView) row.findViewById(R.id.barcode)).getText().toString());
        assertEquals("1.5 x", ((TextView) row.findViewById(R.id.qtd)).getText().toString());
        // Pending scans swap the two status views relative to startup.
        assertEquals(View.VISIBLE, main.findViewById(R.id.listToSync).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.SyncOK).getVisibility());
    }

    @Test
    public void clearAllDeletesPendingScansOnlyOnOk() {
        DbAdapter.getInstance(app).IniciaContagem(2);
        store("5601", 3);
        MainActivity main = startConfigured();

        shadowOf(main).clickMenuItem(R.id.clearAll);
        assertEquals(main.getString(R.string.ConfirmClearMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The negative button leaves the scan in place. Only OK deletes it.
        answer(null, BUTTON_NEGATIVE);
        assertEquals(1, DbAdapter.getInstance(app).getScans().size());

        shadowOf(main).clickMenuItem(R.id.clearAll);
        answer(null, BUTTON_POSITIVE);
        assertTrue(DbAdapter.getInstance(app).getScans().isEmpty());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
        // Deleting the pending scans leaves the open count's reading tally at 1.
        assertEquals(1, DbAdapter.getInstance(app).getCurrentContagem().qtd_leituras);
    }
}
