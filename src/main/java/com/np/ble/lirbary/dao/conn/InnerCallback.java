/*
 * Callback through which connection code reports a ConnResult outcome.
 */
package com.np.ble.lirbary.dao.conn;

public interface InnerCallback {
    void onConnResult(ConnResult result);
}
