/*
 * Runs ESP-Touch on the calling thread. executeForResults builds the data code once from the
 * phone's address, then sends guide and data datagrams from one socket. After each send, a second
 * socket bound to LISTEN_PORT waits briefly for device answers. Answers are checked by their first
 * byte, deduplicated by BSSID and reported to the listener as they arrive. interrupt() only sets a
 * flag, which the loop checks before each datagram.
 */
package ba.bsmart.mbs.esptouch;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ba.bsmart.mbs.esptouch.util.EspNetUtil;

/**
 * ESP-Touch: the Wi-Fi name and password travel in the lengths of UDP datagrams sent to port 7001 of
 * the network's broadcast address: the guide code (lengths 515, 514, 513, 512 repeated), then the data
 * code (total length, password length, SSID CRC8, BSSID CRC8, total XOR, phone's IPv4, password, SSID),
 * each byte as three datagrams: CRC and data high nibbles, 0x100 + sequence number, CRC and data low
 * nibbles, plus 40. Devices answer on UDP 18266: the total length, their 6-byte BSSID, their IPv4.
 */
public class EsptouchTask implements IEsptouchTask {
    private static final int DEVICE_PORT = 7001;
    private static final int LISTEN_PORT = 18266;
    private static final int EXTRA_LEN = 40;
    /**
     * Receive timeout after each datagram and the only pacing of the send loop, so the 8 ms step,
     * and the 2 s and 4 s below, hold only while no answer arrives early.
     */
    private static final int INTERVAL_MILLIS = 8;
    // 2 s of guide code, then 4 s of data code, repeated
    private static final int GUIDE_COUNT = 250;
    private static final int DATA_COUNT = 500;

    private final byte[] mSsid;
    private final byte[] mBssid;
    private final byte[] mPassword;
    private final int mTimeoutMillis;
    private final Context mContext;
    private IEsptouchListener mListener;
    /**
     * volatile so that a flag set by interrupt() from another thread is seen by the send loop.
     */
    private volatile boolean mInterrupted;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, int timeoutMillis, Context context) {
        // getBytes uses the platform default charset, and the data code carries these bytes and
        // their lengths, so SSID and password lengths count bytes, not characters.
        mSsid = apSsid.getBytes();
        mBssid = EspNetUtil.parseBssid2bytes(apBssid);
        mPassword = apPassword.getBytes();
        mTimeoutMillis = timeoutMillis;
        mContext = context;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectCount) {
        Map<String, IEsptouchResult> results = new LinkedHashMap<>();
        InetAddress local = EspNetUtil.getLocalInetAddress(mContext);
        int[] dataCode = dataCode(local.getAddress());
        // Devices echo the total data length as their first byte, e.g. a 3-byte password and a
        // 4-byte SSID give 16. The value is compared as a byte, so lengths above 127 still match
        // b[0].
        byte answerLength = (byte) (9 + mPassword.length + mSsid.length);
        long start = SystemClock.elapsedRealtime();
        // The receiver is created unbound so that setReuseAddress takes effect before bind; both
        // sockets close when the loop ends or fails.
        try (DatagramSocket sender = new DatagramSocket(); DatagramSocket receiver = new DatagramSocket(null)) {
            byte[] broadcast = local.getAddress();
            broadcast[3] = (byte) 255;
            // One 600-byte buffer serves every datagram: only setLength changes, since the length
            // carries the information and the contents are never filled.
            DatagramPacket out = new DatagramPacket(new byte[600], 0, InetAddress.getByAddress(broadcast), DEVICE_PORT);
            sender.setBroadcast(true);
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(LISTEN_PORT));
            receiver.setSoTimeout(INTERVAL_MILLIS);
            for (int n = 0; !mInterrupted && results.size() < expectCount
                    && SystemClock.elapsedRealtime() - start < mTimeoutMillis; n++) {
                // Position within one 750-datagram cycle: the first 250 are guide code and the
                // next 500 step through the data code, wrapping when it is shorter, e.g. 48
                // datagrams for 16 bytes repeat about ten times.
                int i = n % (GUIDE_COUNT + DATA_COUNT);
                out.setLength(i < GUIDE_COUNT ? 515 - i % 4 : dataCode[(i - GUIDE_COUNT) % dataCode.length]);
                sender.send(out);
                DatagramPacket in = new DatagramPacket(new byte[11], 11);
                try {
                    receiver.receive(in); // waits at most the interval between datagrams
                } catch (SocketTimeoutException e) {
                    continue;
                }
                byte[] b = in.getData();
                // Answers shorter than 11 bytes, or with another first byte, are dropped.
                if (in.getLength() < 11 || b[0] != answerLength) {
                    continue;
                }
                StringBuilder bssid = new StringBuilder();
                for (int k = 1; k <= 6; k++) {
                    bssid.append(String.format("%02x", b[k] & 0xff));
                }
                // Keyed by BSSID, so repeated answers from one device are ignored, the listener
                // hears of each device once and the list keeps first-answer order.
                if (!results.containsKey(bssid.toString())) {
                    IEsptouchResult result = new EsptouchResult(bssid.toString(), EspNetUtil.parseInetAddr(b, 7, 4));
                    results.put(bssid.toString(), result);
                    if (mListener != null) {
                        mListener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure ends the run, and the devices found so far are still returned.
            e.printStackTrace();
        }
        return new ArrayList<>(results.values());
    }

    private int[] dataCode(byte[] ip) {
        byte[] data = new byte[9 + mPassword.length + mSsid.length];
        data[0] = (byte) data.length;
        data[1] = (byte) mPassword.length;
        data[2] = crc8(mSsid);
        data[3] = crc8(mBssid);
        System.arraycopy(ip, 0, data, 5, 4);
        System.arraycopy(mPassword, 0, data, 9, mPassword.length);
        System.arraycopy(mSsid, 0, data, 9 + mPassword.length, mSsid.length);
        // Index 4 starts at zero and becomes the XOR of every other byte, so it has to be computed
        // after the IP, password and SSID are copied in.
        for (int i = 0; i < data.length; i++) {
            if (i != 4) {
                data[4] ^= data[i];
            }
        }
        int[] code = new int[data.length * 3];
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xff;
            // Each byte gets its own CRC over the byte and its index. E.g. value 0x5A at index 3
            // with CRC 0x3C gives lengths 40+0x35=93, 40+0x103=299 and 40+0xCA=242.
            int crc = crc8(new byte[]{data[i], (byte) i}) & 0xff;
            code[3 * i] = EXTRA_LEN + ((crc & 0xf0) | value >> 4);
            code[3 * i + 1] = EXTRA_LEN + (0x100 | i);
            code[3 * i + 2] = EXTRA_LEN + ((crc & 0x0f) << 4 | value & 0x0f);
        }
        return code;
    }

    // CRC-8, polynomial x^8 + x^5 + x^4 + 1 (reflected 0x8C), initial value 0
    private static byte crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // Masking with 0xff keeps sign extension of negative bytes out of the register.
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
            }
        }
        return (byte) crc;
    }

    private static class EsptouchResult implements IEsptouchResult {
        private final String mBssid;
        private final InetAddress mInetAddress;

        EsptouchResult(String bssid, InetAddress inetAddress) {
            mBssid = bssid;
            mInetAddress = inetAddress;
        }

        @Override
        public String getBssid() {
            return mBssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return mInetAddress;
        }
    }
}
