package ba.bsmart.mbs;

import android.app.Activity;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityChangeWifi;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeWifiJobTest {

    @Test
    public void movesTheDeviceToTheWifiKeepingItsIdAndItsScreenLive() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityCentral central = Fixtures.loggedIn(device);
        String id = device.getId();
        central.findViewById(R.id.imageButtonNextFTWIFI).performClick();
        // The FTWIFI screen is built from the intent the central screen started, since Robolectric
        // does not launch started activities by itself.
        ActivityController<ActivityFTWIFI> screen = Robolectric.buildActivity(ActivityFTWIFI.class, shadowOf(Phone.app).getNextStartedActivity()).setup();
        shadowOf(screen.get()).clickMenuItem(R.id.changeWifiFTWIFIMenuItem);
        // Paused as the change screen comes on top; resumed near the end to check that its updates
        // come back.
        screen.pause();
        Activity change = Phone.next();
        assertTrue(change instanceof ActivityChangeWifi);

        device.resetToSmartConfig();
        AddDeviceSteps.startSmartConfig(change, "newpass99");
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("Devices found: 1"), 30000));
        Phone.pass(10500);
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("Successfully added 1 device!"), 30000));

        assertEquals(id, device.getId());
        assertTrue(Backend.device(id).active && Backend.deviceByMac(device.getMac()) == Backend.device(id));
        assertEquals(1, BocaStatic.userAccount.getDeviceList().size());
        assertTrue(Phone.waitFor(() -> device.isConnected()
                && ((FTWIFI) BocaStatic.userAccount.getDeviceWithID(id)).isOnline(), 10000));

        // OK on the success dialog closes the change screen.
        AddDeviceSteps.pressOk();
        assertTrue(Phone.waitFor(change::isFinishing, 5000));
        screen.resume();
        TextView current = screen.get().findViewById(R.id.txtFTWIFICurrentTemp);
        assertTrue(current.getText().toString(), Phone.waitFor(() -> current.getText().toString().equals("21.5°"), 10000));
        // A newly published reading has to reach the resumed screen, showing it receives updates
        // again.
        device.setRoomTemperature(24).publish();
        assertTrue(current.getText().toString(), Phone.waitFor(() -> current.getText().toString().equals("24.0°"), 10000));
        assertTrue(Phone.texts(screen.get()).contains("22.0°"));
    }
}
