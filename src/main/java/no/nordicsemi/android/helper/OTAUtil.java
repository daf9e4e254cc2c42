/*
 * Returns the MAC with its last octet raised by one modulo 256, e.g. 00:12:34:56:78:00 becomes
 * 00:12:34:56:78:01.
 */
package no.nordicsemi.android.helper;

public class OTAUtil {

    public static String getAutoIncrementMac(String initMac) {
        // Expects the 17-character XX:XX:XX:XX:XX:XX form, where characters 15 and 16 are the last
        // octet.
        String mac = new StringBuilder(initMac).delete(15, 17).toString();
        int incrementMac = (Integer.parseInt(initMac.split(":")[5], 16) + 1) % 256;
        return String.format("%s%02X", mac, incrementMac);
    }

    public static void main(String[] args) {
        System.out.println(getAutoIncrementMac("00:12:34:56:78:00"));
    }

}
