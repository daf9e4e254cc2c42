/*
 * Drives the whole app against masks created with HostTest.mask, which advertise and answer over
 * Robolectric's Bluetooth. It covers scanning and connecting, refusals, live readings, the
 * measurement countdown, fan levels, disconnecting, cleanup after the main screen closes, and
 * reconnecting a saved mask. Each test creates its masks before start builds the main screen. It
 * then waits with until, which advances the looper clock with real time, so the app's asynchronous
 * Bluetooth work can finish. HostTest powers the masks off afterwards and fails the test if a
 * Bluetooth callback crashed.
 */
package masks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.limaodong.respirator.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import masks.garveto.com.ui.ScanUI;
import masks.garveto.com.ui.controller.MainActivity;
import masks.nopointer.com.StaticData;
import masks.nopointer.com.ble.conn.ConnDevice;
import masks.nopointer.com.ble.conn.ConnHelper;
import masks.nopointer.com.data.SP;
import masks.nopointer.com.data.file;
import standin.Mask;

public class MaskJobsTest extends HostTest {
    /**
     * One past MAC in its last byte, so the two masks differ only in address.
     */
    private static final String MAC2 = "C9:CE:C3:D8:72:E6";

    private MainActivity main;

    /**
     * setup takes MainActivity through create, start and resume, so page 1 and its views are live.
     * Calling it again opens a fresh main screen.
     */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    /** A finger's tap: down and up on the view, which Android turns into a click only if it is clickable. */
    private static void tap(View view) {
        // Both events share one down time, and the up comes 50 ms later. View posts the resulting
        // click, so idle is needed for it to run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    @Test
    public void scanListsEachPm25OnceAndConnects() {
        // Both masks advertise, but only the one named PM25 may be listed.
        Mask mask = mask("PM25", MAC);
        mask("Band", MAC2);
        start();
        ScanUI scan = openScan(main);
        assertTrue(until(() -> listed(scan) == 1));
        run(1000); // more advertisements of the same masks
        // Repeated advertisements from the same address add no rows.
        assertEquals(1, listed(scan));
        assertEquals("点击连接", rowButton(scan, MAC).getText().toString());

        TextView right = scan.findViewById(R.id.rightText);
        // The right text toggles scanning. Stopping removes the LE scan callback from the adapter,
        // and starting registers one again.
        assertEquals("停止扫描", right.getText().toString());
        right.performClick();
        assertEquals("开始扫描", right.getText().toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        right.performClick();
        assertEquals("停止扫描", right.getText().toString());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // Connecting shows a progress dialog. The scan screen then finishes with result 200, and
        // the chosen mask is saved to the file.
        rowButton(scan, MAC).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(until(scan::isFinishing));
        assertEquals(200, shadowOf(scan).getResultCode());
        assertEquals(MAC, file.read().mac);
        // Robolectric does not pass the result back by itself, so it is handed to the main screen
        // here.
        shadowOf(main).receiveResult(scan.getIntent(), 200, null);
        assertEquals("已连接", text(R.id.conn_state_text).getText().toString());
        assertTrue(ConnHelper.getHelper().isConn());
    }

    @Test
    public void scanAsksToEnableBluetoothClosesOnBackAndRefusesFailures() {
        Mask mask = mask("PM25", MAC);
        // With Bluetooth off, tapping the state text asks the system to enable it instead of
        // opening the scan screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        text(R.id.conn_state_text).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanUI scan = openScan(main);
        assertTrue(until(() -> listed(scan) == 1));
        // The mask is switched off before the click, so the attempt fails. A failure toast shows,
        // the GATT client is closed, and the scan screen stays open.
        mask.power(false);
        rowButton(scan, MAC).performClick();
        assertTrue(until(() -> "连接失败！！！".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(shadowOf(gatt()).isClosed());
        assertFalse(scan.isFinishing());
        scan.findViewById(R.id.leftLayout).performClick();
        assertTrue(scan.isFinishing());
        // Destroying the scan screen must leave no LE scan callback registered.
        scanScreen.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /** The phone's first GATT client for the mask. */
    private static BluetoothGatt gatt() {
        // get(0) throws if the app never opened a GATT client for MAC.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
    }

    @Test
    public void secondMaskIsRefusedWhileOneIsConnected() {
        Mask mask = mask("PM25", MAC);
        mask("PM25", MAC2);
        start();
        connect(main, mask);
        // Built without an intent, this scan screen lists both masks, and the connected one's
        // button offers to disconnect.
        ScanUI scan = Robolectric.buildActivity(ScanUI.class).setup().get();
        assertTrue(until(() -> listed(scan) == 2));
        assertEquals("点击断开", rowButton(scan, MAC).getText().toString());
        // Picking the other mask while one is connected is refused with a toast, and the screen
        // stays open.
        rowButton(scan, MAC2).performClick();
        idle();
        assertEquals("当前已经有设备连接", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void liveDataShowsBatteryStepsAndFirmware() {
        Mask mask = mask("PM25", MAC);
        mask.setBattery(45);
        mask.setSteps(10000);
        // The firmware version 0203 is stored as the mask sends it and shown on page 3 as V 2.3.
        mask.setVersions("0203", "0001");
        start();
        connect(main, mask);
        assertTrue(until(() -> "10000".equals(text(R.id.currentStep).getText().toString())));
        assertEquals("45%", text(R.id.battery_state).getText().toString());
        // A battery of 45 is shown as 45% with the battery_2 icon.
        assertEquals(R.mipmap.battery_2, shadowOf(((android.widget.ImageView) main.findViewById(R.id.battery_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("0203", StaticData.deviceInfo.firmVersion);
        // Selecting page 3 makes MainActivity refresh that page, so the firmware version is read
        // as the page is shown.
        main.findViewById(R.id.nav_item3).performClick();
        assertEquals("V 2.3", text(R.id.firmVersion).getText().toString());
    }

    @Test
    public void measurementCountsDownThenSavesAndShowsTheBand() {
        Mask mask = mask("PM25", MAC);
        mask.setPm25(120);
        start();
        // Before connecting, the measure button only shows a toast, and the mask gets no measure
        // command.
        text(R.id.checkView).performClick();
        assertEquals("未连接设备", ShadowToast.getTextOfLatestToast());
        assertFalse(mask.isMeasuring());

        connect(main, mask);
        text(R.id.checkView).performClick();
        // Live values arrive while the countdown runs, and the countdown text ends in the seconds
        // unit.
        assertTrue(until(() -> "120".equals(text(R.id.currentPm).getText().toString())));
        assertTrue(mask.isMeasuring());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tmpView).getVisibility());
        assertEquals(R.mipmap.bg_circle_150, shadowOf(main.findViewById(R.id.measure_layout).getBackground()).getCreatedFromResId());
        assertTrue(text(R.id.pmValue).getText().toString().endsWith("秒"));

        // Advances only the looper clock, by 61 s, so the countdown ends without waiting in real
        // time. The value is then shown with its band, the overlay is hidden, and the value is
        // saved as the last result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("120 轻度污染", text(R.id.pmValue).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.tmpView).getVisibility());
        assertEquals("120", SP.getLastResult());
        assertTrue(until(() -> !mask.isMeasuring()));

        mask.setPm25(30); // stopped early by tapping the countdown
        text(R.id.checkView).performClick();
        assertTrue(until(() -> "30".equals(text(R.id.currentPm).getText().toString())));
        // Tapping the overlay ends the measurement at once and shows the value as the last result.
        main.findViewById(R.id.tmpView).performClick();
        assertEquals("上次检测：30 优", text(R.id.pmValue).getText().toString());
        assertTrue(until(() -> !mask.isMeasuring()));

        start(); // page 1 opens again
        // The last result is read back from storage when a new page 1 opens.
        assertEquals("上次检测：30 优", text(R.id.pmValue).getText().toString());
    }

    @Test
    public void fanButtonsSetTheLevelOnlyWhenConnected() {
        Mask mask = mask("PM25", MAC);
        start();
        // Uses tap rather than performClick so the touch path decides. While disconnected, the
        // button stays unchecked and the off label keeps yellow, the current-level color.
        tap(main.findViewById(R.id.level_2));
        assertFalse(((RadioButton) main.findViewById(R.id.level_2)).isChecked());
        assertEquals(Color.YELLOW, text(R.id.text_off).getCurrentTextColor());

        connect(main, mask);
        // Buttons, their labels and the fan level each should set, matched by index.
        int[] buttons = {R.id.level_3, R.id.level_1, R.id.level_off};
        int[] labels = {R.id.text_3, R.id.text_1, R.id.text_off};
        int[] levels = {3, 1, 0};
        for (int i = 0; i < buttons.length; i++) {
            tap(main.findViewById(buttons[i]));
            int level = levels[i];
            assertTrue(until(() -> mask.getFanLevel() == level));
            assertEquals(Color.YELLOW, text(labels[i]).getCurrentTextColor());
            // Level 2 is never chosen here, so its label stays white every round.
            assertEquals(Color.WHITE, text(R.id.text_2).getCurrentTextColor());
        }
    }

    @Test
    public void disconnectForgetsTheMask() {
        Mask mask = mask("PM25", MAC);
        start();
        connect(main, mask);
        // Tapping the state text while connected asks for confirmation before disconnecting.
        text(R.id.conn_state_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定要断开和口罩的连接吗？", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> "未连接，点击连接".equals(text(R.id.conn_state_text).getText().toString())));
        assertFalse(ConnHelper.getHelper().isConn());
        // Disconnecting also clears the saved mask.
        assertNull(file.read());
        run(1000); // seen again, the forgotten mask is left alone
        assertFalse(ConnHelper.getHelper().isConn());
    }

    @Test
    public void aRefusedReadDropsTheLink() {
        Mask mask = mask("PM25", MAC);
        // The mask refuses reads of its versions, and the app is expected to close the GATT link
        // in response.
        mask.refuseVersionReads();
        start();
        connect(main, mask);
        assertTrue(until(() -> shadowOf(gatt()).isClosed()));
    }

    @Test
    public void closingTheMainScreenLetsGoOfItsPage() throws InterruptedException {
        Mask mask = mask("PM25", MAC);
        // Threads alive before the screen is built are left out, so only timers it starts are
        // tracked. java.util.Timer names its threads Timer-N.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                timers.add(thread); // page 1's battery polling
            }
        }
        main = screen.get();
        connect(main, mask);
        text(R.id.checkView).performClick();
        assertTrue(until(mask::isMeasuring));
        // The screen is destroyed mid-measurement. The countdown's time then passes, and readings
        // keep arriving with the page gone.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the countdown's time
        run(1000); // measured values keep coming
        // Each timer thread must end within a second.
        for (Thread timer : timers) {
            timer.join(1000);
            assertFalse(timer.isAlive());
        }
        mask.power(false); // the lost link is reported to no page (hostDown: no crash)
        assertTrue(until(() -> !ConnHelper.getHelper().isConn()));
    }

    @Test
    public void savedMaskReconnectsAtStartAndAfterADrop() {
        // A mask saved before start is connected automatically when page 1 opens, with no scan.
        file.save(new ConnDevice("PM25", MAC));
        Mask mask = mask("PM25", MAC);
        start();
        assertTrue(until(() -> "已连接".equals(text(R.id.conn_state_text).getText().toString())));
        // After the link drops, the state text goes back to not connected. Once the mask is
        // powered again, the app reconnects by itself.
        mask.power(false);
        assertTrue(until(() -> "未连接，点击连接".equals(text(R.id.conn_state_text).getText().toString())));
        mask.power(true);
        assertTrue(until(() -> "已连接".equals(text(R.id.conn_state_text).getText().toString())));
        assertTrue(ConnHelper.getHelper().isConn());
    }
}
