package ba.bsmart.mbs.thermostat;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThermostatScreenJobTest {

    @Test
    public void powerSetpointModesAndRefreshReachTheDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn("Thermostat").setRoomTemperature(21.5);
        ActivityThermostat screen = Screens.open(Fixtures.loggedIn(device));
        assertTrue(Phone.texts(screen), Screens.shows(screen, "22.0 °C") && Screens.shows(screen, "21.5 °C"));

        Fixtures.press(screen, "Power");
        // Power turns the device off, and the screen shows OFF instead of a setpoint; the second
        // press turns it back on.
        assertTrue(Phone.waitFor(() -> !device.isEnabled(), 5000));
        assertTrue(Phone.texts(screen), Screens.shows(screen, "OFF"));
        Fixtures.press(screen, "Power");
        assertTrue(Phone.waitFor(device::isEnabled, 5000));
        assertTrue(Phone.texts(screen), Screens.shows(screen, "22.0 °C"));

        Thermostat thermostat = (Thermostat) BocaStatic.deviceInFocus;
        View plus = byDescription(screen, "+");
        plus.performClick();
        plus.performClick();
        assertTrue(Phone.texts(screen), Phone.texts(screen).contains("23.0 °C"));
        // Two taps show 23.0 at once, but nothing reaches the device within 300 ms.
        assertFalse(Phone.waitFor(() -> device.getSetpoint() != 22.0, 300));
        // A room report that arrives while taps are pending updates the current temperature and
        // keeps the pending 23.0.
        device.setRoomTemperature(20.5).publish();
        assertTrue(Phone.waitFor(() -> thermostat.getCurrentTemperature() == 20.5f, 5000));
        Phone.pass(1000);
        assertTrue(Phone.waitFor(() -> device.getSetpoint() == 23.0 && thermostat.getWantedTemperature() == 23f, 5000));
        // Fourteen more half-degree taps from 23.0 reach 30.0.
        for (int i = 0; i < 14; i++) plus.performClick();
        Phone.pass(1000);
        assertTrue(Phone.waitFor(() -> thermostat.getWantedTemperature() == 30f, 5000));
        byDescription(screen, "-").performClick();
        assertTrue(Phone.texts(screen), Phone.texts(screen).contains("29.5 °C"));
        Phone.pass(1000);
        // One - tap from 30.0 goes out as 29.5.
        assertTrue(Phone.waitFor(() -> device.getSetpoint() == 29.5 && thermostat.getWantedTemperature() == 29.5f, 5000));

        // The room value changes without being published, so only the refresh can bring 18.5 onto
        // the screen.
        device.setRoomTemperature(18.5);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeLayoutTherm);
        Fixtures.pullToRefresh(swipe);
        assertTrue(Phone.texts(screen), Screens.shows(screen, "18.5 °C"));
        // The refresh stops its spinner and leaves the device's setpoint as it was.
        assertFalse(swipe.isRefreshing());
        assertEquals(29.5, device.getSetpoint(), 0);

        ImageButton manual = screen.findViewById(R.id.btnThermotecModeManual), program = screen.findViewById(R.id.btnThermotecModeProgram);
        manual.performClick();
        // btnThermotecModeManual puts the device in A and dims itself. btnThermotecModeProgram
        // then puts it in M, which lights the first button and dims itself.
        assertTrue(Phone.waitFor(() -> device.getMode().equals("A") && manual.getAlpha() == 0.2f, 5000));
        // The program button's look in A is captured before the next tap changes it, then checked
        // as view alpha 1.0 and image alpha 255.
        String programInAuto = program.getAlpha() + " " + program.getImageAlpha();
        program.performClick();
        assertTrue(Phone.waitFor(() -> device.getMode().equals("M") && manual.getAlpha() == 1f && program.getAlpha() == 0.2f, 5000));
        assertEquals("program button lit in AUTO (view alpha, image alpha)", "1.0 255", programInAuto);

        BocaStatic.deviceInFocus = null;
        // Reopened with no device of its kind in focus, the screen closes; a closing screen is not shown.
        ActivityController<ActivityThermostat> reopened = Robolectric.buildActivity(ActivityThermostat.class, new Intent()).create().start().resume();
        assertTrue(reopened.get().isFinishing());
        reopened.pause();
    }

    /**
     * Returns the first view in the window whose content description matches; with no match,
     * get(0) throws IndexOutOfBoundsException.
     */
    private static View byDescription(ActivityThermostat screen, String description) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }
}
