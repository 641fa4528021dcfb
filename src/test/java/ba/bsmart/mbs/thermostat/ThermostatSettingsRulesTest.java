/*
 * Runs the options and calendar screens against a Thermostat built in setUp, with no servers.
 * Screens.recordMqtt captures each published payload in sent in place of a broker. Options tests
 * read sent. Calendar tests feed program reports straight into handleMqttMessage and check the
 * hour views, whose alpha is 1 for on and 0.2 for off.
 */
package ba.bsmart.mbs.thermostat;

import android.view.View;
import android.widget.SeekBar;
import android.support.v4.view.ViewPager;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostatCalendar;
import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostatOptions;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the settings and program screens send and show, without servers. */
@RunWith(RobolectricTestRunner.class)
public class ThermostatSettingsRulesTest {
    /**
     * Payloads published since setUp, in order.
     */
    private List<String> sent;
    private Thermostat thermostat;

    @Before
    public void setUp() throws Exception {
        sent = Screens.recordMqtt();
        thermostat = new Thermostat("dev1", "0123456789ab", "Hall");
        // Online, enabled and in MANUAL; placing it in deviceInFocus gives each screen built below
        // a device to show.
        thermostat.setValues(true, true, false, 20, 22, 22, 22, 18, 0.5f, Thermostat.Mode.MANUAL, 100);
        BocaStatic.deviceInFocus = thermostat;
    }

    @Test
    public void optionsSendOnlyChangedValuesAndReportASilentDevice() throws Exception {
        ActivityThermostatOptions options = Robolectric.buildActivity(ActivityThermostatOptions.class).setup().get();
        Fixtures.press(options, "Save");
        // Saving with nothing changed publishes nothing.
        assertTrue(sent.isEmpty());
        ((SeekBar) options.findViewById(R.id.seekBarThermotecEco)).setProgress(33);
        Fixtures.press(options, "Save");
        // Progress 33 at half a degree per step is 16.5. It is written at the eco position 3,
        // while every untouched value keeps its unset marker.
        assertEquals("[-100,-100,-100,16.5,-100,\"X\",\"-100\",\"-100\",\"-100\",\"X\"]", new JSONObject(sent.get(0)).getJSONArray("parameters").toString());
        // The recording client never answers, so after 20 seconds the screen reports that the
        // device did not confirm.
        Phone.pass(20000);
        assertTrue(Phone.dialogTexts(), Phone.dialogTexts().contains("The device did not confirm the new settings."));
    }

    private static ActivityThermostatCalendar calendar() {
        return Robolectric.buildActivity(ActivityThermostatCalendar.class).setup().get();
    }


    /**
     * Joins the day strings into a program message and hands it to the thermostat as if the device
     * had published it; callers pass seven days.
     */
    private void deviceReports(String... days) {
        thermostat.handleMqttMessage(new MqttMessage(("{\"type\":\"program\",\"program\":[\"" + String.join("\",\"", days) + "\"]}").getBytes()));
    }

    @Test
    public void aDeviceUpdateSparesADayWithUnsavedEdits() {
        ActivityThermostatCalendar calendar = calendar();
        View monday = Screens.page(calendar, "Monday"), tuesday = Screens.page(calendar, "Tuesday");
        monday.findViewWithTag("3").performClick();
        // The report has Monday all off and Tuesday all on.
        deviceReports("@@@@", "\u007f\u007f\u007f\u007f", "@@@@", "@@@@", "@@@@", "@@@@", "@@@@");
        // Monday keeps the unsaved tap and its Save button, while Tuesday takes the reported
        // hours.
        assertEquals(1f, monday.findViewWithTag("3").getAlpha(), 0);
        assertEquals(View.VISIBLE, monday.findViewById(R.id.btnThermotecDaySave).getVisibility());
        assertEquals(1f, tuesday.findViewWithTag("3").getAlpha(), 0);
    }

    @Test
    public void theWeekPageShowsHoursOnlyWhileAllDaysAgree() {
        deviceReports("A@@@", "A@@@", "A@@@", "A@@@", "A@@@", "A@@@", "A@@@");
        ActivityThermostatCalendar calendar = calendar();
        ViewPager pager = calendar.findViewById(R.id.pager);
        // Pages 1 to 7 are visited in turn so the pager builds the week page before Screens.page
        // looks for it.
        for (int i = 1; i < 8; i++) {
            pager.setCurrentItem(i);
            Phone.pass(500);
        }
        View week = Screens.page(calendar, "Whole week");
        // Every day is "A@@@". 'A' (0x41) sets bit zero of the first six hours, so all days agree
        // on hour 5 on and hour 4 off.
        assertEquals(1f, week.findViewWithTag("5").getAlpha(), 0);
        assertEquals(0.2f, week.findViewWithTag("4").getAlpha(), 0);
        deviceReports("A@@@", "A@@@", "A@@@", "A@@@", "A@@@", "A@@@", "@@@@");
        // The last day now reports no hours, so the days disagree and hour 5 dims.
        assertEquals(0.2f, week.findViewWithTag("5").getAlpha(), 0);
    }
}
