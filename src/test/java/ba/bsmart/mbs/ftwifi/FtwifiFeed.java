package ba.bsmart.mbs.ftwifi;

import android.support.v7.app.AppCompatActivity;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashMap;

/** Rule tests' host: an FTWIFI taking device messages as MyMqttClient hands them over, with the
 *  device list shown (every message refreshes its adapter), as after login. */
public class FtwifiFeed {
    private static final String REPORT = "{\"enabled\":\"1\",\"mode\":\"M\",\"trenutnaT\":21.5,\"manuelnaT\":22,\"programT\":22,"
            + "\"sensorRoom\":\"1\",\"com\":22,\"eco\":18,\"grijanje\":\"1\",\"wifi\":3,\"adaptive\":0,\"version\":215,\"lock\":\"0\","
            + "\"cal\":0,\"hys\":0.5,\"freezing\":1,\"overheat\":27,\"sensorOverheat\":1,\"backlight\":true,\"battery\":100,"
            + "\"open\":1,\"holiday\":false,\"holidayTemp\":16,\"holidayTime\":0,\"antifrost\":7}";

    public static FTWIFI device(DeviceTypes type) {
        BocaStatic.userAccount = new UserAccount("ana", "token", "Ana", "Anic", "ana@example.com", new HashMap<>());
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DevicesFragment()).commitNow();
        return new FTWIFI("dev1", "a1b2c3d4e5f6", "Hall", type);
    }

    /** A full parameters report as a device sends it, with the given keys changed (key, value, ...; null drops the key). */
    public static String report(Object... changes) throws Exception {
        JSONObject report = new JSONObject(REPORT);
        for (int i = 0; i < changes.length; i += 2) report.put((String) changes[i], changes[i + 1]);
        return report.toString();
    }

    /** A program message: each day's 48 half hours, '1' comfort. */
    public static String program(boolean[][] week) throws Exception {
        JSONObject program = new JSONObject();
        for (int d = 0; d < 7; d++) {
            StringBuilder day = new StringBuilder();
            for (boolean comfort : week[d]) day.append(comfort ? '1' : '0');
            program.put("day" + (d + 1), day.toString());
        }
        return program.toString();
    }

    public static void send(FTWIFI device, String message) {
        device.handleMqttMessage(new MqttMessage(message.getBytes()));
    }
}
