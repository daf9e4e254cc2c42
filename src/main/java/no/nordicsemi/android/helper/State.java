/*
 * Update stages passed to OTACallback.onCurrentState as DFU events arrive.
 */
package no.nordicsemi.android.helper;

public enum State {
    init_file,
    Connecting,
    Starting_DFU,
    Starting_bootloader,
    Validating,
    Disconnecting,
    Success
}
