// Stand-in for the app's web backend (accounts, device ownership, firmware files): a small HTTP server
// (JDK com.sun.net.httpserver) on localhost:8080 keeping users and devices in memory; firmware files are
// read from stubs/servers/firmware (<TYPE>-<version>.bin). Protocol: shared GUIDE "Backend protocol".
package stubs;

import ba.bsmart.mbs.Devices.DeviceTypes;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public static final int PORT = 8080;
    public static final File FIRMWARE = new File("stubs/servers/firmware");

    public static class User {
        public String username, password, email, firstName, lastName;
    }

    public static class Device {
        public String id, mac, name;
        public int type;
        public volatile boolean active;
        public final Set<String> owners = new CopyOnWriteArraySet<>();
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();     // by username
    private static final Map<String, User> tokens = new ConcurrentHashMap<>();    // token -> user
    private static final Map<String, Device> devices = new ConcurrentHashMap<>(); // by device ID
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static ExecutorService executor;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", Backend::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** Creates a user as registration does and returns a fresh login token for it. */
    public static synchronized String createUser(String username, String password, String email, String firstName, String lastName) {
        User u = new User();
        u.username = username; u.password = password; u.email = email; u.firstName = firstName; u.lastName = lastName;
        users.put(username, u);
        return newToken(u);
    }

    /** Creates an active device owned by the given users (none: unowned) and returns its ID. */
    public static synchronized String createActiveDevice(String mac, int type, String name, String... owners) {
        Device d = newDevice(mac, type, name);
        d.active = true;
        for (String o : owners) d.owners.add(o);
        return d.id;
    }

    public static User user(String username) { return users.get(username); }

    public static Device device(String id) { return devices.get(id); }

    public static Device deviceByMac(String mac) {
        for (Device d : devices.values()) if (d.mac.equalsIgnoreCase(mac)) return d;
        return null;
    }

    private static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String newToken(User u) {
        String token = randomString(32);
        tokens.put(token, u);
        return token;
    }

    private static Device newDevice(String mac, int type, String name) {
        Device d = new Device();
        do d.id = randomString(10 + random.nextInt(7)); while (devices.containsKey(d.id));
        d.mac = mac; d.type = type; d.name = name;
        devices.put(d.id, d);
        return d;
    }

    private static JSONObject json(Device d) throws Exception {
        return new JSONObject().put("deviceID", d.id).put("mac", d.mac).put("name", d.name).put("deviceType", d.type);
    }

    private static JSONArray devicesOf(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (Device d : devices.values()) if (d.active && d.owners.contains(u.username)) a.put(json(d));
        return a;
    }

    private static String account(User u, String token) throws Exception {
        return new JSONObject().put("username", u.username).put("token", token).put("firstName", u.firstName)
                .put("lastName", u.lastName).put("email", u.email).put("devicesList", devicesOf(u)).toString();
    }

    private static Map<String, String> form(HttpExchange ex) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        send(ex, status, bytes, type);
    }

    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static void handle(HttpExchange ex) {
        try {
            String[] answer = answer(ex);
            if (answer != null) send(ex, Integer.parseInt(answer[0]), answer[1], answer[1].startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "SERVER_ERROR", "text/plain; charset=utf-8"); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    /** Returns {status, body}, or null when the answer (a file) was sent already. */
    private static String[] answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET")) {
            Matcher m = Pattern.compile("/api/checkVersion/([A-Za-z0-9]+)/(-?\\d+)").matcher(path);
            if (m.matches()) return new String[]{"200", newerFirmware(m.group(1), Integer.parseInt(m.group(2)))};
            m = Pattern.compile("/files/([A-Za-z0-9._-]+)").matcher(path);
            File f = m.matches() ? new File(FIRMWARE, m.group(1)) : null;
            if (f == null || !f.isFile()) return new String[]{"404", "NOT_FOUND"};
            send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
            return null;
        }
        if (!ex.getRequestMethod().equals("POST")) return new String[]{"405", "METHOD_NOT_ALLOWED"};
        Map<String, String> p = form(ex);
        synchronized (Backend.class) {
            switch (path) {
                case "/api/register":
                    for (String f : new String[]{"Username", "Password", "Email", "FirstName", "LastName"})
                        if (p.get(f) == null || p.get(f).isEmpty()) return new String[]{"400", "FIELDS_MISSING"};
                    for (User u : users.values())
                        if (u.email.equalsIgnoreCase(p.get("Email"))) return new String[]{"409", "EMAIL_TAKEN"};
                    if (users.containsKey(p.get("Username"))) return new String[]{"409", "USERNAME_TAKEN"};
                    createUser(p.get("Username"), p.get("Password"), p.get("Email"), p.get("FirstName"), p.get("LastName"));
                    return new String[]{"200", "OK"};
                case "/api/login":
                    User u = users.get(String.valueOf(p.get("Username")));
                    if (u == null || !u.password.equals(p.get("Password"))) return new String[]{"401", "WRONG_CREDENTIALS"};
                    return new String[]{"200", account(u, newToken(u))};
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            User u = tokens.get(token);
            if (u == null) return new String[]{"401", "UNAUTHORIZED"};
            Device d = p.get("deviceId") == null ? null : devices.get(p.get("deviceId"));
            boolean owned = d != null && d.owners.contains(u.username);
            switch (path) {
                case "/api/loginWithToken":
                    return new String[]{"200", account(u, token)};
                case "/api/getDevices":
                    return new String[]{"200", new JSONObject().put("devicesList", devicesOf(u)).toString()};
                case "/api/attachDevice":
                    if (owned) return new String[]{"409", "ALREADY_ATTACHED"};
                    if (d == null || !d.active) return new String[]{"404", "DEVICE_NOT_FOUND"};
                    d.owners.add(u.username);
                    return new String[]{"200", json(d).toString()};
                case "/api/deattachDevice":
                    if (!owned) return new String[]{"404", "DEVICE_NOT_FOUND"};
                    d.owners.remove(u.username);
                    return new String[]{"200", "OK"};
                case "/api/renameDevice":
                    if (!owned) return new String[]{"404", "DEVICE_NOT_FOUND"};
                    if (p.get("name") == null || p.get("name").isEmpty()) return new String[]{"400", "NAME_MISSING"};
                    d.name = p.get("name");
                    return new String[]{"200", "OK"};
                case "/api/activateDevice":
                    if (!owned) return new String[]{"404", "DEVICE_NOT_FOUND"};
                    d.active = true;
                    return new String[]{"200", "OK"};
                case "/api/editInfo":
                    if (p.get("firstName") == null || p.get("lastName") == null) return new String[]{"400", "NAME_MISSING"};
                    u.firstName = p.get("firstName");
                    u.lastName = p.get("lastName");
                    return new String[]{"200", "OK"};
                case "/api/changePassword":
                    if (!u.password.equals(p.get("oldPassword"))) return new String[]{"403", "WRONG_PASSWORD"};
                    if (p.get("newPassword") == null || p.get("newPassword").isEmpty()) return new String[]{"400", "PASSWORD_MISSING"};
                    u.password = p.get("newPassword");
                    return new String[]{"200", "OK"};
                case "/api/createDevice":
                    String mac = p.get("Mac");
                    DeviceTypes type = DeviceTypes.deviceTypeFromInt(Integer.parseInt(String.valueOf(p.get("DeviceType"))));
                    if (mac == null || !mac.matches("[0-9A-Fa-f]{12}") || type == null) return new String[]{"400", "BAD_DEVICE"};
                    d = deviceByMac(mac);
                    if (d == null) d = newDevice(mac.toLowerCase(), type.getValue(), type.getName());
                    d.owners.add(u.username);
                    return new String[]{"200", new JSONObject().put("deviceID", d.id).put("name", d.name).put("deviceType", d.type).toString()};
            }
            return new String[]{"404", "NOT_FOUND"};
        }
    }

    /** The name of the newest firmware file for the type above the given version, or "". */
    private static String newerFirmware(String type, int version) {
        String best = "";
        int bestVersion = version;
        File[] files = FIRMWARE.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = Pattern.compile(Pattern.quote(type) + "-(\\d+)\\.bin").matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > bestVersion) {
                bestVersion = Integer.parseInt(m.group(1));
                best = f.getName();
            }
        }
        return best;
    }
}
