/*
 * Holds one DeviceInfo, created at class load and shared through a static field.
 */
package masks.nopointer.com;

import masks.nopointer.com.ble.DeviceInfo;

/**
 * 全局共享的设备信息
 */
public class StaticData {
    public static DeviceInfo deviceInfo = new DeviceInfo();

}
