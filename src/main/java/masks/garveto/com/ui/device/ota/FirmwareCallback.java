/*
 * Listener interface that is handed a Firmware through onFirmwareRead.
 */
package masks.garveto.com.ui.device.ota;

public interface FirmwareCallback
{
    void onFirmwareRead(Firmware firmware);
}
