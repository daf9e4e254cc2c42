/*
 * A serializable device record built on the library Device, carrying the MAC address (and
 * optionally a name) that ConnImpl connects to.
 */
package masks.nopointer.com.ble.conn;

import com.np.ble.lirbary.bean.Device;

import java.io.Serializable;

public class ConnDevice extends Device implements Serializable {
    public ConnDevice(String address) {
        super(address);
    }

    public ConnDevice() {
    }




    public ConnDevice(String name, String address) {
        super(address);
        this.name = name;
    }


    /**
     * Gives a device at a fixed address, so a connection can be made without scanning.
     */
    public static ConnDevice debug() {
        return new ConnDevice("C9:CE:C3:D8:72:E5");
    }
}
