package masks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.limaodong.respirator.R;

import com.np.ble.lirbary.dao.scan.ScanHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import masks.garveto.com.ui.ScanUI;
import masks.garveto.com.ui.controller.MainActivity;
import masks.nopointer.com.ble.conn.ConnHelper;
import masks.nopointer.com.data.file;
import standin.Mask;
import standin.UpdateServer;

/**
 * The host's part of each test, as Android and the world around the phone would give it: the
 * update-server stand-in, existing external storage with no saved mask, the app's scanner on this
 * test's Bluetooth adapter (Robolectric makes a new one per test), masks switched off at the end.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected static final String MAC = "C9:CE:C3:D8:72:E5";
    protected static File updates;
    private static UpdateServer server;
    private final List<Mask> masks = new ArrayList<>();
    /** The scan screen that openScan opened last. */
    protected static ActivityController<ScanUI> scanScreen;

    @Before
    public void hostUp() throws Exception {
        if (server == null) {
            updates = Files.createTempDirectory("updates").toFile();
            server = new UpdateServer(updates);
            server.start();
        }
        for (File f : updates.listFiles()) {
            f.delete();
        }
        Environment.getExternalStorageDirectory().mkdirs();
        savedDevice().getParentFile().mkdirs();
        file.save(null);
        ScanHelper.getHelper().stopScan();
        ScanHelper.getHelper().setAdapter(BluetoothAdapter.getDefaultAdapter());
    }

    @After
    public void hostDown() {
        for (Mask mask : masks) {
            mask.power(false);
        }
        until(() -> !ConnHelper.getHelper().isConn());
        for (Mask mask : masks) {
            mask.close();
            if (mask.crash != null) {
                throw new AssertionError("the app crashed in a Bluetooth callback", mask.crash);
            }
        }
    }

    /** Where data/file.java keeps the saved mask (fixed when that class is loaded). */
    protected static File savedDevice() throws ReflectiveOperationException {
        Field path = file.class.getDeclaredField("path");
        path.setAccessible(true);
        return new File((String) path.get(null));
    }

    protected Mask mask(String name, String mac) {
        Mask mask = new Mask(name, mac);
        masks.add(mask);
        return mask;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (10 s at most). */
    protected static boolean until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; run(20)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Lets ms of real time pass, the main looper's clock with it. */
    protected static void run(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the scan screen from page 1's connection state, as the user does. */
    protected static ScanUI openScan(MainActivity main) {
        main.findViewById(R.id.conn_state_text).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanUI.class.getName(), intent.getComponent().getClassName());
        scanScreen = Robolectric.buildActivity(ScanUI.class, intent).setup();
        return scanScreen.get();
    }

    protected static Button rowButton(ScanUI scan, String mac) {
        ListView list = scan.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.mac)).getText().toString().equals(mac)) {
                return row.findViewById(R.id.btn);
            }
        }
        return null;
    }

    protected static int listed(ScanUI scan) {
        return ((ListView) scan.findViewById(R.id.listview)).getAdapter().getCount();
    }

    protected static void connect(MainActivity main, Mask mask) {
        ScanUI scan = openScan(main);
        assertTrue(until(() -> rowButton(scan, mask.mac) != null));
        rowButton(scan, mask.mac).performClick();
        assertTrue(until(scan::isFinishing));
        shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), null);
    }
}
