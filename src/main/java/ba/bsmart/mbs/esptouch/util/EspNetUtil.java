/*
 * Converts between Android Wi-Fi values and Java network types: the device's current Wi-Fi IPv4
 * address, dotted addresses built from raw bytes, and colon-separated hex BSSID strings turned
 * into byte arrays. The local address goes from getLocalInetAddress through intToByteArray and
 * formatIp before it is resolved.
 */
package ba.bsmart.mbs.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil {
    public static InetAddress getLocalInetAddress(Context context) {
        InetAddress localInetAddress;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String formatIp = formatIp(ipAddress);
        try {
            localInetAddress = InetAddress.getByName(formatIp);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            localInetAddress = null;
        }
        return localInetAddress;
    }

    /**
     * Splits the int with the most significant byte first, so 0x0101A8C0 becomes {0x01, 0x01,
     * 0xA8, 0xC0}; formatIp then reads them backwards to give 192.168.1.1.
     */
    private static byte[] intToByteArray(int i) {
        byte[] bytes = new byte[4];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) ((i >>> (((bytes.length - 1) - index) * 8)) & 255);
        }
        return bytes;
    }

    // The WifiInfo address is little-endian, so the bytes are emitted from last to first
    private static String formatIp(int i) {
        String result = "";
        byte[] bytes = intToByteArray(i);
        for (int index = bytes.length - 1; index >= 0; index--) {
            result = result + (bytes[index] & 255);
            if (index > 0) {
                result = result + ".";
            }
        }
        return result;
    }

    public static InetAddress parseInetAddr(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Masking with 0xFF prints each byte as unsigned, so (byte) 0xC0 appears as 192 rather
            // than -64.
            sb.append(Integer.toString(bytes[offset + i] & 0xFF));
            if (i != length - 1) {
                sb.append('.');
            }
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(sb.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
            address = null;
        }
        return address;
    }

    /**
     * Each colon-separated field is parsed as hex and narrowed to a byte, so "aa:0b" gives {(byte)
     * 0xAA, 0x0B}; a field that is not hex throws NumberFormatException.
     */
    public static byte[] parseBssid2bytes(String bssidText) {
        String[] bssidSplits = bssidText.split(":");
        byte[] bssidBytes = new byte[bssidSplits.length];
        for (int i = 0; i < bssidSplits.length; i++) {
            bssidBytes[i] = (byte) Integer.parseInt(bssidSplits[i], 16);
        }
        return bssidBytes;
    }
}
