package ba.bsmart.mbs.thermostat;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

/** Steps the thermostat tests share: the device's row in the list, its screen, buttons by their text, a recording MQTT client. */
class Screens {

    /** Puts a connected-looking MQTT client into the app's MyMqttClient that keeps what the app publishes instead
     *  of sending it, for the tests that run without the broker and the device. */
    static List<String> recordMqtt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> sent = new ArrayList<>();
        Field client = MyMqttClient.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(MyMqttClient.getInstance(app), new MqttAndroidClient(app, "ssl://localhost:8883", "recorder") {
            @Override
            public boolean isConnected() { return true; }

            @Override
            public IMqttDeliveryToken publish(String topic, MqttMessage message) {
                sent.add(new String(message.getPayload()));
                return null;
            }
        });
        return sent;
    }

    static View row(Activity central) {
        return ((ListView) central.findViewById(R.id.listviewDevices)).getChildAt(0);
    }

    static ActivityThermostat open(Activity central) throws Exception {
        row(central).findViewById(R.id.imageButtonNext).performClick();
        return (ActivityThermostat) Phone.next();
    }

    /** The calendar's page of the given day (or "Whole week"), among the pages the pager has built. */
    static View page(Activity calendar, String day) {
        ViewGroup pager = calendar.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.txtThermotecDayName)).getText().toString().equals(day)) return page;
        }
        throw new AssertionError("no page " + day);
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static boolean shows(Activity activity, String text) throws Exception {
        return Phone.waitFor(() -> Phone.texts(activity).contains(text), 5000);
    }
}
