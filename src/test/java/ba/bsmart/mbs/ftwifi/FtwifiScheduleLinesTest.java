/*
 * Checks the "next change" and "after return" lines that the FTWIFI screens derive from a week
 * program of 7 rows by 48 half-hour slots. Row 0 is Monday, and slot n starts at n×30 minutes.
 * Each test pins the phone's time of day by swapping the JVM's default time zone and builds a
 * program where true means comfort (shown as 22.0°) and false means eco (18.0°). It feeds that
 * program and a report to a fresh FTWIFI device and opens the screen on it. Because the zone
 * change affects the whole process, restoreZone puts the zone back after every test.
 */
package ba.bsmart.mbs.ftwifi;

import android.app.Activity;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFtwifiHoliday;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FtwifiScheduleLinesTest {
    /**
     * This is read when JUnit creates the test instance, before the test body has changed the
     * default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the phone's clock at this time of day (by its time zone); gives today's program row, Monday 0. */
    private static int clockAt(int hour, int minute) {
        // The offset is the distance from the current UTC time of day to the wanted time of day,
        // wrapped into one day: for 10:05 at 03:00 UTC it is 7 h 5 min.
        long day = 86400000L, offset = Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis(), day);
        // An offset over half a day becomes negative so the zone stays within ±12 hours; 20 h
        // turns into −4 h, which gives the same local time of day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "phone"));
        // The day is read after the zone is set, so it is the day at the new local time;
        // Calendar's Monday (2) maps to row 0 and Sunday (1) to row 6.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static boolean[][] week(boolean comfort) {
        boolean[][] week = new boolean[7][48];
        for (boolean[] day : week) Arrays.fill(day, comfort);
        return week;
    }

    private static String dayName(int row) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.dani)[row];
    }

    /** Opens the screen for a device that sent this program (null: none yet) and this report. */
    private static <T extends Activity> T open(Class<T> screen, boolean[][] program, Object... report) throws Exception {
        FTWIFI device = FtwifiFeed.device(DeviceTypes.FTWIFI);
        if (program != null) FtwifiFeed.send(device, FtwifiFeed.program(program));
        FtwifiFeed.send(device, FtwifiFeed.report(report));
        BocaStatic.deviceInFocus = device;
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static String nextChange(boolean[][] program) throws Exception {
        return text(open(ActivityFTWIFI.class, program, "mode", "P"), R.id.txtFtwifiProgramNextChange);
    }

    @Test
    public void changeLaterTodayHasNoDay() throws Exception {
        int today = clockAt(10, 5);
        boolean[][] program = week(true);
        // Slot 35 (17:30–18:00) is the only eco half hour, so after 10:05 the first change is to
        // 18.0° later the same day, and the line names no day.
        program[today][35] = false;
        assertEquals("Next change: 18.0° at 17:30 ", nextChange(program));
    }

    @Test
    public void changeOnALaterDayNamesTheDay() throws Exception {
        int today = clockAt(10, 5);
        boolean[][] program = week(false);
        // Slot 12 is 06:00, and every other slot is eco, so the next change is to comfort on the
        // day after tomorrow.
        program[(today + 2) % 7][12] = true;
        assertEquals("Next change: 22.0° at 06:00 on " + dayName((today + 2) % 7), nextChange(program));
    }

    @Test
    public void changeEarlierTodayIsAWeekAhead() throws Exception {
        int today = clockAt(10, 5);
        boolean[][] program = week(false);
        // Today's only comfort slot, 05:00, lies before 10:05, so the next switch to 22.0° is a
        // week away and the line carries today's own name.
        program[today][10] = true;
        assertEquals("Next change: 22.0° at 05:00 on " + dayName(today), nextChange(program));
    }

    @Test
    public void noLineWithoutAChangeOrWithoutAProgram() throws Exception {
        // An all-comfort week has no switch, and a missing program leaves nothing to search, so
        // both cases give an empty line.
        assertEquals("", nextChange(week(true)));
        assertEquals("", nextChange(null));
    }

    /** A Sunday 14:45 (seconds), and a program that is comfort only in Sunday's 14:30-15:00. */
    private static final boolean[][] SUNDAY_1430 = week(false);
    static {
        // Row 6 is Sunday and slot 29 starts at 14:30, so a return at 14:45 falls inside this one
        // comfort half hour.
        SUNDAY_1430[6][29] = true;
    }

    private static Calendar sundayAt1445() {
        // The date steps forward one day at a time until a Sunday, which is today if today already
        // is one; seconds and milliseconds stay those of now.
        Calendar back = Calendar.getInstance();
        while (back.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) back.add(Calendar.DAY_OF_MONTH, 1);
        back.set(Calendar.HOUR_OF_DAY, 14);
        back.set(Calendar.MINUTE, 45);
        return back;
    }

    @Test
    public void holidayReturnInProgramTakesThatHalfHoursTemperature() throws Exception {
        Calendar back = sundayAt1445();
        // holidayTime is sent in seconds, so the calendar's milliseconds are divided by 1000.
        ActivityFTWIFI screen = open(ActivityFTWIFI.class, SUNDAY_1430, "mode", "P", "holiday", true, "holidayTime", back.getTimeInMillis() / 1000);
        String until = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.US).format(back.getTime());
        assertEquals("Holiday mode until " + until, text(screen, R.id.textViewProgramTurnedOn));
        assertEquals("After return: 22.0° (Program)", text(screen, R.id.txtFtwifiProgramNextChange));
    }

    @Test
    public void holidayReturnInManualTakesTheSetpoint() throws Exception {
        // Without mode "P" the device stays in manual mode, so the return line shows the manuelnaT
        // setpoint and ignores the program.
        ActivityFTWIFI screen = open(ActivityFTWIFI.class, SUNDAY_1430, "manuelnaT", 23.5, "holiday", true, "holidayTime", 1790000000L);
        assertEquals("After return: 23.5° (manual)", text(screen, R.id.txtFtwifiProgramNextChange));
    }

    @Test
    public void holidayReturnWithoutAProgramIsBlank() throws Exception {
        // In program mode with no program received there is no half hour to look up, so the line
        // stays blank.
        ActivityFTWIFI screen = open(ActivityFTWIFI.class, null, "mode", "P", "holiday", true, "holidayTime", 1790000000L);
        assertEquals("", text(screen, R.id.txtFtwifiProgramNextChange));
    }

    @Test
    public void holidayScreenTakesTheSameHalfHour() throws Exception {
        long back = sundayAt1445().getTimeInMillis() / 1000;
        ActivityFtwifiHoliday screen = open(ActivityFtwifiHoliday.class, SUNDAY_1430, "mode", "P", "holiday", true, "holidayTime", back);
        // The holiday screen finds the same Sunday 14:30 comfort slot and shows the same text in
        // its own view.
        assertEquals("After return: 22.0° (Program)", text(screen, R.id.txtAfterReturn));
    }
}
