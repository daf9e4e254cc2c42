/*
 * An eagerly built singleton that runs a legacy BLE scan and lets a ScanListener turn each named
 * device into a T. startScan stores the listener and starts the adapter scan once, scanCallback
 * filters and converts the results, and stopScan ends the scan. The isScan flag keeps start and
 * stop from being repeated against the adapter.
 */
package com.np.ble.lirbary.dao.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.np.ble.lirbary.bean.Device;

public class ScanHelper<T extends Device> {
    /**
     * A raw-typed single instance created at class load; getHelper always returns it.
     */
    private static ScanHelper helper = new ScanHelper();
    private BluetoothAdapter adapter;
    private ScanListener scanListener;
    private boolean isScan =false;
    private ScanHelper(){
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 获取扫描设备工具类单例
     */
    public static ScanHelper getHelper(){
        return helper;
    }

    /**
     * 返回蓝牙是否开启
     */
    public boolean isBleOpen(){
        return adapter.isEnabled();
    }

    /**
     * 扫描外设的BLE蓝牙
     * @param scanListener 扫描时的业务逻辑回调
     */
    public void startScan(ScanListener<T> scanListener){
        Log.i("debug_scan","开始扫描设备");
        this.scanListener = scanListener;
        // Calling startScan while a scan is running only swaps the listener, and later results
        // from that scan go to the new one.
        if(!isScan){
            adapter.startLeScan(scanCallback);
            isScan =true;
        }
    }
    public void stopScan(){
        Log.i("debug_scan","停止扫描设备");
        // Stops only a scan this helper started and lets go of its listener; a second call does
        // nothing.
        if(isScan){
            adapter.stopLeScan(scanCallback);
            isScan = false;
            scanListener = null;
        }
    }

    /**
     * 设置蓝牙BLE外设工作管理器
     */
    public void setAdapter(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String name = device.getName();
            // Devices that report no name are dropped before the listener sees them. parserDevice
            // may return null to skip a device, so onScan gets only parsed ones.
            if(name != null && device != null && scanListener != null){
                Log.d("debug_scan",device.getName());
                T sdevice = (T) scanListener.parserDevice(device,scanRecord);
                if(sdevice != null){
                    scanListener.onScan(sdevice);
                }
            }
        }
    };

    public interface ScanListener<T extends Device>{
        public T parserDevice(BluetoothDevice device,byte[] record);
        public void onScan(T device);
    }
}
