/*
 * Checks the firmware update on the FTWIFI settings screen. A device on version 215 is offered an
 * update, and after the user confirms the dialog it gets the address of the 216 file and runs it.
 * The screen then shows 2.16 and up to date.
 */
package ba.bsmart.mbs.ftwifi;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFISettings;
import ba.bsmart.mbs.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceStandIn;
import stubs.Phone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.text;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtwifiFirmwareJobTest {

    @Test
    public void offersTheNewerFirmwareAndTheDeviceRunsIt() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityFTWIFISettings settings = FtwifiSteps.openSettings(FtwifiSteps.openScreen(device));
        View update = settings.findViewById(R.id.btnEldomUpdate), upToDate = settings.findViewById(R.id.txtEldomUpToDate);
        // The offer depends on the device's report, so the test waits for it rather than checking
        // at once.
        until("update offered", () -> update.getVisibility() == View.VISIBLE);
        // The device's 215 shows as 2.15 and later its 216 as 2.16, with a space on each side.
        assertEquals(" 2.15 ", text(settings, R.id.textViewEldomVersion));
        assertEquals(View.GONE, upToDate.getVisibility());

        update.performClick();
        assertTrue(Phone.dialogTexts().contains("Proceed"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("updated", () -> device.getVersion() == 216 && upToDate.getVisibility() == View.VISIBLE);
        // The last command the device received carries the update file's address under the update
        // key.
        assertEquals("http://localhost:8080/files/FTWIFI-216.bin", new JSONObject(device.getLastCommand()).getString("update"));
        assertEquals(" 2.16 ", text(settings, R.id.textViewEldomVersion));
        assertEquals(View.GONE, update.getVisibility());
    }
}
