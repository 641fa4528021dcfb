package ba.bsmart.mbs.esptouch;

import java.net.InetAddress;

/**
 * A device that answered ESP-Touch: its BSSID (MAC) and its address on the Wi-Fi network.
 */
public interface IEsptouchResult {
    /** The device's BSSID as 12 lower-case hex digits without colons. */
    String getBssid();

    InetAddress getInetAddress();
}
