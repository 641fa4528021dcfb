/*
 * Tests how UserAccount reads the login answer JSON and its device list into Thermostat or FTWIFI
 * objects by device type. A full answer must fill BocaStatic.userAccount, save the token and
 * username in the userAccount preferences, and start ActivityCentral as a new task. An answer
 * missing a key must clear the account, save nothing, start nothing and show the login error
 * toast.
 */
package ba.bsmart.mbs;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserAccountJsonTest {
    /**
     * This is Robolectric's application, passed as the context to loggedIn and used to read the
     * preferences and the started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds one device entry as JSON text with its ID, MAC, name and numeric type; the values are
     * not escaped, so they must hold no quotes.
     */
    private static String device(String id, String mac, String name, int type) {
        return "{\"deviceID\":\"" + id + "\",\"mac\":\"" + mac + "\",\"name\":\"" + name + "\",\"deviceType\":" + type + "}";
    }

    @Test
    public void aGoodAnswerMakesTheAccountStoresTokenAndUsernameAndOpensCentral() {
        // Type 1 becomes a Thermostat and 1011 an FTWIFI of type FTWIFI32, as the assertions below
        // check.
        UserAccount.loggedIn("{\"username\":\"ana\",\"token\":\"tok9\",\"firstName\":\"Ana\",\"lastName\":\"Anic\","
                + "\"email\":\"ana@example.com\",\"devicesList\":[" + device("d1", "aabbccddeeff", "Hall", 1) + ","
                + device("d2", "001122334455", "Bath", 1011) + "]}", app);
        UserAccount account = BocaStatic.userAccount;
        assertEquals("ana tok9 Ana Anic ana@example.com", account.getUsername() + " " + account.getToken() + " "
                + account.getName() + " " + account.getSurname() + " " + account.getEmail());
        assertEquals(2, account.getDevicesMap().size());
        assertTrue(account.getDeviceWithID("d1") instanceof Thermostat);
        assertSame(DeviceTypes.FTWIFI32, ((FTWIFI) account.getDeviceWithID("d2")).getType());
        assertEquals("Bath", account.getDeviceWithID("d2").getName());
        SharedPreferences prefs = app.getSharedPreferences("userAccount", 0);
        assertEquals("tok9", prefs.getString("token", null));
        assertEquals("ana", prefs.getString("username", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityCentral.class.getName(), started.getComponent().getClassName());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context
        // such as the application.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void anAnswerWithoutAKeyDropsTheAccountAndStoresNothing() {
        // A prior account is set so the test can see that a failed answer clears it instead of
        // leaving it in place.
        BocaStatic.userAccount = new UserAccount("old", "t0", "O", "L", "o@example.com", new HashMap<>());
        // This answer lacks the email key, which the good answer above had.
        UserAccount.loggedIn("{\"username\":\"ana\",\"token\":\"tok9\",\"firstName\":\"Ana\",\"lastName\":\"Anic\","
                + "\"devicesList\":[]}", app);
        assertNull(BocaStatic.userAccount);
        assertTrue(app.getSharedPreferences("userAccount", 0).getAll().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("There was an error logging in. Please, log in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingDevicesSkipsUnknownTypesAndKeepsTheLastOfARepeatedId() throws Exception {
        // d1 comes twice, as type 1 and then 101, and d9 has type 555, which is not read as any
        // device.
        HashMap<String, Device> devices = UserAccount.readDevicesFromJson(new JSONArray("[" + device("d1", "aabbccddeeff", "Old", 1) + ","
                + device("d9", "00aa00aa00aa", "Alien", 555) + "," + device("d1", "aabbccddeeff", "New", 101) + "]"));
        // Only d1 is left, and it holds the later entry: name New and an FTWIFI.
        assertEquals(1, devices.size());
        assertEquals("New", devices.get("d1").getName());
        assertTrue(devices.get("d1") instanceof FTWIFI);
    }
}
