package masks.nopointer.com.ble.conn;

import com.np.ble.lirbary.dao.conn.InnerCallback;

/**
 * Adds delivery of tagged data to the library's connection callback.
 */
interface ThisInnerCallback extends InnerCallback {
    void onDataReceive(int dataType, byte[] data);
}
