/*
 * Runs a Nordic DFU firmware update from a zip file and reports it through one OTACallback.
 * startOTA registers mDfuProgressListener, stores the context and callback in the singleton's
 * fields, then configures and starts the DFU service for the given MAC. The listener turns library
 * events into State stages, percent strings and a final onSuccess or onFailure. It unregisters
 * itself on completion, abort or error, using the stored context. Because those fields are shared,
 * starting a second update before the first ends replaces the callback that receives events.
 */
package no.nordicsemi.android.helper;

import android.content.Context;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class OTAHelper {

    private static OTAHelper helper = new OTAHelper();
    private Context context;
    private OTACallback otaCallback;


    /**
     * Each event checks otaCallback for null, so startOTA may be given a null callback and the
     * update still runs, unreported.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            if (otaCallback != null)
                otaCallback.onCurrentState(State.Connecting);
        }


        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            if (otaCallback != null)
                otaCallback.onCurrentState(State.Starting_DFU);

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            if (otaCallback != null)
                otaCallback.onCurrentState(State.Starting_bootloader);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            if (otaCallback != null)
                otaCallback.onCurrentState(State.Validating);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            if (otaCallback != null)
                otaCallback.onCurrentState(State.Disconnecting);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            if (otaCallback != null)
                otaCallback.onSuccess();
            // Unregisters with the context stored by startOTA, so no further events reach the
            // callback after this terminal one.
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {

            if (otaCallback != null)
                otaCallback.onFailure();

            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Percent becomes a plain decimal string, e.g. 42 becomes "42", with no percent sign.
            if (otaCallback != null)
                otaCallback.onProgress(String.format("%d", percent));
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            if (otaCallback != null)
                otaCallback.onFailure();
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
        }
    };


    public static OTAHelper getInstance() {
        return helper;
    }

    private OTAHelper() {

    }

    public static void enableDebug(boolean isDebug) {
        Logger.Debug = isDebug;
    }


    /**
     * Registers the listener before the service starts, so the earliest events are caught; file
     * must be a DFU zip and mac the target's address.
     */
    public void startOTA(Context context, File file, String mac, OTACallback otaCallback) {
        Logger.e("debug_start", "startOTA");
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
        this.context = context;
        this.otaCallback = otaCallback;


        // Packet receipt notifications every 10 packets make the device acknowledge during the
        // transfer, and setKeepBond(false) does not keep bond information after flashing.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDeviceName("DfuTarg")
                .setKeepBond(false)
                .setForceDfu(true)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(10)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(false);

        // The library reads the zip from this path, so the file must stay in place until the
        // update ends.
        starter.setZip(file.getPath());


        starter.start(context, DfuService.class);
    }

}
