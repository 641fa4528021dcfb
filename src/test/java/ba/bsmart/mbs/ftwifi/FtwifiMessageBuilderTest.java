/*
 * Tests the JSON from FTWIFIMessageBuilder. Week program days are written as 48-digit strings
 * under day1 to day7, and each flag key has its own value form. Hysteresis is rounded, and a null
 * holiday temperature removes the key. One test reads a built week back through FTWIFIMQTTParser.
 */
package ba.bsmart.mbs.ftwifi;

import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFIMQTTParser;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFIMessageBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FtwifiMessageBuilderTest {

    @Test
    public void oneDayIsFortyEightDigitsUnderItsOneBasedKey() throws Exception {
        boolean[] slots = new boolean[48];
        slots[0] = slots[13] = slots[47] = true;
        FTWIFIMessageBuilder b = new FTWIFIMessageBuilder();
        // Index 2 is written under day3, so the day index is zero-based while the key is
        // one-based.
        b.addDay(2, slots);
        JSONObject sent = new JSONObject(b.build());
        assertEquals(1, sent.length());
        // Slots 0, 13 and 47 are the only 1 digits, and the other 45 are 0.
        assertEquals("100000000000010000000000000000000000000000000001", sent.getString("day3"));
    }

    @Test
    public void wholeWeekReadsBackAsTheSameProgramEveryDay() throws Exception {
        boolean[] slots = new boolean[48];
        // Slots 12 through 43 are set, 32 of the 48, and the same array goes to all seven days.
        for (int i = 12; i < 44; i++) slots[i] = true;
        FTWIFIMessageBuilder b = new FTWIFIMessageBuilder();
        b.addAllDays(slots);
        boolean[][] week = new FTWIFIMQTTParser(b.build()).getProgram();
        for (boolean[] day : week) assertArrayEquals(slots, day);
    }

    @Test
    public void eachFlagHasItsOwnMarker() throws Exception {
        FTWIFIMessageBuilder b = new FTWIFIMessageBuilder();
        b.setEnabled(false);
        b.addBeep(true);
        b.addChildLock(true);
        b.addBacklight(false);
        b.addWindow(true);
        b.addAntifrost(false);
        b.addHolidayEnabled(true);
        b.addMode(FTWIFI.Mode.AUTO);
        JSONObject sent = new JSONObject(b.build());
        // The flags differ in form: enabled and beep are strings, lock, open and freezing are
        // numbers, backlight and holiday are booleans, and AUTO mode is written as P.
        assertEquals("0", sent.get("enabled"));
        assertEquals("1", sent.get("beep"));
        assertEquals(1, sent.get("lock"));
        assertEquals(false, sent.get("backlight"));
        assertEquals(1, sent.get("open"));
        assertEquals(0, sent.get("freezing"));
        assertEquals(true, sent.get("holiday"));
        assertEquals("P", sent.get("mode"));
        // Setting a key again replaces its value in the next build.
        b.addWindow(false);
        b.addAntifrost(true);
        b.addMode(FTWIFI.Mode.MANUAL);
        sent = new JSONObject(b.build());
        assertEquals(0, sent.get("open"));
        assertEquals(1, sent.get("freezing"));
        assertEquals("M", sent.get("mode"));
    }

    @Test
    public void hysteresisIsRoundedToHundredths() throws Exception {
        FTWIFIMessageBuilder b = new FTWIFIMessageBuilder();
        b.addHysteresis(0.456f);
        // 0.456 rounds to 0.46.
        assertEquals(0.46, new JSONObject(b.build()).getDouble("hys"), 1e-9);
    }

    @Test
    public void holidayTemperatureNotKnownIsLeftOut() throws Exception {
        FTWIFIMessageBuilder b = new FTWIFIMessageBuilder();
        b.addHolidayTemperature(15f);
        // The later null removes the 15 given first rather than being ignored.
        b.addHolidayTemperature(null);
        assertFalse(new JSONObject(b.build()).has("holidayTemp"));
    }
}
