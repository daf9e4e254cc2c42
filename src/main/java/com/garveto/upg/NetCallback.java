/*
 * Base callback for string responses whose default methods only log. Subclasses override
 * onResponse or onFailure and may call super to keep the log.
 */
package com.garveto.upg;

import android.util.Log;

public class NetCallback {
    public void onFailure(Exception e) {
        Log.e("debug_onFailure", String.valueOf(e.getMessage()));
    }

    public void onResponse(String result) {
        Log.i("debug_onResponse_string", result.toString());
    }
}
