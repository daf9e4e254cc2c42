package no.nordicsemi.android.helper;

import android.util.Log;

/**
 * Logs only while Debug is on (OTAHelper.enableDebug).
 */
public class Logger {
    public static boolean Debug = false;

    public static void e(String tag, String msg) {
        if (Debug) {
            Log.e(tag, msg);
        }
    }
}
