package ba.bsmart.mbs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivitySplash;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.helper.URLConvertor;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

/** Shared steps of the job tests: a user whose devices are online, logged in from the app's start. */
public class Fixtures {

    /** Registers the device in the backend for the user and configures the stand-in, as smart config would. */
    public static String attach(DeviceStandIn device, String owner) throws Exception {
        String id = Backend.createActiveDevice(device.getMac(), device.getType().getValue(), device.getType().getName(), owner);
        URL config = new URL("http://" + device.getAddress().getHostAddress() + "/config?id=" + id + "&time=+01&server=localhost&port=8883"
                + "&fingerprint=" + Phone.app.getString(R.string.mqtt_server_FINGERPRINT)
                + "&cert=" + URLConvertor.getUrlSafeCert(Phone.app) + "&certlen=" + URLConvertor.getCertByteLenght(Phone.app));
        HttpURLConnection connection = (HttpURLConnection) config.openConnection();
        if (connection.getResponseCode() != 200) throw new IllegalStateException("config refused");
        long end = System.currentTimeMillis() + 10000;
        while (!device.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
        return id;
    }

    /** Sets up the phone, makes user "ana" (password secret1) owning the devices, and logs in from the start
     *  with the stored token; returns the central screen once MQTT is connected and every device shows as online. */
    public static ActivityCentral loggedIn(DeviceStandIn... devices) throws Exception {
        Phone.setUp();
        String token = Backend.createUser("ana", "secret1", "ana@example.com", "Ana", "Anic");
        for (DeviceStandIn device : devices) attach(device, "ana");
        UserAccount.saveTokenToMemory(Phone.app, token);
        Phone.open(ActivitySplash.class, new Intent());
        if (!Phone.waitFor(() -> BocaStatic.userAccount != null, 10000)) throw new IllegalStateException("no login");
        Activity central = Phone.next();
        Phone.waitFor(() -> {
            if (!MyMqttClient.getInstance(Phone.app).isConnected()) return false;
            for (Device d : BocaStatic.userAccount.getDeviceList())
                if (d instanceof Thermostat ? !((Thermostat) d).isOnline() : !((FTWIFI) d).isOnline()) return false;
            return true;
        }, 15000);
        return (ActivityCentral) central;
    }

    /** Clicks the view showing exactly this text. */
    public static void press(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        throw new AssertionError("no view shows " + text);
    }

    /** Pulls the list down by a finger until it refreshes. Robolectric never ends the spinner's view
     *  animation, whose end calls the refresh listener, so the listener the app set is then called. */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 30) layout.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, 400, 0));
        if (!layout.isRefreshing()) throw new AssertionError("not refreshing");
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
