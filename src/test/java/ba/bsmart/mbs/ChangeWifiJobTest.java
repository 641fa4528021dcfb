package ba.bsmart.mbs;

import android.app.Activity;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityChangeWifi;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangeWifiJobTest {

    @Test
    public void movesTheDeviceToTheWifiKeepingItsId() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityCentral central = Fixtures.loggedIn(device);
        String id = device.getId();
        central.findViewById(R.id.imageButtonNextFTWIFI).performClick();
        Activity screen = Phone.next();
        shadowOf(screen).clickMenuItem(R.id.changeWifiFTWIFIMenuItem);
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
    }
}
