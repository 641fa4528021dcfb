package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the Wi-Fi radio "air" through which ESP-Touch reaches the devices: one UDP listener
 * on port 7001 that reads the lengths of the datagrams the phone sends, finds the guide code
 * (515, 514, 513, 512), decodes the data code (each byte as three lengths minus 40: CRC and data high
 * nibbles, 0x100 + sequence number, CRC and data low nibbles, checked with CRC-8) and, once it holds
 * the whole message (total length, password length, SSID CRC, BSSID CRC, total XOR, IPv4, password,
 * SSID) with its checks right, answers for every DeviceStandIn in smart-config mode, and again every
 * ANSWER_EVERY datagrams while the phone keeps sending: 11 bytes to the sender's address, port 18266
 * (total length, the device's MAC, its IPv4 address).
 */
public class WifiAir {
    private static final int ANSWER_EVERY = 50;
    private static DatagramSocket socket;

    public static synchronized void start() throws IOException {
        if (socket != null) {
            return;
        }
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(7001));
        final DatagramSocket s = socket;
        Thread thread = new Thread(() -> listen(s), "WifiAir");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private static void listen(DatagramSocket s) {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        SocketAddress sender = null;
        int[] last = new int[4];
        int[] data = new int[256];
        boolean guided = false, complete = false;
        int sinceAnswer = 0;
        while (!s.isClosed()) {
            try {
                packet.setLength(1024);
                s.receive(packet);
                if (!packet.getSocketAddress().equals(sender)) { // a new ESP-Touch run starts over
                    sender = packet.getSocketAddress();
                    Arrays.fill(last, 0);
                    Arrays.fill(data, -1);
                    guided = complete = false;
                }
                System.arraycopy(last, 1, last, 0, 3);
                last[3] = packet.getLength();
                guided |= last[0] == 515 && last[1] == 514 && last[2] == 513 && last[3] == 512;
                int a = last[1] - 40, seq = last[2] - 40, c = last[3] - 40;
                if (guided && a >= 0 && a < 0x100 && seq >= 0x100 && seq < 0x200 && c >= 0 && c < 0x100) {
                    int value = (a & 0x0f) << 4 | c & 0x0f;
                    if (crc8(new byte[]{(byte) value, (byte) seq}) == ((a & 0xf0) | c >> 4)) {
                        data[seq & 0xff] = value;
                        if (!complete && (complete = checked(data))) {
                            sinceAnswer = ANSWER_EVERY;
                        }
                    }
                }
                if (complete && ++sinceAnswer >= ANSWER_EVERY) {
                    sinceAnswer = 0;
                    answer(s, packet, data[0]);
                }
            } catch (IOException e) {
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    // True when every byte of the message is in and the SSID CRC and the total XOR agree.
    private static boolean checked(int[] data) {
        int total = data[0], passwordLength = data[1];
        if (total < 9 || passwordLength < 0 || total - 9 - passwordLength < 0) {
            return false;
        }
        byte[] message = new byte[total];
        int xor = 0;
        for (int i = 0; i < total; i++) {
            if (data[i] < 0) {
                return false;
            }
            message[i] = (byte) data[i];
            xor ^= i == 4 ? 0 : data[i];
        }
        byte[] ssid = Arrays.copyOfRange(message, 9 + passwordLength, total);
        if (xor != data[4] || crc8(ssid) != data[2]) {
            return false;
        }
        System.out.println("WifiAir: ESP-Touch for Wi-Fi \"" + new String(ssid, StandardCharsets.UTF_8)
                + "\", password of " + passwordLength + " bytes, phone " + data[5] + "." + data[6] + "." + data[7] + "." + data[8]);
        return true;
    }

    private static void answer(DatagramSocket s, DatagramPacket from, int total) throws IOException {
        for (DeviceStandIn device : DeviceStandIn.all()) {
            if (device.inSmartConfig()) {
                byte[] answer = new byte[11];
                answer[0] = (byte) total;
                for (int i = 0; i < 6; i++) {
                    answer[1 + i] = (byte) Integer.parseInt(device.getMac().substring(2 * i, 2 * i + 2), 16);
                }
                System.arraycopy(device.getAddress().getAddress(), 0, answer, 7, 4);
                s.send(new DatagramPacket(answer, 11, from.getAddress(), 18266));
            }
        }
    }

    // CRC-8, polynomial x^8 + x^5 + x^4 + 1 (reflected 0x8C), initial value 0
    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
            }
        }
        return crc;
    }
}
