/*
 * A user who has just logged in with no devices must see the no-device button and the no_devices
 * text, and pressing the button must start the add-device options screen.
 */
package ba.bsmart.mbs;

import android.view.View;

import ba.bsmart.mbs.Activity.ActivityAddDeviceOptions;
import ba.bsmart.mbs.Activity.ActivityCentral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoDeviceButtonJobTest {

    @Test
    public void aUserWithoutDevicesSeesTheNoDeviceButtonThatOpensAdding() throws Exception {
        // Fixtures.loggedIn() is called with no devices, so the account starts empty.
        ActivityCentral central = Fixtures.loggedIn();
        View button = central.findViewById(R.id.btnNoDevice);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(Phone.texts(central).contains(central.getString(R.string.no_devices)));
        button.performClick();
        assertTrue(Phone.next() instanceof ActivityAddDeviceOptions);
    }
}
