/*
 * Sends six alarm reports from a DeviceStandIn named FTWIFI through the logged-in app. Each must
 * post exactly one notification, titled FTWIFI and carrying the alert text, and repeating the
 * alarm must post none. Tapping the last notification goes through EmptyHolderActivity to
 * ActivitySplash.
 */
package ba.bsmart.mbs.ftwifi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import ba.bsmart.mbs.Activity.ActivitySplash;
import ba.bsmart.mbs.Activity.EmptyHolderActivity;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.Consumer;

import stubs.DeviceStandIn;
import stubs.Phone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtwifiAlertsJobTest {
    /**
     * This device's state changes are published to the app, and its name is also the expected
     * notification title.
     */
    private final DeviceStandIn device = new DeviceStandIn("FTWIFI");
    private FTWIFI ftwifi;
    private NotificationManager manager;
    /**
     * The room reading sent with each repeat goes up by 0.5 every time, so each repeat is a new
     * value the test can wait for.
     */
    private double room = 20;

    @Test
    public void eachAlertIsNotifiedOnceAndItsTapOpensTheApp() throws Exception {
        Fixtures.loggedIn(device);
        // The account's single device, read to know when a repeat has reached the app.
        ftwifi = (FTWIFI) BocaStatic.userAccount.getDeviceList().get(0);
        manager = Phone.app.getSystemService(NotificationManager.class);
        alert(d -> d.setBattery(0), "Battery empty");
        alert(d -> d.setOverheat(true), "Overheating!");
        alert(d -> d.setSensorError(true), "Overheat sensor error");
        alert(d -> d.setRoomSensor(false), "Room sensor lost");
        alert(d -> d.setFreezing(true), "Frost protection activated");
        Notification windowOpen = alert(d -> d.setWindowOpen(true), "Window open");

        windowOpen.contentIntent.send();
        Activity holder = Phone.next();
        assertTrue(holder instanceof EmptyHolderActivity);
        // The holder closes itself at once and starts ActivitySplash.
        assertTrue(holder.isFinishing());
        assertEquals(ActivitySplash.class.getName(), shadowOf(Phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The device reports the alert: one notification with its text; then the same alert again with a
     *  new room reading: no further notification. */
    private Notification alert(Consumer<DeviceStandIn> change, String text) throws Exception {
        // Each change stays set on the device, so every later report still carries the earlier
        // alarms, yet it must give just the one new notification.
        change.accept(device);
        device.publish();
        until(text, () -> shadowOf(manager).size() == 1);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(text, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("FTWIFI", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        manager.cancelAll();
        double reading = room += 0.5;
        device.setRoomTemperature(reading).publish();
        until(text + " repeated", () -> ftwifi.getCurrentTemperature() == reading);
        List<Notification> again = shadowOf(manager).getAllNotifications();
        assertTrue(text + " notified twice", again.isEmpty());
        return posted;
    }
}
