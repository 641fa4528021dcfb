/*
 * Renames the thermostat from its screen's menu. The dialog's text field gets the new name and the
 * positive button sends it. The test then waits for the backend record, then for the confirming
 * toast, and finally for the central list to show the name.
 */
package ba.bsmart.mbs.thermostat;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermostatRenameJobTest {

    @Test
    public void renameFromTheMenuReachesTheBackendAndTheList() throws Exception {
        DeviceStandIn device = new DeviceStandIn("Thermostat");
        ActivityCentral central = Fixtures.loggedIn(device);
        ActivityThermostat screen = Screens.open(central);
        shadowOf(screen).clickMenuItem(R.id.renameThermostatMenuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Screens.find walks the dialog window's view tree depth first and takes the first
        // EditText it meets.
        Screens.find(dialog.getWindow().getDecorView(), EditText.class).setText("Bedroom_1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Phone.waitFor(() -> "Bedroom_1".equals(Backend.device(device.getId()).name), 5000));
        assertTrue(Phone.waitFor(() -> "Device name changed.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Phone.texts(central) is the failure message, so a failed check prints what the list
        // showed.
        assertTrue(Phone.texts(central), Screens.shows(central, "Bedroom_1"));
    }
}
