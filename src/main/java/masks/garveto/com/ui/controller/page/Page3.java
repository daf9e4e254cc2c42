/*
 * Runs a firmware update of the connected device and reports it through the progress dialog. ota
 * drops the current connection, starts the update with otaHexFile for the device's mac and arms a
 * 150 s timer. otaCallback shows progress and state text in the dialog, and on success or failure
 * it closes the dialog with a toast and cancels the timer. If the timer fires while the dialog is
 * still showing, it reports failure and closes the dialog itself.
 */
package masks.garveto.com.ui.controller.page;

import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import masks.nopointer.com.ble.conn.ConnHelper;

import no.nordicsemi.android.helper.OTACallback;
import no.nordicsemi.android.helper.OTAHelper;
import no.nordicsemi.android.helper.State;

public class Page3 extends Page3Res {
    /**
     * The 150 s limit of the running update; a later run, success or failure cancels it.
     */
    private Timer otaTimer;

    /**
     * Firmware update callbacks may arrive off the main thread, so each one posts to the UI. The
     * update goes on when the screen is left, and then they have no activity to post to.
     */
    OTACallback otaCallback = new OTACallback() {
        @Override
        public void onFailure() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelling the limit first keeps it from showing a second failure toast
                    // later.
                    otaTimer.cancel();
                    Toast.makeText(getActivity(),"Failure!!!",Toast.LENGTH_SHORT).show();
                    progressDialog.cancel();
                }
            });
        }

        @Override
        public void onSuccess() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    otaTimer.cancel();
                    Toast.makeText(getActivity(),"Success!!!",Toast.LENGTH_SHORT).show();
                    progressDialog.cancel();
                }
            });
        }

        @Override
        public void onProgress(final String precernt) {
            super.onProgress(precernt);
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The percent arrives as a string, so 42 is shown as 42%.
                    progressDialog.setMessage(precernt+"%");
                }
            });
        }

        @Override
        public void onCurrentState(final State _state) {
            super.onCurrentState(_state);
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the state's toString as the dialog message, replacing the percent text
                    // until the next progress call.
                    progressDialog.setMessage(_state.toString());
                }
            });
        }
    };

    @Override
    protected void ota() {
        // Drops the connection held by ConnHelper before handing the device to the update helper.
        ConnHelper.getHelper().disConn();
        OTAHelper.enableDebug(false);
        OTAHelper.getInstance().startOTA(getActivity(),
                otaHexFile, ConnHelper.getHelper().getMac(), otaCallback);
        if (otaTimer != null) {
            otaTimer.cancel();
        }
        otaTimer = new Timer();
        // 1000 * 150 ms is 150,000 ms. The task runs on the Timer thread, so it posts to the UI
        // and, like the callbacks, gives up when the page has no activity.
        otaTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If onSuccess or onFailure has already closed the dialog, the update
                        // finished in time and nothing is shown.
                        if (progressDialog.isShowing()) {
                            Toast.makeText(getActivity(), "Failure", Toast.LENGTH_SHORT).show();
                            progressDialog.cancel();
                        }
                    }
                });
            }
        }, 1000 * 150);
    }
}
