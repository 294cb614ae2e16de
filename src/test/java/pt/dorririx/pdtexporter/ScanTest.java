/*
 * Checks how codes reach storage. Codes come from the camera, via EAN-13 preview frames drawn with
 * ZXing and pushed through the scanner view's camera, or are typed through RequestBarcode and
 * RequestQuantity. Each stored scan takes the quantity answered and the open count's warehouse. A
 * blank frame, a cancelled answer, a zero quantity or a missing count stores nothing.
 */
package pt.dorririx.pdtexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Codes from the camera and typed codes, each with its quantity. */
public class ScanTest extends AppTest {

    @Before
    public void configured() {
        // Runs before every test here, so no test sees the server setup alerts.
        configure("localhost:9", "user", "pwd");
    }

    /** An NV21 preview frame at the camera's preview size, showing the code or, for null, nothing. */
    private static byte[] frame(Camera camera, String code) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width*height luminance bytes followed by half as many chroma bytes. For
        // example, 640x480 needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 leaves the chroma plane colourless. The luminance plane is overwritten by the loop
        // below.
        Arrays.fill(frame, (byte) 128);
        BitMatrix bars = code == null ? null
                : new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, size.width, size.height);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (bars != null && bars.get(x, y) ? 0 : 255);
        return frame;
    }

    private static void show(Camera camera, String code) throws Exception {
        ShadowCamera shadow = shadowOf(camera);
        // The shadow calls the camera's registered preview callback at once, on this thread, so
        // any dialog exists when this returns.
        shadow.invokePreviewCallback(frame(camera, code));
    }

    private static void answerQuantity(String qtd, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.qtd)).setText(qtd);
        dialog.findViewById(button).performClick();
    }

    @Test
    public void cameraCodesAreStoredWithTheirQuantity() throws Exception {
        DbAdapter.getInstance(app).IniciaContagem(8);
        MainActivity main = start(PackageManager.PERMISSION_GRANTED);
        main.findViewById(R.id.Scan).performClick();
        BarcodeScannerActivity scanner = started(BarcodeScannerActivity.class);
        // The scanner view keeps its camera in a private field with no getter, so reflection reads
        // it from the content view's first child.
        Object view = ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Field field = view.getClass().getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(view);

        show(camera, null);
        assertNull(ShadowDialog.getLatestDialog());
        show(camera, "5601234567892");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("5601234567892\n" + main.getString(R.string.SetQtd),
                ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
        // The quantity dialog opens with "1" and shows the decoded code above the SetQtd prompt.
        assertEquals("1", ((EditText) dialog.findViewById(R.id.qtd)).getText().toString());
        answerQuantity("2", R.id.button1);

        show(camera, "4006381333931");
        // Cancelling with button2 and OK with quantity "0" both leave the single first reading as
        // the only scan.
        answerQuantity("5", R.id.button2);
        show(camera, "9780201379624");
        answerQuantity("0", R.id.button1);

        assertOneScan("5601234567892", 2.0, 8);

        // Returning a cancelled result from the scanner refreshes the list, which then shows the
        // one stored scan.
        shadowOf(main).receiveResult(scanner.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(1, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void typedCodesAreStoredWithTheirQuantity() {
        DbAdapter.getInstance(app).IniciaContagem(6);
        MainActivity main = start(PackageManager.PERMISSION_GRANTED);
        shadowOf(main).clickMenuItem(R.id.InsertCode);
        RequestBarcode code = started(RequestBarcode.class);
        ((EditText) code.findViewById(R.id.barcode)).setText("5601234");
        // Handing RequestBarcode's OK result back makes MainActivity start RequestQuantity with
        // that code.
        press(code, R.id.button1);
        RequestQuantity quantity = started(RequestQuantity.class);
        assertEquals("5601234", quantity.getIntent().getStringExtra("barcode"));
        ((EditText) quantity.findViewById(R.id.qtd)).setText("3");
        press(quantity, R.id.button1);

        assertOneScan("5601234", 3.0, 6);
    }

    @Test
    public void cancelledOrCountlessEntriesStoreNothing() {
        MainActivity main = start(PackageManager.PERMISSION_GRANTED);
        main.findViewById(R.id.Scan).performClick();
        // Without a count, both the scan button and the InsertCode menu item only show a toast,
        // two in all, and start nothing.
        assertEquals(main.getString(R.string.NoContagem), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.InsertCode);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        DbAdapter.getInstance(app).IniciaContagem(6);
        shadowOf(main).clickMenuItem(R.id.InsertCode);
        // Cancelling the code screen starts no quantity screen.
        press(started(RequestBarcode.class), R.id.button2);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Called directly to reach the quantity screen. Cancelling it leaves the database empty.
        main.ManualInsertQtd("5601234");
        press(started(RequestQuantity.class), R.id.button2);
        assertTrue(DbAdapter.getInstance(app).getScans().isEmpty());
    }
}
