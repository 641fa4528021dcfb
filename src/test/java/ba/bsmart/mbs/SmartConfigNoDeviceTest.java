/*
 * Drives the add-device flow from a logged-in central screen into smart config with a Wi-Fi
 * password, and checks that with no device answering, the failure dialog appears only after the
 * clock has been moved on.
 */
package ba.bsmart.mbs;

import android.app.Activity;

import ba.bsmart.mbs.Activity.ActivityCentral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartConfigNoDeviceTest {

    @Test
    public void endsInSmartConfigFailedWhenNoDeviceAnswers() throws Exception {
        ActivityCentral central = Fixtures.loggedIn();
        Fixtures.press(central, central.getString(R.string.add_device));
        Fixtures.press(Phone.next(), Phone.app.getString(R.string.add_by_smart_config));
        Activity screen = Phone.next();
        AddDeviceSteps.startSmartConfig(screen, "wifipass1");
        // Within the first two-second wait the failure must not show yet, so an early failure
        // dialog fails the test here.
        assertFalse(Phone.waitFor(() -> Phone.dialogTexts().contains("Smart config failed"), 2000));
        assertTrue(Phone.waitFor(() -> {
            Phone.pass(181000);
            return Phone.dialogTexts().contains("Smart config failed");
        }, 10000));
        assertTrue(Phone.dialogTexts().contains("No device was found."));
    }
}
