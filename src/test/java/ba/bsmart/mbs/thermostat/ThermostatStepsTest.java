/*
 * Checks the half-degree setpoint steps in two places. One is Thermostat.increaseTemperature and
 * decreaseTemperature, as the list row calls them; the other is the + and - buttons of
 * ActivityThermostat. Both publish a parameters message through the recording client that
 * Screens.recordMqtt installs before each test, so each assertion reads sent. MANUAL steps the
 * manual value at position 0, while AUTO and SEMI_AUTO step the program value at position 1. The
 * shown bounds are 10 and 30, and screen taps are gathered into one message sent a second later.
 */
package ba.bsmart.mbs.thermostat;

import android.view.View;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat.Mode;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The setpoint steps and bounds of the list row (Thermostat) and of the thermostat screen, without servers. */
@RunWith(RobolectricTestRunner.class)
public class ThermostatStepsTest {
    /**
     * Published payloads, newest last; step() takes them from the front.
     */
    private List<String> sent;

    @Before
    public void recordMqtt() throws Exception {
        sent = Screens.recordMqtt();
    }

    /**
     * Builds a thermostat with the chosen mode, manual and program temperatures and flags; the
     * remaining arguments are fixed.
     */
    private static Thermostat thermostat(Mode mode, float manual, float program, boolean enabled, boolean online) {
        Thermostat t = new Thermostat("dev1", "0123456789ab", "Hall");
        t.setValues(enabled, online, false, 20, manual, program, 22, 18, 0.5f, mode, 100);
        return t;
    }

    /** The parameters the row's step sends, or null when it sends nothing (and so reports false). */
    private String step(Mode mode, float manual, float program, boolean enabled, boolean up) throws Exception {
        // Always online here, since the offline case is tested on its own below.
        Thermostat t = thermostat(mode, manual, program, enabled, true);
        boolean done = up ? t.increaseTemperature(RuntimeEnvironment.getApplication()) : t.decreaseTemperature(RuntimeEnvironment.getApplication());
        // The step's return value must agree with whether a message was published.
        assertEquals(done, !sent.isEmpty());
        // The message is removed so that a later step in the same test starts from an empty list.
        return done ? new JSONObject(sent.remove(0)).getJSONArray("parameters").toString() : null;
    }

    @Test
    public void manualStepsHalfADegreeBetweenTenAndThirty() throws Exception {
        // 29.5 up goes to 30 at position 0; at 30 the step is refused and nothing is sent.
        assertEquals("[30,-100,-100,-100,-100,\"X\",\"-100\",\"-100\",\"-100\",\"X\"]", step(Mode.MANUAL, 29.5f, 15, true, true));
        assertNull(step(Mode.MANUAL, 30, 15, true, true));
        // 10.5 down goes to 10; at 10 the step is refused.
        assertEquals("[10,-100,-100,-100,-100,\"X\",\"-100\",\"-100\",\"-100\",\"X\"]", step(Mode.MANUAL, 10.5f, 15, true, false));
        assertNull(step(Mode.MANUAL, 10, 15, true, false));
    }

    @Test
    public void autoStepsTheProgramTemperatureAndBecomesSemiAuto() throws Exception {
        // In AUTO a step moves the program temperature from 21 to 21.5 and sends mode T, switching
        // to SEMI_AUTO.
        assertEquals("[-100,21.5,-100,-100,-100,\"T\",\"-100\",\"-100\",\"-100\",\"X\"]", step(Mode.AUTO, 15, 21, true, true));
        // At 10 a downward step in AUTO is refused.
        assertNull(step(Mode.AUTO, 15, 10, true, false));
    }

    @Test
    public void semiAutoStepsTheProgramTemperatureInItsMode() throws Exception {
        // In SEMI_AUTO the mode letter stays X, and 18 down gives 17.5.
        assertEquals("[-100,17.5,-100,-100,-100,\"X\",\"-100\",\"-100\",\"-100\",\"X\"]", step(Mode.SEMI_AUTO, 25, 18, true, false));
        // At 30 an upward step in SEMI_AUTO is refused.
        assertNull(step(Mode.SEMI_AUTO, 15, 30, true, true));
    }

