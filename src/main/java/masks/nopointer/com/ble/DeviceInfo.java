package masks.nopointer.com.ble;

import masks.nopointer.com.StaticData;

public class DeviceInfo {
    public static String hardVersion = "0001";
    public static String firmVersion = "0101";

    public static void main(String[] args) {
        System.out.println(Integer.valueOf(firmVersion));
    }

    /**
     * Splits the four-character version into two-digit halves, so "0101" becomes "1.1"; a shorter
     * string throws.
     */
    public static String gteFormatFirm() {
        int hight = Integer.valueOf(firmVersion.substring(0, 2));
        int low = Integer.valueOf(firmVersion.substring(2, 4));
        return String.format("%d.%d", hight, low);
    }

    public static boolean canUpdateFirm(String nversion) {
        // Major and minor are compared as numbers, each minor below 100 as the device's two-digit
        // half, so "2.1" is newer than "1.12"; an offered "2" counts as "2.0".
        String[] my = StaticData.deviceInfo.gteFormatFirm().split("\\.");
        String[] offered = (nversion + ".0").split("\\.");
        int myVersion = Integer.valueOf(my[0]) * 100 + Integer.valueOf(my[1]);
        int newVersion = Integer.valueOf(offered[0]) * 100 + Integer.valueOf(offered[1]);
        return myVersion <= newVersion;
    }
}
