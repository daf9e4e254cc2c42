/*
 * Serializable record of a device's name, MAC, advertising bytes and rssi, with defaults of
 * "debug", an empty MAC, one zero byte and -59.
 */
package com.np.ble.lirbary.bean;

import java.io.Serializable;

public class Device implements Serializable {

    public String name = "debug";
    public String mac = "";
    public byte[] advData = new byte[1];
    public int rssi = -59;

    public Device() {

    }

    public Device(String mac) {
        this.mac = mac;
        name = "debug";
    }

    /**
     * Only subclasses and this package can set all four fields at once, and advData is stored as
     * given rather than copied.
     */
    protected Device(String name, String mac, byte[] advData, int rssi) {
        this.name = name;
        this.mac = mac;
        this.advData = advData;
        this.rssi = rssi;
    }
}
