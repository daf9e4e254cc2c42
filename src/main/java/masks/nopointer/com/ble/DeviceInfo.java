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
        // Dots are stripped before comparing, so "1.1" compares as 11 against the offered
        // version's digits.
        int myVersion = Integer.valueOf(StaticData.deviceInfo.gteFormatFirm().replace(".",""));
        int newVersion = Integer.valueOf(nversion.replace(".",""));
        return myVersion <= newVersion;
    }
}
