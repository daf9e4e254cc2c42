/*
 * Drives one Android BLE GATT connection and turns system callbacks into calls on hooks that a
 * subclass fills in. The protected conn(mac, context) opens the link. The shared gattCallback then
 * requests service discovery, reports CONNECTED once discovery succeeds, and hands the gatt to
 * onLoadCharacteristic. Reads, writes, notifications, descriptor writes and RSSI are logged as hex
 * and passed to their hooks. The fields hasConn and disType are shared between the callback and
 * the disconnect helpers, and they decide whether a later disconnect is reported as TIMEOUT,
 * DISCONNECTED or DISCONNECTED_WITH_ERROR.
 */
package com.np.ble.lirbary.dao.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.np.ble.lirbary.bean.Device;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * GATT连接实现
 */
public abstract class Template<T extends Device> {

    /**
     * Values for disType: dis_for_err marks a disconnect the phone started after a failed
     * operation, and dis_for_commond marks one requested through disConn. The initial 0 means
     * neither has happened.
     */
    private static final byte dis_for_err = 1;
    private static final byte dis_for_commond = 2;
    /**
     * Becomes true once a connection succeeds, and conn resets it together with disType. Before
     * that, any disconnect or error is reported as TIMEOUT.
     */
    private boolean hasConn = false;
    private byte disType = 0;
    private String mac;
    /**
     * Saved by conn and read later by close to reach the BluetoothManager, so close depends on
     * conn having run first.
     */
    private Context context;
    /**
     * Taken from the default adapter when the object is built; getRemoteDevice on it turns the mac
     * string into a device.
     */
    private BluetoothAdapter daAdapter = BluetoothAdapter.getDefaultAdapter();

    public <T extends InnerCallback> Template(T callback) {

    }

    /**
     * @param t 设备
     */
    abstract public void conn(T t, Context context);

    /**
     * Stores mac and context, then connects with autoConnect false, which makes a direct
     * connection attempt. Every result arrives through gattCallback.
     */
    protected void conn(String mac, Context context) {
        this.mac = mac;
        hasConn = false;
        disType = 0;
        Log.e("debug_conn_pointer", "Gatt连接__" + mac);
        this.context = context;
        BluetoothDevice device = daAdapter.getRemoteDevice(mac);
        device.connectGatt(context, false, gattCallback);
    }

    /**
     * A single callback shared by every connection this object opens; all the subclass hooks are
     * driven from it.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("debgu_status", "status___>" + status + "____newState____>" + newState + "____hasConn_____>" + hasConn);
            // Any non-success status goes to the else branch whatever newState is. A failed
            // connect attempt therefore ends as TIMEOUT, and a dropped live link as
            // DISCONNECTED_WITH_ERROR.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    hasConn = true;
                    // requestConnectionPriority exists only from API 21 (Lollipop), hence the
                    // guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }
                    //连接成功后延迟发现服务
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    }, 200);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // disType tells a requested disconnect from an error. disConn sets
                    // dis_for_commond, which gives DISCONNECTED; dis_for_err or the initial 0 give
                    // DISCONNECTED_WITH_ERROR. Example: if the peripheral drops the link with no
                    // disConn call, disType stays 0 and the result is DISCONNECTED_WITH_ERROR.
                    if (hasConn) {
                        if (disType == dis_for_commond) {
                            onConnectResult(ConnResult.DISCONNECTED);
                        } else {
                            onConnectResult(ConnResult.DISCONNECTED_WITH_ERROR);
                        }
                        close(gatt);
                    } else {
                        onConnectResult(ConnResult.TIMEOUT);
                        close(gatt);
                    }
                }
            } else {
                if (hasConn) {
                    onConnectResult(ConnResult.DISCONNECTED_WITH_ERROR);
                    close(gatt);
                } else {
                    onConnectResult(ConnResult.TIMEOUT);
                    close(gatt);
                }
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // CONNECTED is sent before onLoadCharacteristic, so the owner hears of the connection
            // before the subclass starts loading characteristics. A failed discovery disconnects
            // and later ends as DISCONNECTED_WITH_ERROR.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onConnectResult(ConnResult.CONNECTED);
                onLoadCharacteristic(gatt);
            } else {
                disWithError(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Values are logged as comma-separated hex in brackets, with deleteCharAt dropping the
            // trailing comma. For example, bytes 0x0A and 0xFF give [0A,FF]. A failed read of a
            // characteristic that never held a value has none to log.
            StringBuilder builder = new StringBuilder("[");
            byte[] data = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
            for (byte b : data) {
                builder.append(String.format("%02X,", b & 0xff));
            }
            Log.w("debug_read_uuid", "__" + status + "__" + characteristic.getUuid().toString());
            Log.w("debug_read", builder.deleteCharAt(builder.length() - 1).append("]").toString());
            // A failed read never reaches the hook. disWithError disconnects instead, and the
            // later state change reports DISCONNECTED_WITH_ERROR.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onReadGattCharacteristic(characteristic);
            } else {
                disWithError(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            StringBuilder builder = new StringBuilder("[");
            byte[] data = characteristic.getValue();
            for (byte b : data) {
                builder.append(String.format("%02X,", b & 0xff));
            }
            Log.e("debug_write_uuid", "__" + status + "__" + characteristic.getUuid().toString());
            Log.e("debug_write", builder.deleteCharAt(builder.length() - 1).append("]").toString());
            // As with reads, a failed write marks the disconnect as an error and drops the link
            // rather than retrying.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onWriteGattCharacteristic(characteristic);
            } else {
                disWithError(gatt);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            StringBuilder builder = new StringBuilder("[");
            for (byte b : data) {
                builder.append(String.format("%02X,", b & 0xff));
            }
            Log.i("debug_notify_tmp:_>" + characteristic.getUuid(), builder.deleteCharAt(builder.length() - 1).append("]").toString() + "__" + gatt.getDevice().getAddress());
            // Notifications and indications carry no status, so every one reaches onChanged.
            onChanged(characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            // A failed descriptor read disconnects; a successful one is not passed to any hook.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                disWithError(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            byte[] data = descriptor.getValue();
            StringBuilder builder = new StringBuilder();
            for (byte b : data) {
                builder.append(String.format("%02X,", b & 0xff));
            }
            Log.e("debug_wd", descriptor.getUuid().toString() + "---" + status + "---" + builder.toString() + "__" + mac);

            // Unlike the other callbacks, a failed descriptor write does not disconnect. The
            // status goes to onWriteGattDescriptor for the subclass to act on.
            onWriteGattDescriptor(descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // RSSI reaches onReadRssi only on success; a failed read disconnects like other
            // errors.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onReadRssi(rssi);
            } else {
                disWithError(gatt);
            }
        }
    };

    /**
     * Marks the coming disconnect as an error before calling disconnect, so
     * onConnectionStateChange reports DISCONNECTED_WITH_ERROR. The gatt is closed there, not here.
     */
    private void disWithError(BluetoothGatt gatt) {
        Log.e("debug_disconn", "因为异常，手机端立即会主动断开");
        disType = dis_for_err;
        if (gatt != null) {
            gatt.disconnect();
        }

    }

