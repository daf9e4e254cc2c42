/*
 * Holds a firmware version string, defaulting to "1.0", and its download URL; static factories
 * take a device version string, a byte array, or a server JSON record.
 */
package masks.garveto.com.ui.device.ota;

import org.json.JSONException;
import org.json.JSONObject;

public class Firmware
{
    public String version = "1.0";
    public String downUrl;
    public static Firmware parserFromDevice(String infoAboutFirmVersion)
    {
        Firmware firmware = new Firmware();
        firmware.version = infoAboutFirmVersion;
        return firmware;
    }

    public static Firmware parserFromDevice(byte[] infoAboutFirmVersion)
    {

        Firmware firmware = new Firmware();

        return firmware;
    }

    /**
     * Throws JSONException if either version or download_url is missing.
     */
    public static Firmware parserFromNet(JSONObject j) throws JSONException
    {

        Firmware firmware = new Firmware();
        firmware.version = j.getString("version");
        firmware.downUrl = j.getString("download_url");
        return firmware;
    }
}