    @Test
    public void aStepOnADisabledThermostatTurnsItOn() throws Exception {
        // The step also writes enabled "1" at position 9, turning the thermostat on along with
        // 22.5.
        assertEquals("[22.5,-100,-100,-100,-100,\"X\",\"-100\",\"-100\",\"-100\",\"1\"]", step(Mode.MANUAL, 22, 15, false, true));
    }

    @Test
    public void anOfflineThermostatSendsNoStep() {
        // Offline, the step returns false and publishes nothing.
        assertFalse(thermostat(Mode.MANUAL, 22, 15, true, false).increaseTemperature(RuntimeEnvironment.getApplication()));
        assertTrue(sent.isEmpty());
    }

    private ActivityThermostat screen(Thermostat t) {
        // Set before building, as the screen needs a device in focus when it starts.
        BocaStatic.deviceInFocus = t;
        return Robolectric.buildActivity(ActivityThermostat.class).setup().get();
    }

    private static View button(ActivityThermostat screen, String description) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * The wanted-temperature view's text, which Phone.texts ends with a newline.
     */
    private String wanted(ActivityThermostat screen) {
        return Phone.texts(screen.findViewById(R.id.txtThermotecWantedTemp));
    }

    @Test
    public void screenTapsStopAtThirtyAndGoOutOnceAfterTheSecond() throws Exception {
        ActivityThermostat screen = screen(thermostat(Mode.MANUAL, 29, 15, true, true));
        // Taps from 29 show 29.5, then 30.0, and then stay at 30.0.
        for (int i = 0; i < 3; i++) button(screen, "+").performClick();
        assertEquals("30.0 °C\n", wanted(screen));
        // At 999 ms nothing has gone out. One more millisecond releases a single message holding
        // 30.0, not one message per tap.
        Phone.pass(999);
        assertTrue(sent.isEmpty());
        Phone.pass(1);
        assertEquals(1, sent.size());
        assertEquals(30.0, new JSONObject(sent.get(0)).getJSONArray("parameters").getDouble(0), 0);
    }

    @Test
    public void screenTapsStopAtTenInSemiAuto() throws Exception {
        // With the program temperature at 10.5 in SEMI_AUTO, the first tap shows 10.0 and the
        // second is held at 10.0.
        ActivityThermostat screen = screen(thermostat(Mode.SEMI_AUTO, 25, 10.5f, true, true));
        button(screen, "-").performClick();
        button(screen, "-").performClick();
        assertEquals("10.0 °C\n", wanted(screen));
        Phone.pass(1000);
        // The program value goes at position 1 and the mode stays X.
        assertEquals("[-100,10,-100,-100,-100,\"X\",\"-100\",\"-100\",\"-100\",\"X\"]", new JSONObject(sent.get(0)).getJSONArray("parameters").toString());
    }

    @Test
    public void screenTapsBackToTheCurrentValueSendNothing() {
        ActivityThermostat screen = screen(thermostat(Mode.MANUAL, 21, 15, true, true));
        button(screen, "+").performClick();
        // Up then down returns to 21.0, so nothing is published after the wait.
        button(screen, "-").performClick();
        Phone.pass(1000);
        assertTrue(sent.isEmpty());
        assertEquals("21.0 °C\n", wanted(screen));
    }

    @Test
    public void screenOfAnOfflineThermostatOnlySaysSo() {
        ActivityThermostat screen = screen(thermostat(Mode.MANUAL, 21, 15, true, false));
        // Offline, a tap raises a toast, and the wanted field shows OFF instead of a number.
        button(screen, "+").performClick();
        Phone.pass(1000);
        assertEquals("The device is not online.", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF\n", wanted(screen));
        assertTrue(sent.isEmpty());
    }
}
