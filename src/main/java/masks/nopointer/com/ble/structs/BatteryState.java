/*
 * Converts between the device's charging-state byte and named states.
 */
package masks.nopointer.com.ble.structs;

public enum BatteryState {
    NORMAL(0),
    CHARGING(1),
    COMPLETED(2);
    private int state;

    BatteryState(int state) {
        this.state = state;
    }

    /**
     * Any code other than 1 or 2 falls back to NORMAL; for example, 5 gives NORMAL.
     */
    public static BatteryState mapping(int state) {
        BatteryState batteryState;
        switch (state) {
            case 1:
                batteryState = CHARGING;
                break;
            case 2:
                batteryState = COMPLETED;
                break;
            default:
                batteryState = NORMAL;
        }

        return batteryState;
    }


    /**
     * Builds a 20-byte buffer holding the state code in byte 0, with the rest zero.
     */
    public static byte[] packData(BatteryState state) {
        byte[] buffer = new byte[20];
        buffer[0] = (byte) state.state;
        return buffer;
    }

    /**
     * Masking with 0xff reads the byte as unsigned, so 0x02 gives COMPLETED; empty data throws.
     */
    public BatteryState resolveData(byte[] data) {
        return mapping(data[0] & 0xff);
    }

}
