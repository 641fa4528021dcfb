/*
 * Edits the week program of a DeviceStandIn through the calendar screen opened from settings.
 * Pages 0 to 6 are Monday to Sunday and page 7 is the whole week. Each page has one button per
 * half hour, tagged 1 to 48, so tag n toggles slot n−1. A day page's save writes only that day,
 * while the whole-week page's save writes its slots to all seven days. Leaving with unsaved
 * changes asks before saving.
 */
package ba.bsmart.mbs.ftwifi;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFICalendar;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFISettings;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.DeviceStandIn;
import stubs.Phone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtwifiWeekProgramJobTest {

    @Test
    public void programsOneDayTheWholeWeekAndSavesOnBack() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityFTWIFISettings settings = FtwifiSteps.openSettings(FtwifiSteps.openScreen(device));
        Fixtures.press(settings, "Program");
        ActivityFTWIFICalendar calendar = (ActivityFTWIFICalendar) Phone.next();
        ViewPager pager = calendar.findViewById(R.id.pager);

        View monday = page(calendar, pager, 0);
        assertEquals("Monday", ((TextView) monday.findViewById(R.id.txtFTWIFIDayName)).getText().toString());
        // Tag "1" toggles Monday's 00:00 slot; slots the device's program already had, such as
        // slot 12 at 06:00, stay set.
        monday.findViewWithTag("1").performClick();
        monday.findViewById(R.id.btnFTWIFIDaySave).performClick();
        // The page hides its save button once the save has gone through.
        until("monday", () -> device.getProgram()[0][0] && monday.findViewById(R.id.btnFTWIFIDaySave).getVisibility() == View.INVISIBLE);
        // Only Monday changed: Tuesday's 00:00 slot stays off.
        assertTrue(!device.getProgram()[1][0] && device.getProgram()[0][12] && !device.getProgram()[0][47]);

        ((TabLayout) calendar.findViewById(R.id.tabDotsFTWIFI)).getTabAt(7).select();
        View week = page(calendar, pager, 7);
        assertEquals("Whole week", ((TextView) week.findViewById(R.id.txtFTWIFIDayName)).getText().toString());
        // The whole-week page starts without the days' slots, so after these two taps every day
        // holds exactly 00:00 and 00:30.
        week.findViewWithTag("1").performClick();
        week.findViewWithTag("2").performClick();
        week.findViewById(R.id.btnFTWIFIDaySave).performClick();
        boolean[] twoSlots = new boolean[48];
        twoSlots[0] = twoSlots[1] = true;
        until("week", () -> Arrays.stream(device.getProgram()).allMatch(d -> Arrays.equals(d, twoSlots)));

        // Monday's page now shows the week just saved: after the next save, slot 12 is off and
        // slot 1 is on.
        View mondayAgain = page(calendar, pager, 0);
        mondayAgain.findViewWithTag("48").performClick();
        // With slot 47 (23:30) toggled and not saved, back asks whether to save; the positive
        // answer saves Monday and closes the screen.
        calendar.onBackPressed();
        assertTrue(Phone.dialogTexts().contains("Do you want to save your changes?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("monday saved on back", () -> device.getProgram()[0][47] && calendar.isFinishing());
        assertTrue(!device.getProgram()[1][47] && device.getProgram()[0][1] && !device.getProgram()[0][12]);
    }

    /** Swipes the pager to the page and gives its view. */
    private static View page(ActivityFTWIFICalendar calendar, ViewPager pager, int day) throws Exception {
        // This jumps without animation, and Phone.pass(0) then runs queued work so the page's
        // fragment and view exist before they are looked up.
        pager.setCurrentItem(day, false);
        Phone.pass(0);
        return FtwifiSteps.dayPage(calendar, day).getView();
    }
}
