/*
 * Adds two waiting devices, a Thermostat and an FTWIFI, through the smart-config screen with a
 * Wi-Fi password. After the found and success dialogs the screen must close and both devices must
 * be listed as the account's only two. Each device must be stored active, owned by the user and
 * under its own id, and must receive a finishedAdding command.
 */
package ba.bsmart.mbs;

import android.app.Activity;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivitySmartConfig;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigJobTest {

    @Test
    public void addsTheTwoWaitingDevicesOverWifi() throws Exception {
        DeviceStandIn thermostat = new DeviceStandIn("Thermostat"), ftwifi = new DeviceStandIn("FTWIFI");
        ActivityCentral central = Fixtures.loggedIn();
        Fixtures.press(central, central.getString(R.string.add_device));
        Fixtures.press(Phone.next(), Phone.app.getString(R.string.add_by_smart_config));
        Activity screen = Phone.next();
        assertTrue(screen instanceof ActivitySmartConfig);
        AddDeviceSteps.startSmartConfig(screen, "wifipass1");
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("Devices found: 2"), 30000));
        // Moves 10.5 s of simulated time on between the found dialog and the wait for the success
        // dialog.
        Phone.pass(10500);
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("Successfully added 2 devices!"), 30000));
        AddDeviceSteps.pressOk();

        assertTrue(Phone.waitFor(() -> screen.isFinishing() && Phone.texts(central).contains("Thermostat\n")
                && Phone.texts(central).contains("FTWIFI\n"), 10000));
        assertEquals(2, BocaStatic.userAccount.getDeviceList().size());
        for (DeviceStandIn device : new DeviceStandIn[]{thermostat, ftwifi}) {
            Backend.Device stored = Backend.deviceByMac(device.getMac());
            // The backend record is found by MAC, and its id must equal the id the device reports,
            // which ties the stored entry to that device.
            assertTrue(stored.active && stored.owners.contains("ana") && stored.id.equals(device.getId()));
            assertTrue(Phone.waitFor(() -> "{\"finishedAdding\":true}".equals(device.getLastCommand()), 5000));
        }
    }
}
