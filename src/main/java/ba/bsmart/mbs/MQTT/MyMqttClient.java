/*
 * Keeps one process-wide MQTT connection over TLS and routes its traffic to the user's devices.
 * getInstance creates the singleton and, once only, its MqttAndroidClient; myConnect then opens
 * the session with automatic reconnect, using a socket factory that trusts the certificate bundled
 * as a raw resource. On every completed connection the subscriptions are rebuilt from the device
 * map in BocaStatic.userAccount. Incoming messages are matched to a device by the ID in their
 * topic, and attached IMqttObserver objects are told about connects and losses. The account must
 * be loaded before a connection completes, because the resubscribe and dispatch paths read it
 * without a null check.
 */
package ba.bsmart.mbs.MQTT;

import android.content.Context;
import android.util.Log;

import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MyMqttClient {
    private MqttAndroidClient client;
    private IMqttToken iMqttToken;
    private static MyMqttClient mInstance;
    private Context mContext;
    /**
     * Plain list with no synchronization. An observer must not attach or remove itself from inside
     * mqttConnected or mqttDisconnected, since changing the list while the for-each loops below
     * run throws ConcurrentModificationException.
     */
    ArrayList<IMqttObserver> observers = new ArrayList<>();

    /**
     * Every call replaces the stored context, but setUpClient builds the MqttAndroidClient only on
     * the first call. The client therefore stays bound to the first context passed in, while
     * getSocketFactory reads resources through the latest one.
     */
    public static MyMqttClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyMqttClient();
        }
        mInstance.mContext = context;
        mInstance.setUpClient();
        return mInstance;
    }


    public MqttAndroidClient setUpClient() {
        if (client == null) {
            String clientId = MqttClient.generateClientId();
            client = new MqttAndroidClient(mContext, "ssl://" + mContext.getResources().getString(R.string.mqtt_server_URL) + ":" + mContext.getResources().getString(R.string.mqtt_server_PORT), clientId);
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.d("BOCA:", (reconnect ? "re" : "") + "connected to MQTT " + serverURI);
                    // The session is opened with clean session set, so the broker drops
                    // subscriptions when the connection ends; resubscribing here on each connect
                    // and automatic reconnect restores them.
                    refreshSubscriptions();
                    notifyAboutConnect();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Observers are told first, and devices are only marked as lost when an
                    // account is loaded.
                    notifyAboutDisconnect();
                    if (BocaStatic.userAccount == null) {
                        return;
                    }
                    for (Device device : BocaStatic.userAccount.getDeviceList()) {
                        device.connectionLostDueToMqttDisconnect();
                    }

                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Log.d("BOCA:","Message arraived from"+topic);
                    // Group 1 is exactly 12 letters or digits, group 2 is the next segment, and
                    // any remainder is optional. The topic AABBCCDDEEFF/42/program gives gwMac
                    // AABBCCDDEEFF and ID 42; find() lets the match start anywhere, and topics
                    // that do not match are dropped.
                    Pattern p = Pattern.compile("([A-Za-z0-9]{12})\\/([A-Za-z0-9]+)(\\/(.+))?");
                    Matcher m = p.matcher(topic);
                    if (m.find()) {
                        String ID = m.group(2);
                        String gwMac = m.group(1);
                        updateDevice(ID, gwMac, message);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {

                }
            });
        }

        return client;
    }

    /**
     * Does nothing while disconnected. Otherwise it unsubscribes the wildcard filter and then, for
     * each device key in the account map, subscribes to mac/key and its single-level children
     * mac/key/+. A failing subscribe is printed and the loop moves on to the next device.
     */
    public void refreshSubscriptions() {
        if (!client.isConnected())
            return;
        try {
            client.unsubscribe("#");
            Log.d("BOCA:","Unsubscribing from all.");
        } catch (MqttException e) {
            e.printStackTrace();
        }
        for (String key : BocaStatic.userAccount.getDevicesMap().keySet()) {
            String mac = BocaStatic.userAccount.getDevicesMap().get(key).getMac();
            try {
                client.subscribe(mac + "/" + key, 0);
                client.subscribe(mac + "/" + key + "/+", 0);
                Log.d("BOCA:","Subscribed to:"+mac + "/" + key);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds QoS 0 subscriptions for one device, which does not have to be in the account map; only
     * the /program child is covered, and broker errors reach the caller.
     */
    public void addTemporarySubscription(Device device) throws MqttException {
        String mac = device.getMac();
        String id = device.getID();
            client.subscribe(mac + "/" + id, 0);
            client.subscribe(mac + "/" + id + "/program", 0);

    }

    /**
     * Any failure, including loading the certificate, is printed and swallowed, so observers get
     * no callback in that case. On success both this token callback and connectComplete call
     * notifyAboutConnect, so an observer can receive mqttConnected twice.
     */
    public void myConnect() {
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            options.setUserName("MQTT_USERNAME");
            options.setPassword("MQTT_PASSWORD".toCharArray());
            options.setSocketFactory(getSocketFactory());
            iMqttToken = client.connect(options);
            iMqttToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    notifyAboutConnect();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    notifyAboutDisconnect();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The MAC parsed from the topic is not used for the lookup; only the ID selects the device,
     * and unknown IDs are ignored.
     */
    public void updateDevice(String ID, String mac, MqttMessage message) {
        Device device = BocaStatic.userAccount.getDevicesMap().get(ID);
        if (device != null) {
            device.handleMqttMessage(message);
        }
    }

    /**
     * Publishes with QoS 1, not retained, to ID/MAC; for example, ID 42 with MAC AABBCCDDEEFF
     * gives 42/AABBCCDDEEFF. The message is built before the connection check, and a missing or
     * disconnected client raises a bare Exception.
     */
    public void sendMessageToDevice(Device device,String pubMessage) throws Exception {
        String topic = device.getID()+"/"+device.getMac();
        MqttMessage mmessage = new MqttMessage(pubMessage.getBytes());
        mmessage.setQos(1);
        mmessage.setRetained(false);
        if(client==null||!client.isConnected()){
            throw new Exception();
        }
            client.publish(topic,mmessage);

    }

    /**
     * All exceptions are swallowed, so callers cannot tell whether the disconnect was accepted.
     */
    public void disconnect(){
        try {
            client.disconnect();
        } catch (Exception e) {
        }

    }
    /**
     * getInstance must have run first, because client is dereferenced directly.
     */
    public boolean isConnected(){
        return client.isConnected();
    }

    public void attachObserver(IMqttObserver iMqttObserver) {
        observers.add(iMqttObserver);
    }

    public void remove(IMqttObserver iMqttObserver) {
        observers.remove(iMqttObserver);
    }

    public void notifyAboutDisconnect() {
        for (IMqttObserver observer : observers) {
            observer.mqttDisconnected();
        }
    }

    public void notifyAboutConnect() {
        for (IMqttObserver observer : observers) {
            observer.mqttConnected();
        }
    }

    /**
     * Reads the bundled raw certificate resource through the singleton's context, so getInstance
     * must run first. Each pass of the loop parses one certificate and overwrites ca, so only the
     * last certificate in the file goes into the key store, and the stream is closed even when
     * parsing fails. The resulting TLSv1.2 context trusts just that entry and supplies no client
     * key managers.
     */
    private static SSLSocketFactory getSocketFactory() throws Exception {
        InputStream caInput = mInstance.mContext.getResources().openRawResource(R.raw.server);
                BufferedInputStream bis = new BufferedInputStream(caInput);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate ca = null;
        try {
            while (bis.available() > 0) {
                ca = (X509Certificate) cf.generateCertificate(bis);
            }
        } finally {
            bis.close();
        }
        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca-certificate", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(keyStore);
        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
