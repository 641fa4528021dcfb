package ba.bsmart.mbs.esptouch.demo_activity;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the connected Wi-Fi network's name and BSSID for ESP-Touch.
 */
public class EspWifiAdminSimple {
    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    private WifiInfo getConnectionInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /** The network's name without quotes; null when Wi-Fi is not connected. */
    public String getWifiConnectedSsid() {
        String ssid = getConnectionInfo().getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getWifiConnectedBssid() {
        return getConnectionInfo().getBSSID();
    }

    /** The SSID as ESP-Touch sends it: the name as given (its bytes are taken as they are). */
    public String getWifiConnectedSsidAscii(String ssid) {
        return ssid;
    }
}
