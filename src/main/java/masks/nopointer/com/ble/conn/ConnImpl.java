/*
 * Drives a single GATT session for the mask. Setup is a strict chain because each step starts in
 * the completion callback of the one before. Characteristics are cached, notifications are enabled
 * for battery, then fan, then PM2.5, and finally firmware, hardware, battery and step values are
 * read in turn. Firmware and hardware strings go into StaticData.deviceInfo. Battery, step and
 * PM2.5 bytes are passed to innerCallback tagged with DataListener codes.
 */
package masks.nopointer.com.ble.conn;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import com.np.ble.lirbary.dao.conn.ConnResult;
import com.np.ble.lirbary.dao.conn.NotificationType;
import com.np.ble.lirbary.dao.conn.Template;

import java.util.UUID;

import masks.nopointer.com.StaticData;
import masks.nopointer.com.ble.DeviceInfo;

public class ConnImpl extends Template<ConnDevice> implements ConnCfg {

    private ThisInnerCallback innerCallback;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic batteryHandler;
    private BluetoothGattCharacteristic pm25Handler;
    private BluetoothGattCharacteristic stepHandler;
    private BluetoothGattCharacteristic fanHandler;
    private BluetoothGattCharacteristic firmHandler;
    private BluetoothGattCharacteristic hardHandler;

    private boolean hasStopPm = false;

    public ConnImpl(ThisInnerCallback innerCallback) {
        super(innerCallback);
        this.innerCallback = innerCallback;
    }

    @Override
    public void conn(ConnDevice connDevice, Context context) {
        conn(connDevice.mac, context);
    }

    /**
     * Expects all three services to exist: getService returns null for a missing one, and the
     * chained call would then throw.
     */
    @Override
    public void onLoadCharacteristic(BluetoothGatt gatt) {
        hasStopPm = false;
        bluetoothGatt = gatt;
        batteryHandler = gatt.getService(UUID_SERVICE_battery).getCharacteristic(UUID_CHA_battery);
        pm25Handler = gatt.getService(UUID_SERVICE_PM25).getCharacteristic(UUID_CHA_pm25);
        fanHandler = gatt.getService(UUID_SERVICE_PM25).getCharacteristic(UUID_CHA_fan);
        stepHandler = gatt.getService(UUID_SERVICE_PM25).getCharacteristic(UUID_CHA_step);
        firmHandler = gatt.getService(UUID_SERVICE_VERSION).getCharacteristic(UUID_CHA_firm);
        hardHandler = gatt.getService(UUID_SERVICE_VERSION).getCharacteristic(UUID_CHA_hard);

        // Enables local delivery, then writes the descriptor; when the write completes,
        // onWriteGattDescriptor moves to the next characteristic.
        bluetoothGatt.setCharacteristicNotification(batteryHandler,true);
        anableNotification(gatt, batteryHandler, NotificationType.NOTIFICATION);
    }

    @Override
    public void onWriteGattDescriptor(BluetoothGattDescriptor descriptor, int status) {
        UUID tmpUid = descriptor.getCharacteristic().getUuid();

        // Each completed descriptor write starts the next one, so only one GATT write is
        // outstanding at a time.
        if (tmpUid.equals(UUID_CHA_battery)) { // 配置完成battery服务
            bluetoothGatt.setCharacteristicNotification(fanHandler,true);
            anableNotification(bluetoothGatt, fanHandler, NotificationType.NOTIFICATION);
        } else if (tmpUid.equals(UUID_CHA_fan)) {   // 配置完成fan服务
            // Only the pm25 descriptor is written here; its local notification flag is switched
            // later by _toggle_pm25_measure.
            anableNotification(bluetoothGatt, pm25Handler, NotificationType.NOTIFICATION);
        } else if (tmpUid.equals(UUID_CHA_pm25)) {
            // The read chain in onReadGattCharacteristic starts after the last descriptor is done.
            bluetoothGatt.readCharacteristic(firmHandler);
        }
    }

    @Override
    public void onWriteGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        characteristic.getUuid();
    }

    @Override
    public void onChanged(BluetoothGattCharacteristic characteristic) {
        UUID tmpUid = characteristic.getUuid();
        // Only PM2.5 notifications are passed on; battery and fan changes arrive here but are
        // ignored.
        if (tmpUid.equals(UUID_CHA_pm25)) {
            innerCallback.onDataReceive(DataListener.pm25Data, characteristic.getValue());
        }
    }

    @Override
    public void onReadGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID tmpUid = characteristic.getUuid();
        // Each read result triggers the next read: firmware, hardware, battery, step. A later
        // battery read from _read_battery also starts a step read.
        if (tmpUid.equals(UUID_CHA_firm)) {
            StaticData.deviceInfo.firmVersion = characteristic.getStringValue(0);
            Log.e("debug_firm", StaticData.deviceInfo.firmVersion);
            bluetoothGatt.readCharacteristic(hardHandler);
        } else if (tmpUid.equals(UUID_CHA_hard)) {
            StaticData.deviceInfo.hardVersion = characteristic.getStringValue(0);
            bluetoothGatt.readCharacteristic(batteryHandler);
        } else if (tmpUid.equals(UUID_CHA_battery)) {
            innerCallback.onDataReceive(DataListener.batteryData, characteristic.getValue());
            bluetoothGatt.readCharacteristic(stepHandler);
        } else if (tmpUid.equals(UUID_CHA_step)) {
            innerCallback.onDataReceive(DataListener.stepData, characteristic.getValue());
        }
    }

    @Override
    public void onConnectResult(ConnResult connResult) {
        innerCallback.onConnResult(connResult);
    }

    /**
     * Requires onLoadCharacteristic to have run. Writes 0x01 to start or 0x00 to stop, and turns
     * local notification on or off to match.
     */
    public void _toggle_pm25_measure(boolean state) {
        bluetoothGatt.setCharacteristicNotification(pm25Handler,state);
        pm25Handler.setValue(new byte[]{(byte) (state ? 0x01 : 0x00)});
        bluetoothGatt.writeCharacteristic(pm25Handler);
    }

    /**
     * Sends a 20-byte payload with the level in byte 0 and zeros after it; for example, LEVEL_2
     * sends 02 followed by nineteen 00 bytes.
     */
    public void _set_fan_level(int level) {
        byte[] data = new byte[20];
        data[0] = (byte) level;
        fanHandler.setValue(data);
        bluetoothGatt.writeCharacteristic(fanHandler);
    }

    public void dis_conn() {
        super.disConn(bluetoothGatt);

    }

    public void _read_battery() {
        if (bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(batteryHandler);
        }
    }
}
