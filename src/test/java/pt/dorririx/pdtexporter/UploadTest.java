/*
 * Runs InventoryServer on a free local port with the credentials counter/secret, opens count 4,
 * and starts MainActivity against it. Each test then steps the main looper until one pass of the
 * upload thread finishes. Every reading the server accepts is printed as a line into readings, and
 * the tests compare those lines with what the database still holds.
 */
package pt.dorririx.pdtexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import inventory.InventoryServer;

/** The upload loop against the inventory server stand-in on this machine. */
public class UploadTest extends AppTest {
    private final ByteArrayOutputStream readings = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port. The autoflushing PrintStream puts each println into readings
        // straight away.
        server = InventoryServer.start(0, "counter", "secret", new PrintStream(readings, true));
        // Every scan stored afterwards takes warehouse 4, which the expected server lines rely on.
        DbAdapter.getInstance(app).IniciaContagem(4);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private MainActivity startWith(String password) {
        configure("localhost:" + server.getAddress().getPort(), "counter", password);
        return start(PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs the main thread's posted work, at once as on a device, until a pass of the upload loop
     * is over (its progress hidden again) and done holds.
     */
    private void awaitPass(BooleanSupplier done) {
        // The wait is bounded: after 25 s the assertion below fails instead of looping forever.
        long deadline = System.currentTimeMillis() + 25000;
        // Waits until both the progress view is no longer visible and the test's condition holds,
        // so a check never runs in the middle of a pass.
        while (activity.findViewById(R.id.syncProgress).getVisibility() == View.VISIBLE || !done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            // The upload thread posts its view changes to the main looper, and they only run when
            // it is idled here.
            shadowMainLooper().idle();
            Thread.yield();
        }
    }

    private int listed() {
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
    }

    @Test
    public void acceptedScansAreDeleted() throws Exception {
        store("5601", 2);
        store("5602", 1.5);
        // Read before start so the expected lines can use each scan's stored data value.
        ArrayList<TScan> pending = DbAdapter.getInstance(app).getScans();
        MainActivity main = startWith("secret");

        awaitPass(() -> main.findViewById(R.id.SyncOK).getVisibility() == View.VISIBLE);
        // Values are printed as JSON elements: strings keep their quotes, and a double quantity
        // prints as 2.0.
        assertEquals("armazem=4 barcode=\"5601\" qtd=2.0 data=\"" + pending.get(0).data + "\"\n"
                + "armazem=4 barcode=\"5602\" qtd=1.5 data=\"" + pending.get(1).data + "\"\n", readings.toString());
        assertTrue(DbAdapter.getInstance(app).getScans().isEmpty());
        assertEquals(0, listed());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.listToSync).getVisibility());
        assertEquals(main.getString(R.string.ItemsNotSync), text(R.id.capNotSync));
    }

    @Test
    public void refusedScansStayPending() throws Exception {
        // Gson leaves null fields out by default, so the server sees no barcode and answers
        // resultCODE 400. That scan stays pending while the other is deleted.
        store(null, 1);
        store("5602", 1);
        MainActivity main = startWith("secret");
        awaitPass(() -> main.getString(R.string.ItemsFailedSync).equals(text(R.id.capNotSync)));
        assertEquals(1, DbAdapter.getInstance(app).getScans().size());
        assertEquals(1, listed());
        assertEquals(View.VISIBLE, main.findViewById(R.id.listToSync).getVisibility());
    }

    @Test
    public void aWrongPasswordKeepsEveryScan() throws Exception {
        store("5601", 1);
        // A wrong password gets 401 before the body is read, so nothing is recorded and the
        // failure caption shows.
        MainActivity main = startWith("wrong");
        awaitPass(() -> main.getString(R.string.ItemsFailedSync).equals(text(R.id.capNotSync)));
        assertEquals(1, DbAdapter.getInstance(app).getScans().size());
        assertEquals("", readings.toString());
    }

    @Test
    public void closingTheScreenEndsTheUploadLoop() throws Exception {
        Thread sync = startWith("secret").sync;
        // Destroying the activity must end the upload thread within 5 s.
        controller.pause().stop().destroy();
        sync.join(5000);
        assertFalse(sync.isAlive());
    }
}
