/*
 * Receives raw device bytes tagged with one of the type codes below.
 */
package masks.nopointer.com.ble.conn;

public interface DataListener {
    int batteryData = 1;
    int pm25Data = 2;
    int stepData = 3;

    void onDataReceive(int dataType, byte[] data);
}
