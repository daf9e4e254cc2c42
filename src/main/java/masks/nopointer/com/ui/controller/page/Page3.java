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
     * Firmware update callbacks may arrive off the main thread, so each one posts to the UI.
     */
    OTACallback otaCallback = new OTACallback() {
        @Override
        public void onFailure() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),"Failure!!!",Toast.LENGTH_SHORT).show();
                    progressDialog.cancel();
                }
            });
        }

        @Override
        public void onSuccess() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),"Success!!!",Toast.LENGTH_SHORT).show();
                    progressDialog.cancel();
                }
            });
        }

        @Override
        public void onProgress(final String precernt) {
            super.onProgress(precernt);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(precernt+"%");
                }
            });
        }

        @Override
        public void onCurrentState(final State _state) {
            super.onCurrentState(_state);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(_state.toString());
                }
            });
        }
    };

    @Override
    protected void ota() {
        // Disconnects from the device so the update library can connect to it by its MAC.
        ConnHelper.getHelper().disConn();
        OTAHelper.enableDebug(false);
        OTAHelper.getInstance().startOTA(getActivity(),
                otaHexFile, ConnHelper.getHelper().getMac(), otaCallback);
        // Gives up after 150 s if the dialog is still open; success or failure closes it sooner.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
