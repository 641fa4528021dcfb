/*
 * Checks the plus and minus steps of the FTWIFI screen without a login. Each test feeds one report
 * to a fresh device of the given type, puts that device in focus and opens the screen. The shown
 * setpoint moves in half degrees and is clamped to the range for the device type. It stays put in
 * program mode, and changes are refused with a toast while the device is offline.
 */
package ba.bsmart.mbs.ftwifi;

import android.widget.SeekBar;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FtwifiTemperatureStepsTest {

    private static ActivityFTWIFI screen(DeviceTypes type, Object... report) throws Exception {
        FTWIFI device = FtwifiFeed.device(type);
        FtwifiFeed.send(device, FtwifiFeed.report(report));
        BocaStatic.deviceInFocus = device;
        return Robolectric.buildActivity(ActivityFTWIFI.class).setup().get();
    }

    @Test
    public void plusStepsHalfADegreeFromThePendingValueAndMovesTheBar() throws Exception {
        ActivityFTWIFI screen = screen(DeviceTypes.FTWIFI);
        // The second press starts from the first press's pending 22.5°, not from the device's
        // 22.0°.
        screen.onIncreaseClick(null);
        screen.onIncreaseClick(null);
        assertEquals("23.0°", text(screen, R.id.txtFTWIFIWantedTemp));
        SeekBar bar = screen.findViewById(R.id.seekBarFTWIFI);
        // The bar spans 7° to 35° in half degrees, which is 56 steps, and 23.0° sits at (23 − 7) /
        // 0.5 = 32.
        assertEquals(56, bar.getMax());
        assertEquals(32, bar.getProgress());
    }

    @Test
    public void plusStopsAtTheMaximum() throws Exception {
        ActivityFTWIFI screen = screen(DeviceTypes.FTWIFI, "manuelnaT", 34.8);
        screen.onIncreaseClick(null);
        // 34.8 + 0.5 = 35.3 is over the top, so the value stops at 35.0.
        assertEquals("35.0°", text(screen, R.id.txtFTWIFIWantedTemp));
    }

    @Test
    public void minusStopsAtSevenForAnFtwifi() throws Exception {
        ActivityFTWIFI screen = screen(DeviceTypes.FTWIFI, "manuelnaT", 7.2);
        screen.onDecreaseClick(null);
        // 7.2 − 0.5 = 6.7 is below the FTWIFI's floor, so the value stays at 7.0.
        assertEquals("7.0°", text(screen, R.id.txtFTWIFIWantedTemp));
    }

    @Test
    public void minusGoesBelowSevenForAnFtwifi32() throws Exception {
        ActivityFTWIFI screen = screen(DeviceTypes.FTWIFI32, "manuelnaT", 7);
        screen.onDecreaseClick(null);
        // An FTWIFI32 allows values below 7.0°.
        assertEquals("6.5°", text(screen, R.id.txtFTWIFIWantedTemp));
    }

    @Test
    public void programModeKeepsTheSetpoint() throws Exception {
        ActivityFTWIFI screen = screen(DeviceTypes.FTWIFI, "mode", "P", "programT", 18);
        screen.onIncreaseClick(null);
        // In program mode the program's 18.0° stays shown and plus changes nothing.
        assertEquals("18.0°", text(screen, R.id.txtFTWIFIWantedTemp));
    }

    @Test
    public void offlineDeviceOnlyTellsTheUser() throws Exception {
        ActivityFTWIFI screen = screen(DeviceTypes.FTWIFI);
        // An empty report leaves the device offline, so plus only shows the toast.
        FtwifiFeed.send((FTWIFI) BocaStatic.deviceInFocus, "{}");
        screen.onIncreaseClick(null);
        assertEquals("The device is not online.", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", text(screen, R.id.txtFTWIFIWantedTemp));
    }
}
