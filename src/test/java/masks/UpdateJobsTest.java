/*
 * Drives the app's two update paths on Robolectric against files written into the updates folder:
 * an app archive named PMApp-version.apk and a mask firmware archive named PM25_01-version.zip.
 * For the app, the tests accept the version prompt, follow the download dialog's percentage, and
 * expect either a view intent for the downloaded archive or its deletion when package or signer
 * differ. For firmware, a connected Mask reports version 0101, the third page's check starts the
 * DFU service, and dfuBroadcast plays progress broadcasts back to the screen's dialog.
 */
package masks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.limaodong.respirator.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import masks.garveto.com.ui.controller.MainActivity;
import masks.nopointer.com.StaticData;
import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.helper.DfuService;
import standin.Mask;

public class UpdateJobsTest extends HostTest {
    /**
     * Package name the archive must carry; the second case of
     * archiveOfAnotherSignerOrPackageIsDeleted swaps only this for another name to make the check
     * fail.
     */
    private static final String PACKAGE = "com.limaodong.respirator";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Where the download is expected to land, in the external cache under the app's display name;
     * the install intent's data must point at this file.
     */
    private final File apk = new File(app.getExternalCacheDir(), "智能口罩.apk");

    /**
     * Writes size random bytes into the updates folder under name; seeding Random with size makes
     * the content the same on every run. The version in the name drives the prompt: with only
     * PMApp-1.0.apk published no dialog appears, while PMApp-1.1.apk brings the 1.1 prompt.
     */
    private static void publish(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(new File(updates, name))) {
            out.write(data);
        }
    }

    /** The host's part: Robolectric can't read APK signatures, so the package manager is told both sides. */
    private void signatures(String archivePackage, String archiveSigner) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = archivePackage;
        archive.signatures = new Signature[]{new Signature(archiveSigner)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The installed app's own signature is fixed to 0a0b, so the tests expect an install only
        // for the pair (PACKAGE, 0a0b) and deletion for any other pair.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[]{new Signature("0a0b")};
    }

    /**
     * Waits with until for the latest dialog to be an instance of type and showing, failing the
     * test if that never happens; an older dialog of another type does not satisfy it.
     */
    private static Dialog showing(Class<?> type) {
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Confirms the prompt names version 1.1, taps its positive button and, after idle(), returns
     * the download dialog now latest; the cast fails the test if another kind of dialog came up.
     */
    private Dialog acceptNewVersion() {
        AlertDialog prompt = (AlertDialog) showing(AlertDialog.class);
        assertEquals("发现新的版本：1.1", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (com.garveto.upg.DownloadProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The result of until is not asserted here, so if no activity starts the caller gets null from
     * the queue.
     */
    private Intent installIntent() {
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void newerAppIsDownloadedCheckedAndInstalled() throws Exception {
        publish("PMApp-1.0.apk", 10);
        publish("PMApp-1.1.apk", 400000);
        signatures(PACKAGE, "0a0b");
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog progress = acceptNewVersion();
        TextView shown = progress.findViewById(com.garveto.upg.R.id.progress);
        List<Float> seen = new ArrayList<>();
        // Polls the percentage label until the install intent appears, recording each value that
        // differs from the last one recorded; for example 0, 0, 12.5, 100 records three entries.
        assertTrue(until(() -> {
            float percent = Float.parseFloat(shown.getText().toString().replace("%", ""));
            if (seen.isEmpty() || seen.get(seen.size() - 1) != percent) {
                seen.add(percent);
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        }));
        // More than two distinct values means at least one step between first and last, and the
        // loop below requires each recorded value to exceed the one before it.
        assertTrue(seen.toString(), seen.size() > 2);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
        }
        Intent install = installIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The downloaded file must have exactly the published size, and the dialog must end at
        // 100.00% and be closed.
        assertEquals(400000, apk.length());
        assertEquals("100.00%", shown.getText().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void archiveOfAnotherSignerOrPackageIsDeleted() throws Exception {
        publish("PMApp-1.1.apk", 5000);
        // Two mismatches in turn: the right package with the foreign signer 0c0d, then a foreign
        // package with the matching signer; each builds a new activity, accepts the prompt and,
        // after run(1000), expects the archive gone and no install started.
        for (String[] archive : new String[][]{{PACKAGE, "0c0d"}, {"other.app", "0a0b"}}) {
            signatures(archive[0], archive[1]);
            Robolectric.buildActivity(MainActivity.class).setup();
            acceptNewVersion();
            run(1000);
            assertFalse(apk.exists());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void noPromptWithoutANewerVersion() throws Exception {
        // With only version 1.0 published, no dialog may be created at all, not merely none left
        // showing.
        publish("PMApp-1.0.apk", 10);
        Robolectric.buildActivity(MainActivity.class).setup();
        run(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadDialogCancelsOrRunsInBackground() throws Exception {
        publish("PMApp-1.1.apk", 800000);
        signatures(PACKAGE, "0a0b");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog progress = acceptNewVersion();
        // Cancel closes the dialog, and after run(1000) no install activity has been started.
        progress.findViewById(com.garveto.upg.R.id.cancel_btn).performClick();
        assertFalse(progress.isShowing());
        run(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        main.pause().resume(); // back on the screen, the app asks again
        progress = acceptNewVersion();
        // The ok button closes the dialog and sends the user to the home screen, yet the download
        // carries on, since the install intent still follows the home intent.
        progress.findViewById(com.garveto.upg.R.id.ok_btn).performClick();
        assertFalse(progress.isShowing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_VIEW, installIntent().getAction());
    }

    /** Page 3 of a screen connected to a mask with firmware 1.1 takes the offered 1.2, up to the DFU service's start. */
    private ActivityController<MainActivity> startFirmwareUpdate() throws IOException {
        publish("PM25_01-1.2.zip", 3000);
        Mask mask = mask("PM25", MAC);
        mask.setVersions("0101", "0001");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        connect(main, mask);
        // Page 3's check runs only once this field holds the mask's firmware;
        // firmwareThatIsNotNewerIsNotOffered writes the same field directly instead of connecting.
        assertTrue(until(() -> "0101".equals(StaticData.deviceInfo.firmVersion)));
        main.findViewById(R.id.nav_item3).performClick();
        main.findViewById(R.id.checkFirm).performClick();
        AlertDialog ask = (AlertDialog) showing(AlertDialog.class);
        // The new-version toast comes with the question; accepting it starts a service, which the
        // caller then takes from the queue.
        assertEquals("有新的版本", ShadowToast.getTextOfLatestToast());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> shadowOf(app).peekNextStartedService() != null));
        return screen;
    }

    @Test
    public void newerFirmwareIsDownloadedAndFlashedThroughDfu() throws Exception {
        startFirmwareUpdate();
        Intent dfu = shadowOf(app).getNextStartedService();
        // The firmware download lands in a 智能口罩 folder in the external cache as PM25_01.zip,
        // without the version in its name, and must hold all 3000 published bytes.
        File zip = new File(new File(app.getExternalCacheDir(), "智能口罩"), "PM25_01.zip");
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(zip.getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(3000, zip.length());

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // dfuBroadcast calls idle() after sending, so each broadcast is handled before the next
        // assertion: the connecting constant shows as Connecting, a plain number as that
        // percentage, and completion closes the dialog with a Success!!! toast.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_CONNECTING);
        assertEquals("Connecting", message(progress));
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals("42%", message(progress));
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertEquals("Success!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void firmwareUpdateGoesOnAfterItsScreenIsClosed() throws Exception {
        // The activity is destroyed before any progress arrives; the test has no assertions and
        // passes as long as delivering the three broadcasts throws nothing.
        startFirmwareUpdate().pause().stop().destroy();
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_CONNECTING);
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 42);
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
    }

    @Test
    public void firmwareThatIsNotNewerIsNotOffered() throws Exception {
        publish("PM25_01-1.0.zip", 3000);
        // The offered 1.0 is older than the 0101 written here, so the check must toast 已经是最新版! and
        // start no service.
        StaticData.deviceInfo.firmVersion = "0101";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_item3).performClick();
        main.findViewById(R.id.checkFirm).performClick();
        assertTrue(until(() -> "已经是最新版!".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** What the DFU service sends while it flashes the mask's bootloader (a device, not rebuilt). */
    private static void dfuBroadcast(String action, int data) {
        // The extras carry the progress value and the mask's MAC; the broadcast goes through the
        // application's LocalBroadcastManager, so it is sent even when the screen that started the
        // update has been destroyed.
        Intent intent = new Intent(action).putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    private static String message(ProgressDialog dialog) {
        // Reads the message through the dialog's shadow, which keeps the last text set on it.
        return shadowOf(dialog).getMessage().toString();
    }
}
