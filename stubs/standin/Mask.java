/*
 * Stand-in for the PM25 mask, a device that is not rebuilt here: it lives on Robolectric's Bluetooth
 * shadows and does only what the app's calls need. It turns the adapter on, advertises under its name
 * to every registered LE scan, and on a GATT connection offers the services of ConnCfg (battery, the
 * PM25 service with step, fan and pm25, the version service), answers reads from its own state, keeps
 * the fan level written to it, and while the app has written 1 to pm25 notifies its PM2.5 value until
 * a 0 comes. Every callback comes later on its own "radio" thread, as from a real radio; what the
 * app throws there is kept in crash, where a phone would stop the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import masks.nopointer.com.ble.conn.ConnCfg;

public class Mask implements ConnCfg {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int ALL = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;

    public final String mac;
    private final BluetoothDevice device;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ScheduledExecutorService radio = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "mask-radio");
        t.setDaemon(true);
        return t;
    }) {
        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            try { // what the app throws in a callback is shown and kept, not lost in the executor
                if (((Future<?>) task).isDone() && !((Future<?>) task).isCancelled()) {
                    ((Future<?>) task).get();
                }
            } catch (Exception e) {
                e.printStackTrace();
                crash = e.getCause();
            }
        }
    };
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<BluetoothGattCharacteristic> notifying = new ArrayList<>();
    private final BluetoothGattCharacteristic battery, step, fan, pm25, firm, hard;

    public volatile Throwable crash;
    private volatile boolean on = true;
    private volatile boolean refuseVersions = false;
    private volatile int pm25Value = 35;
    private volatile int fanLevel = 0;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private ScheduledFuture<?> measuring;

    public Mask(String name, String mac) {
        this.mac = mac;
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        BluetoothGattService batteryService = service(UUID_SERVICE_battery);
        battery = characteristic(batteryService, UUID_CHA_battery, READ | NOTIFY);
        BluetoothGattService pmService = service(UUID_SERVICE_PM25);
        step = characteristic(pmService, UUID_CHA_step, READ);
        fan = characteristic(pmService, UUID_CHA_fan, WRITE | NOTIFY);
        pm25 = characteristic(pmService, UUID_CHA_pm25, WRITE | NOTIFY);
        BluetoothGattService versionService = service(UUID_SERVICE_VERSION);
        firm = characteristic(versionService, UUID_CHA_firm, READ);
        hard = characteristic(versionService, UUID_CHA_hard, READ);
        setBattery(80);
        setSteps(1234);
        setVersions("0101", "0001");
        radio.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
    }

    public void setBattery(int percent) {
        battery.setValue(new byte[]{(byte) percent});
    }

    public void setSteps(int steps) {
        step.setValue(new byte[]{0, (byte) steps, (byte) (steps >> 8)});
    }

    public void setPm25(int value) {
        pm25Value = value;
    }

    public void setVersions(String firmVersion, String hardVersion) {
        firm.setValue(firmVersion.getBytes(StandardCharsets.US_ASCII));
        hard.setValue(hardVersion.getBytes(StandardCharsets.US_ASCII));
    }

    /** The mask answers reads of its versions with an error, and the phone is left with no value for them. */
    public void refuseVersionReads() {
        refuseVersions = true;
    }

    public int getFanLevel() {
        return fanLevel;
    }

    public boolean isMeasuring() {
        ScheduledFuture<?> m = measuring;
        return m != null && !m.isDone();
    }

    /** Switches the mask on or off; off drops a live link and stops advertising. */
    public void power(boolean on) {
        this.on = on;
        if (!on) {
            radio.execute(() -> {
                if (gatt != null && shadowOf(gatt).isConnected()) {
                    shadowOf(gatt).notifyDisconnection(mac);
                }
            });
        }
    }

    /** Stops the radio for good (end of a run). */
    public void close() {
        radio.shutdownNow();
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, ALL);
        if ((properties & NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC, ALL));
            notifying.add(c);
        }
        s.addCharacteristic(c);
        return c;
    }

    private void advertise() {
        if (!on || !adapter.isEnabled()) {
            return;
        }
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        } catch (RuntimeException busy) { // the app changed its scans meanwhile: next time
            return;
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -55, new byte[]{2, 1, 6});
        }
    }

    private void onConnect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        gatt = newGatt;
        if (!on) { // nobody answers: the phone gives up as after a page timeout
            radio.schedule(() -> app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED),
                    300, TimeUnit.MILLISECONDS);
            return;
        }
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
        }
        for (BluetoothGattCharacteristic c : notifying) {
            shadow.allowCharacteristicNotification(c);
        }
        radio.schedule(() -> shadow.notifyConnection(mac), 100, TimeUnit.MILLISECONDS);
    }

    private void measure(boolean start) {
        if (measuring != null) {
            measuring.cancel(false);
            measuring = null;
        }
        if (start) {
            BluetoothGatt g = gatt;
            measuring = radio.scheduleWithFixedDelay(() -> {
                pm25.setValue(new byte[]{0, (byte) pm25Value, (byte) (pm25Value >> 8)});
                app.onCharacteristicChanged(g, pm25);
            }, 300, 500, TimeUnit.MILLISECONDS);
        }
    }

    /** What the shadow reports goes through here, so that the app hears it later, on the radio thread. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                radio.execute(() -> measure(false));
            }
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (refuseVersions && (c == firm || c == hard)) {
                c.setValue((byte[]) null);
                radio.execute(() -> app.onCharacteristicRead(g, c, BluetoothGatt.GATT_READ_NOT_PERMITTED));
                return;
            }
            radio.execute(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            radio.execute(() -> {
                if (c == fan) {
                    fanLevel = value[0] & 0xff;
                } else if (c == pm25) {
                    measure(value[0] == 1);
                }
                app.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            radio.execute(() -> app.onDescriptorWrite(g, d, status));
        }
    }
}
