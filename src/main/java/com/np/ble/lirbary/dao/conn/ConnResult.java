/*
 * Possible outcomes a GATT connection reports to its owner.
 */
package com.np.ble.lirbary.dao.conn;

public enum ConnResult {
    TIMEOUT,CONNECTED,INTERRUPT,DISCONNECTED,DISCONNECTED_WITH_ERROR
}
