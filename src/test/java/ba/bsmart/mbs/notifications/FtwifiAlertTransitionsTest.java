/*
 * Checks when FTWIFI reports turn into notifications. Each alert is posted once when its condition
 * appears, and again only after a report has cleared that condition. A fresh notification manager
 * singleton for each test keeps alert state from earlier tests out. posted() empties the tray
 * before each report, so it returns only the notifications that report caused.
 */
package ba.bsmart.mbs.notifications;

import android.app.Notification;
import android.app.NotificationManager;

import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.ftwifi.FtwifiFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtwifiAlertTransitionsTest {
    /**
     * List.equals compares elements, so this empty list equals an empty ArrayList returned by
     * posted().
     */
    private static final List<String> NONE = Collections.emptyList();
    private FTWIFI device;
    private NotificationManager manager;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new one on the application
        // context.
        MyNotificationManager.instance = null;
        MyNotificationManager.getInstance(RuntimeEnvironment.getApplication());
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        device = FtwifiFeed.device(DeviceTypes.FTWIFI);
    }

    /** The texts of the notifications the report posts (those posted before are dismissed first). */
    private List<String> posted(Object... changes) throws Exception {
        manager.cancelAll();
        FtwifiFeed.send(device, FtwifiFeed.report(changes));
        List<String> texts = new ArrayList<>();
        // Only each notification's body text is collected; titles are not compared.
        for (Notification n : shadowOf(manager).getAllNotifications()) texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return texts;
    }

    private static List<String> only(String text) {
        return Arrays.asList(text);
    }

    @Test
    public void batteryEmptyOnceUntilALevelIsReportedAgain() throws Exception {
        assertEquals(NONE, posted("battery", 5));
        // A level of 5 raises no alert and 0 posts once; a repeated 0 is silent, and a null level
        // rearms the alert.
        assertEquals(only("Battery empty"), posted("battery", 0));
        assertEquals(NONE, posted("battery", 0));
        assertEquals(NONE, posted("battery", null));
        assertEquals(only("Battery empty"), posted("battery", 0));
    }

    @Test
    public void overheatingThenSensorErrorEachOnce() throws Exception {
        // A report without an overheat sensor value posts nothing.
        assertEquals(NONE, posted());
        assertEquals(only("Overheating!"), posted("sensorOverheat", 2));
        assertEquals(NONE, posted("sensorOverheat", 2));
        // State 2 means overheating and 0 means a sensor error; moving from one to the other posts
        // the new alert even though the first was never cleared.
        assertEquals(only("Overheat sensor error"), posted("sensorOverheat", 0));
        assertEquals(NONE, posted("sensorOverheat", 0));
    }

    @Test
    public void overheatingStaysKnownWhileTheDeviceIsOffline() throws Exception {
        assertEquals(only("Overheating!"), posted("sensorOverheat", 2));
        // An empty report in between, which leaves the device offline, keeps the overheating
        // state, so 2 again posts nothing.
        FtwifiFeed.send(device, "{}");
        assertEquals(NONE, posted("sensorOverheat", 2));
    }

    @Test
    public void roomSensorMissingFromTheFirstReportIsLost() throws Exception {
        // The room sensor value is a string, and "0" posts on the very first report without any
        // earlier state.
        assertEquals(only("Room sensor lost"), posted("sensorRoom", "0"));
        assertEquals(NONE, posted("sensorRoom", "0"));
        // A report without sensorRoom clears the state, so the next "0" posts again.
        assertEquals(NONE, posted());
        assertEquals(only("Room sensor lost"), posted("sensorRoom", "0"));
    }

    @Test
    public void freezingProtectionByStateOrByOldFlag() throws Exception {
        assertEquals(NONE, posted());
        assertEquals(only("Frost protection activated"), posted("freezing", 2));
        assertEquals(NONE, posted("freezing", 2));
        // The old boolean true counts as the same frost state as 2, so nothing new is posted;
        // false clears the state.
        assertEquals(NONE, posted("freezing", true));
        assertEquals(NONE, posted("freezing", false));
        assertEquals(only("Frost protection activated"), posted("freezing", true));
    }

    @Test
    public void windowOpenOnceUntilClosed() throws Exception {
        assertEquals(only("Window open"), posted("open", 2));
        assertEquals(NONE, posted("open", 2));
        // Open 1 means the window is closed again, which rearms the alert.
        assertEquals(NONE, posted("open", 1));
        assertEquals(only("Window open"), posted("open", 2));
    }
}
