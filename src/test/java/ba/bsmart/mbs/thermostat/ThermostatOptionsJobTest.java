package ba.bsmart.mbs.thermostat;

import android.widget.SeekBar;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostatOptions;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermostatOptionsJobTest {

    @Test
    public void comfortEcoAndHysteresisFromTheSeekBarsReachTheDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn("Thermostat");
        ActivityThermostat screen = Screens.open(Fixtures.loggedIn(device));
        shadowOf(screen).clickMenuItem(R.id.settingsTermostatMenuItem);
        // The started intent is replayed into an ActivityController rather than taken with
        // Phone.next(), so the test keeps a handle it can use to pause the activity at the end.
        ActivityController<ActivityThermostatOptions> controller = Robolectric.buildActivity(ActivityThermostatOptions.class, shadowOf(Phone.app).getNextStartedActivity()).setup();
        ActivityThermostatOptions options = controller.get();
        String shown = Phone.texts(options);
        // The bars open on the device's comfort 22.0, eco 18.0 and hysteresis 0.5.
        assertTrue(shown, shown.contains("22.0 C\n") && shown.contains("18.0 C\n") && shown.contains("0.5 C\n"));

        ((SeekBar) options.findViewById(R.id.seekBarThermotecCom)).setProgress(47);
        ((SeekBar) options.findViewById(R.id.seekBarThermotecEco)).setProgress(33);
        ((SeekBar) options.findViewById(R.id.seekBarThermotecHys)).setProgress(2);
        // Each bar counts half a degree per step: 47 gives 23.5, 33 gives 16.5 and 2 gives 1.0.
        Fixtures.press(options, "Save");
        assertTrue(Phone.waitFor(() -> device.getComfort() == 23.5 && device.getEco() == 16.5 && device.getHysteresis() == 1.0, 5000));

        Thermostat thermostat = (Thermostat) BocaStatic.deviceInFocus;
        // The app's copy in deviceInFocus is awaited separately from the device.
        assertTrue(Phone.waitFor(() -> thermostat.getComfortTemperature() == 23.5f, 5000));
        assertEquals(16.5f, thermostat.getEcoTemperature(), 0);
        assertEquals(1.0f, thermostat.getHysteresis(), 0);
        Fixtures.press(options, "Back");
        assertTrue(options.isFinishing());

        // With the options screen paused, a later room report from the device must update the
        // model without showing a toast. The toast count is cleared first so that only toasts from
        // this point on are counted.
        controller.pause();
        ShadowToast.reset();
        device.setRoomTemperature(17.5).publish();
        assertTrue(Phone.waitFor(() -> thermostat.getCurrentTemperature() == 17.5f, 5000));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
