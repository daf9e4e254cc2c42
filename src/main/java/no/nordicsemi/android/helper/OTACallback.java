/*
 * Update listener: success and failure are required, while progress and stage reports default to
 * no-ops.
 */
package no.nordicsemi.android.helper;

public abstract class OTACallback {
    public abstract void onSuccess();

    public abstract void onFailure();

    public void onProgress(String precernt) {

    }

    public void onCurrentState(State state) {

    }


}
