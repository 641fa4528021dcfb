/*
 * Removes the thermostat through its screen's delete menu item and the dialog's positive button.
 * It then checks three places: the backend record's owners, the app's device map in
 * BocaStatic.userAccount, and the central list, which must be empty and show btnNoDevice. The
 * thermostat screen is expected to finish on its own.
 */
package ba.bsmart.mbs.thermostat;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermostatRemoveJobTest {

    @Test
    public void removeFromTheMenuDetachesTheDeviceAndEmptiesTheList() throws Exception {
        DeviceStandIn device = new DeviceStandIn("Thermostat");
        ActivityCentral central = Fixtures.loggedIn(device);
        ActivityThermostat screen = Screens.open(central);
        shadowOf(screen).clickMenuItem(R.id.deleteTermostatMenuItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The backend change is awaited by polling the device record until the user's name has
        // left its owners.
        assertTrue(Phone.waitFor(() -> !Backend.device(device.getId()).owners.contains("ana"), 5000));
        assertTrue(Phone.waitFor(() -> BocaStatic.userAccount.getDevicesMap().isEmpty() && screen.isFinishing(), 5000));
        // Once the map is empty, the list's adapter holds no rows and the empty-state button is
        // shown.
        assertEquals(0, ((ListView) central.findViewById(R.id.listviewDevices)).getAdapter().getCount());
        assertEquals(View.VISIBLE, central.findViewById(R.id.btnNoDevice).getVisibility());
    }
}
