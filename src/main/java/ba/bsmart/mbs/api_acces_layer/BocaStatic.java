/*
 * Holds app-wide shared state, namely the logged-in account and the device currently in focus,
 * which requests and the MQTT client read directly. It also provides a connectivity check.
 */
package ba.bsmart.mbs.api_acces_layer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.UserAccount;

public class
BocaStatic {
    public static UserAccount userAccount;
    public static Device deviceInFocus;

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfoMobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // True when either Wi-Fi or mobile data is connected; any other network type counts as
        // offline.
        return ((networkInfoWIFI != null && networkInfoWIFI.isConnected())
                || (networkInfoMobile != null && networkInfoMobile.isConnected()));
    }
}
