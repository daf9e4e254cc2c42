/*
 * A singleton that owns at most one ConnImpl at a time. It passes UI commands to that ConnImpl
 * only while the device is connected, and sends connection results and data back to one registered
 * callback and one listener. Call connDevice first; until a CONNECTED result arrives, commands
 * only show a toast. Any other result drops the ConnImpl and clears isConn, so a later connDevice
 * call starts a fresh connection.
 */
package masks.nopointer.com.ble.conn;

import android.content.Context;
import android.widget.Toast;

import com.np.ble.lirbary.dao.conn.ConnResult;

import masks.nopointer.com.App;
import masks.nopointer.com.ble.structs.WindLevelStruct;

public class ConnHelper implements ThisInnerCallback {

    public interface ConnCallback {
        void onConnResult(ConnResult connResult);
    }

    private static ConnHelper connHelper = new ConnHelper();
    private ConnHelper() {
    }

    public static ConnHelper getHelper() {
        return connHelper;
    }

    private ConnImpl impl = null;
    private boolean isConn = false;
    private ConnDevice device;
    private ConnCallback connCallback;
    private DataListener dataListener;
    private String mac = null;


    /**
     * device and mac are overwritten on every call, but a new ConnImpl is created only when none
     * exists and no connection is up. Otherwise the call starts nothing.
     */
    public void connDevice(ConnDevice connDevice, Context context) {
        this.device = connDevice;
        this.mac = connDevice.mac;
        if (impl == null && !isConn) { // 尚未连接的时候

            impl = new ConnImpl(this);
            impl.conn(connDevice, context);
        }
    }

    public String getMac(){
        return mac;
    }

    public void startPm25Measure() {
        if (verfy()) {
            impl._toggle_pm25_measure(true);
        }
    }

    /**
     * Passes only after a CONNECTED result with a live ConnImpl; otherwise it shows a toast and
     * the caller skips the command.
     */
    private boolean verfy() {
        boolean isConnn = isConn && impl != null;

        if (!isConnn) {
            Toast.makeText(App.getApp(), "设备没有连接！！！", Toast.LENGTH_SHORT).show();
        }
        return isConnn;
    }

    public void stopMeasurePm25() {
        if (verfy()) {
            impl._toggle_pm25_measure(false);
        }
    }

    public void setFanLevel(WindLevelStruct levelStruct) {
        if (verfy()) {
            impl._set_fan_level(levelStruct.level);
        }
    }

    public boolean isConn() {
        return isConn;
    }

    /**
     * Also compares the MAC of the device last passed to connDevice with the given one.
     */
    public boolean isConn(ConnDevice device) {
        return impl != null && isConn() && this.device.mac.equals(device.mac);
    }

    public void readBattery() {
        if (impl != null || isConn()) {
            impl._read_battery();
        }

    }

    public void disConn() {
        if (impl != null && isConn()) {
            impl.dis_conn();
        }
    }

    @Override
    public void onConnResult(ConnResult connResult) {
        // Every non-CONNECTED result, such as a failure or a disconnect, releases impl, which is
        // what lets connDevice build a new one.
        if (connResult == ConnResult.CONNECTED) {
            isConn = true;
        } else {
            impl = null;
            isConn = false;
        }

        if (connCallback != null) {
            connCallback.onConnResult(connResult);
        }
    }

    /**
     * Data that comes while no listener is registered is dropped.
     */
    @Override
    public void onDataReceive(int dataType, byte[] data) {
        if (dataListener != null) {
            dataListener.onDataReceive(dataType, data);
        }
    }

    /**
     * Only one callback and one listener are kept; registering again replaces the previous one,
     * and passing null stops delivery.
     */
    public void registerConnCallback(ConnCallback connCallback) {
        this.connCallback = connCallback;
    }

    public void registerDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }
}
