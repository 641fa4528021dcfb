// The start command, `mvn test -Dtest=StartApp`: starts the stand-ins for what the app talks to (backend,
// MQTT broker, Wi-Fi air, one Thermostat and one FTWIFI waiting for smart config), then the app in its host
// Robolectric the way a phone launches it (ActivitySplash, Paho's service bound, Wi-Fi at 127.0.0.1, main
// looper run past the 3 s splash), and prints the screen that is showing and its texts. Not a test.
import android.app.Activity;
import android.content.Intent;

import ba.bsmart.mbs.Activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        new DeviceStandIn("Thermostat");
        new DeviceStandIn("FTWIFI");

        // launch as the phone's launcher does; run the main looper 6 s and build each activity started
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Phone.app, ActivitySplash.class);
        Activity screen = Phone.open(ActivitySplash.class, launch);
        for (int i = 0; i < 60; i++) {
            Phone.pass(100);
            Thread.sleep(20);
            Activity next = Phone.next();
            if (next != null) screen = next;
        }

        System.out.println("Screen: " + screen.getClass().getName());
        System.out.print(Phone.texts(screen));
    }
}
