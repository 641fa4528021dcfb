package ba.bsmart.mbs.thermostat;

import android.view.View;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThermostatRowJobTest {

    @Test
    public void plusAndMinusInTheRowChangeTheSetpoint() throws Exception {
        DeviceStandIn device = new DeviceStandIn("Thermostat").setRoomTemperature(21.5);
        ActivityCentral central = Fixtures.loggedIn(device);
        View row = Screens.row(central);
        String shown = Phone.texts(row);
        // The heating label reads ON while the setpoint of 22.0 is above the room's 21.5.
        assertTrue(shown, shown.contains("Grijanje ON") && shown.contains("21.5 °C") && shown.contains("22.0 °C"));

        row.findViewById(R.id.btnThermIncTemp).performClick();
        assertTrue(Phone.waitFor(() -> device.getSetpoint() == 22.5, 5000));
        assertTrue(Phone.texts(central), Screens.shows(central, "22.5 °C"));

        // The row is looked up again so the tap goes to the view the list shows now.
        Screens.row(central).findViewById(R.id.btnThermDecTemp).performClick();
        assertTrue(Phone.waitFor(() -> device.getSetpoint() == 22.0, 5000));
        assertTrue(Phone.texts(central), Screens.shows(central, "22.0 °C"));
        Screens.row(central).findViewById(R.id.btnThermDecTemp).performClick();
        assertTrue(Phone.waitFor(() -> device.getSetpoint() == 21.5, 5000));
        // At 21.5, equal to the room temperature, the label reads OFF.
        assertTrue(Phone.texts(central), Screens.shows(central, "Grijanje OFF"));
        // Stepping keeps the device in mode M.
        assertEquals("M", device.getMode());
    }
}
