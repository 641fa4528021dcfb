package ba.bsmart.mbs;

import ba.bsmart.mbs.Activity.ActivityCentral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DevicesTabJobTest {

    @Test
    public void listsTheDevicesWithTheirLiveStateAndTemperature() throws Exception {
        DeviceStandIn thermostat = new DeviceStandIn("Thermostat").setRoomTemperature(19.5);
        DeviceStandIn ftwifi = new DeviceStandIn("FTWIFI").setRoomTemperature(23);
        ActivityCentral central = Fixtures.loggedIn(thermostat, ftwifi);
        String list = Phone.texts(central);
        // The thermostat's reading ends in °C and the FTWIFI's in ° alone.
        assertTrue(list, list.contains("Thermostat\n") && list.contains("19.5 °C") && list.contains("FTWIFI\n") && list.contains("23.0 °"));
        assertFalse(list.contains("Offline\n"));

        ftwifi.goOffline();
        Fixtures.pullToRefresh(central.findViewById(R.id.swipeLayout));
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("Offline\n") && Phone.texts(central).contains("19.5 °C"), 10000));
    }
}