    /**
     * Does nothing before a connection has succeeded or when gatt is null. Otherwise it marks the
     * disconnect as requested, so the state change reports DISCONNECTED.
     */
    protected void disConn(BluetoothGatt gatt) {
        if (hasConn && gatt != null) {
            disType = dis_for_commond;
            gatt.disconnect();
        }
    }

    /**
     * refreshCache runs on the still open gatt with the context stored by conn, then close releases
     * it.
     */
    private void close(BluetoothGatt gatt) {
        if (gatt != null) {
            refreshCache(context,gatt);
            gatt.close();
        }
    }

    /**
     * 刷新手机蓝牙缓存
     */
    public static void refreshCache(Context context, BluetoothGatt gatt) {
        // Logs the count and addresses of devices the system sees as GATT-connected; this is for
        // debugging only.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> list = manager.getConnectedDevices(BluetoothProfile.GATT);
        Log.e("debug_gat_conn_device", "" + list.size());
        for (BluetoothDevice device : list) {
            Log.e("debug_gat_conn_device", device.getAddress());
        }
        try {
            // refresh is not public BluetoothGatt API, so it is looked up by reflection. Any
            // failure, such as the method being absent, is caught and only logged.
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(gatt);
                Log.e("debug_gatt_refresh", "刷新缓存");
            }

        } catch (Exception e) {
            Log.e("log", "An exception occured while refreshing device");
        }
    }

    /**
     * Receives every ConnResult from gattCallback; CONNECTED arrives only after service discovery
     * succeeds.
     */
    abstract public void onConnectResult(ConnResult result);

    /**
     * Called with the live gatt once services are discovered, right after CONNECTED.
     */
    abstract public void onLoadCharacteristic(BluetoothGatt gatt);

    abstract public void onReadGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    abstract public void onWriteGattCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    //描述
    public void onWriteGattDescriptor(BluetoothGattDescriptor descriptor, int status) {

    }

    //通知
    public void onChanged(BluetoothGattCharacteristic characteristic) {

    }

    //读取信号强度
    public void onReadRssi(int rssi) {

    }

    //使能通知
    protected void anableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, NotificationType type) {
        // If the characteristic lacks the descriptor with this UUID, nothing is written and no
        // onWriteGattDescriptor call follows. Otherwise the write result arrives there
        // asynchronously.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            switch (type) {
                case DISABLE:
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    break;
                case NOTIFICATION:
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    break;
                case INDICATION:
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    break;
            }
            gatt.writeDescriptor(descriptor);
        }
    }
}
