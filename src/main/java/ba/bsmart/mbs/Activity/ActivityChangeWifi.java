package ba.bsmart.mbs.Activity;

/**
 * Moves a device onto the phone's current Wi-Fi: the smart-config flow once more, since the
 * backend answers a MAC it knows with that same device.
 */
public class ActivityChangeWifi extends ActivitySmartConfig {
}
