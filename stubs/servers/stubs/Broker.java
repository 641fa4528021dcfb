// Stand-in for the app's MQTT broker: Moquette 0.17 in-process, TLS only on 127.0.0.1:8883, keystore
// stubs/servers/broker.p12 (its certificate is the app's res/raw/server.pem). Anonymous access is allowed,
// which also accepts the app's fixed user name and password.
package stubs;

import io.moquette.broker.Server;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class Broker {
    public static final int PORT = 8883;
    private static Server server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", "" + PORT);
        p.setProperty("jks_path", new File("stubs/servers/broker.p12").getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", "brokerpass");
        p.setProperty("key_manager_password", "brokerpass");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        Server s = new Server();
        s.startServer(p);
        // a bad SSL setting binds nothing and reports nothing: check that the port answers
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", PORT), 2000);
        } catch (Exception e) {
            s.stopServer();
            throw new IllegalStateException("MQTT broker did not bind 127.0.0.1:" + PORT, e);
        }
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stopServer();
        server = null;
    }
}
