package pt.dorririx.pdtexporter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Starts the app as Android would: MainActivity from the manifest's launcher entry, then the answer
 * to its camera permission request. Each test gets a fresh database, and its upload loop is ended.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void freshDatabase() throws Exception {
        dbField("mInstance").set(null, null);
    }

    /** The upload loop runs until its activity is destroyed; once the database is closed its next read ends it. */
    @After
    public void endUploadLoop() throws Exception {
        ((SQLiteDatabase) dbField("mDb").get(DbAdapter.getInstance(app))).close();
        Thread sync = activity == null ? null : activity.sync;
        if (sync != null)
            sync.setUncaughtExceptionHandler((thread, e) -> { });
        while (sync != null && sync.isAlive()) {
            sync.interrupt();
            sync.join(100);
        }
    }

    private static Field dbField(String name) throws Exception {
        Field field = DbAdapter.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    void configure(String address, String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefApiURL", address)
                .putString("prefApiUser", user).putString("prefApiPwd", password).apply();
    }

    MainActivity start(int cameraAnswer) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{cameraAnswer});
        shadowMainLooper().idle();
        return activity;
    }

    /** The field of the newest setup alert. */
    static EditText alertField() {
        return (EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    /** Types text (unless null) into the newest alert's field and presses one of its buttons. */
    AlertDialog answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null)
            alertField().setText(text);
        dialog.getButton(button).performClick();
        shadowMainLooper().idle();
        return dialog;
    }

    /** Creates the activity that MainActivity started for a result. */
    <T extends Activity> T started(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses a button of a started activity and hands its result back to MainActivity. */
    void press(Activity child, int button) {
        child.findViewById(button).performClick();
        shadowOf(activity).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowMainLooper().idle();
    }

    void store(String barcode, double qtd) {
        TScan scan = new TScan();
        scan.setBarcode(barcode);
        scan.setQtd(qtd);
        DbAdapter.getInstance(app).InsertScan(scan);
    }

    /** The one stored scan, with the open count's warehouse, and its one reading counted. */
    void assertOneScan(String barcode, double qtd, int armazem) {
        ArrayList<TScan> scans = DbAdapter.getInstance(app).getScans();
        assertEquals(1, scans.size());
        assertEquals(barcode, scans.get(0).barcode);
        assertEquals(qtd, scans.get(0).qtd, 0);
        assertEquals(armazem, scans.get(0).armazem);
        assertEquals(1, DbAdapter.getInstance(app).getCurrentContagem().qtd_leituras);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
