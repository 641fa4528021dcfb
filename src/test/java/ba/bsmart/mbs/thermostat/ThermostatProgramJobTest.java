package ba.bsmart.mbs.thermostat;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostatCalendar;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThermostatProgramJobTest {

    @Test
    public void oneDayThenTheWholeWeekByHourReachTheDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn("Thermostat");
        ActivityThermostat screen = Screens.open(Fixtures.loggedIn(device));
        shadowOf(screen).clickMenuItem(R.id.settingsTermostatMenuItem);
        Activity options = Phone.next();
        Fixtures.press(options, "Program");
        ActivityThermostatCalendar calendar = (ActivityThermostatCalendar) Phone.next();

        View monday = Screens.page(calendar, "Monday");
        assertEquals(0.2f, monday.findViewWithTag("3").getAlpha(), 0);
        assertEquals(1f, monday.findViewWithTag("6").getAlpha(), 0);
        monday.findViewWithTag("3").performClick();
        monday.findViewWithTag("6").performClick();
        View save = monday.findViewById(R.id.btnThermotecDaySave);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // Day 0 of the device's program is Monday, and the two taps swap both hours.
        assertTrue(Phone.waitFor(() -> device.getProgram()[0][3] && !device.getProgram()[0][6], 5000));
        assertTrue(Phone.waitFor(() -> save.getVisibility() == View.INVISIBLE, 5000));
        // Tuesday, day 1, keeps its starting hours.
        assertTrue(!device.getProgram()[1][3] && device.getProgram()[1][6]);

        ((TabLayout) calendar.findViewById(R.id.tabDotsThermotec)).getTabAt(7).select();
        // The pause lets the pager build the week page, since Screens.page only searches pages
        // already built.
        Phone.pass(500);
        View week = Screens.page(calendar, "Whole week");
        // Monday now differs from the other days, so every hour on the week page is dim.
        for (int h = 0; h < 24; h++) assertEquals(0.2f, week.findViewWithTag("" + h).getAlpha(), 0);
        // Hours 8 to 17 are switched on here and sent for all days with one Save.
        for (int h = 8; h < 18; h++) week.findViewWithTag("" + h).performClick();
        week.findViewById(R.id.btnThermotecDaySave).performClick();
        assertTrue(Phone.waitFor(() -> {
            for (boolean[] day : device.getProgram())
                for (int h = 0; h < 24; h++) if (day[h] != (h >= 8 && h < 18)) return false;
            return true;
        }, 5000));
        // The week page then lights hour 8 and dims hour 7.
        assertTrue(Phone.waitFor(() -> week.findViewWithTag("8").getAlpha() == 1f && week.findViewWithTag("7").getAlpha() == 0.2f, 5000));
        // A week save leaves Friday's own Save button hidden.
        assertEquals(View.INVISIBLE, Screens.page(calendar, "Friday").findViewById(R.id.btnThermotecDaySave).getVisibility());
    }

}
