/*
 * Tests FTWIFIMQTTParser on device JSON. An empty object is a parameters report that is offline. A
 * full report from FtwifiFeed.report is read field by field, and keys that older firmware lacks
 * come back null or NOT_SUPPORTED. A report missing version is refused, and day1 to day7 strings
 * form a PROGRAM message of seven 48-slot days.
 */
package ba.bsmart.mbs.ftwifi;

import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFIMQTTParser;
import ba.bsmart.mbs.Devices.FTWIFI.enums.ANTIFROST_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.OVERHEAT_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.WindowDetection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static ba.bsmart.mbs.ftwifi.FtwifiFeed.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtwifiParserTest {

    @Test
    public void emptyObjectIsAnOfflineReport() throws Exception {
        // An empty object is the offline case, not a refused report, unlike the report missing
        // version below.
        FTWIFIMQTTParser p = new FTWIFIMQTTParser("{}");
        assertEquals(FTWIFIMQTTParser.MessageType.PARAMETERS, p.getMessageType());
        assertFalse(p.isOnline());
    }

    @Test
    public void readsEveryFieldOfAReport() throws Exception {
        // Each key of the base report is changed, so every getter is checked against a value that
        // differs from the base report.
        FTWIFIMQTTParser p = new FTWIFIMQTTParser(report("enabled", "0", "mode", "P", "trenutnaT", 20.5, "manuelnaT", 23, "programT", 18,
                "sensorRoom", "0", "com", 22.5, "eco", 17, "grijanje", "0", "wifi", 2, "adaptive", 30, "version", 216, "lock", "1",
                "cal", -1.5, "hys", 0.3, "freezing", 2, "overheat", 80, "sensorOverheat", 0, "backlight", false, "battery", 35,
                "open", 2, "holiday", true, "holidayTemp", 12.5, "holidayTime", 1790000000L, "antifrost", 6.5));
        assertTrue(p.isOnline());
        assertEquals(FTWIFIMQTTParser.MessageType.PARAMETERS, p.getMessageType());
        assertFalse(p.isEnabled());
        // Mode P reads as AUTO.
        assertEquals(FTWIFI.Mode.AUTO, p.getMode());
        assertEquals(20.5f, p.getCurrentTemperature(), 0);
        assertEquals(23f, p.getManualTemperature(), 0);
        assertEquals(18f, p.getProgramTemperature(), 0);
        assertFalse(p.isSensorRoom());
        assertEquals(22.5f, p.getComfortTemperature(), 0);
        assertEquals(17f, p.getEcoTemperature(), 0);
        assertFalse(p.isGrijanjeOnOff());
        assertEquals(2, p.getWifiSignalStrenght());
        assertEquals(30, p.getAdaptiveAutomaticProgram());
        assertEquals(216, p.getSoftwareVersion());
        assertTrue(p.isChildLock());
        assertEquals(-1.5f, p.getTemperatureCalibraion(), 0);
        assertEquals(0.3f, p.getHysteresis(), 0);
        // freezing 2 reads as antifrost ACTIVATED while isFreezingProtection is false;
        // sensorOverheat 0 gives OVERHEAT_STATE.ERROR, and open 2 gives WINDOW_OPEN.
        assertEquals(ANTIFROST_STATE.ACTIVATED, p.getAntifrostState());
        assertFalse(p.isFreezingProtection());
        assertEquals(80, p.getOverheatTemperature());
        assertEquals(OVERHEAT_STATE.ERROR, p.getOverheatState());
        assertFalse(p.getBacklight());
        assertEquals(35, (int) p.getBatteryPercentage());
        assertEquals(WindowDetection.WINDOW_OPEN, p.getWindowDetection());
        assertTrue(p.getHolidayEnabled());
        assertEquals(12.5f, p.getHolidayTemperature(), 0);
        assertEquals(1790000000L, (long) p.getHolidayReturnTime());
        assertEquals(6.5f, p.getAntifrostTemperature(), 0);
    }

    @Test
    public void keysAnOlderDeviceLacksReadAsNotSet() throws Exception {
        // Null values make report drop those keys, as an older device would send them.
        FTWIFIMQTTParser p = new FTWIFIMQTTParser(report("cal", null, "hys", null, "freezing", null, "overheat", null,
                "sensorOverheat", null, "backlight", null, "battery", null, "open", null, "holidayTemp", null, "antifrost", null));
        assertTrue(p.isOnline());
        assertNull(p.getTemperatureCalibraion());
        assertNull(p.getHysteresis());
        assertEquals(ANTIFROST_STATE.NOT_SUPPORTED, p.getAntifrostState());
        assertFalse(p.isFreezingProtection());
        // A missing overheat reads as 0, not null, unlike the other dropped numbers.
        assertEquals(0, p.getOverheatTemperature());
        assertEquals(OVERHEAT_STATE.NOT_SUPPORTED, p.getOverheatState());
        assertNull(p.getBacklight());
        assertNull(p.getBatteryPercentage());
        assertEquals(WindowDetection.NOT_SUPPORTED, p.getWindowDetection());
        assertNull(p.getHolidayEnabled());
        assertNull(p.getHolidayTemperature());
        assertNull(p.getHolidayReturnTime());
        assertNull(p.getAntifrostTemperature());
    }

    @Test
    public void holidayWithoutItsTimeReturnsAtZero() throws Exception {
        FTWIFIMQTTParser p = new FTWIFIMQTTParser(report("holiday", true, "holidayTime", null));
        assertTrue(p.getHolidayEnabled());
        // 16 is the base report's holidayTemp, left unchanged here.
        assertEquals(16f, p.getHolidayTemperature(), 0);
        // Holiday on with holidayTime removed gives a return time of 0 rather than null.
        assertEquals(0L, (long) p.getHolidayReturnTime());
    }

    @Test
    public void oldFirmwareValues() throws Exception {
        // Older firmware sends freezing as a boolean and mode as A: true turns freezing protection
        // on with antifrost NOT_SUPPORTED, and A reads as MANUAL.
        FTWIFIMQTTParser p = new FTWIFIMQTTParser(report("freezing", true, "mode", "A"));
        assertTrue(p.isFreezingProtection());
        assertEquals(ANTIFROST_STATE.NOT_SUPPORTED, p.getAntifrostState());
        assertEquals(FTWIFI.Mode.MANUAL, p.getMode());
    }

    @Test(expected = Exception.class)
    public void reportMissingARequiredKeyIsRefused() throws Exception {
        // Dropping version must make the constructor throw.
        new FTWIFIMQTTParser(report("version", null));
    }

    @Test
    public void programHasFortyEightHalfHoursADayMondayFirst() throws Exception {
        // This is 46 '0' characters, so with one digit on each side every day string is 48 long;
        // day7 puts its two digits first.
        String eco = new String(new char[46]).replace('\0', '0');
        FTWIFIMQTTParser p = new FTWIFIMQTTParser("{\"day1\":\"1" + eco + "0\",\"day2\":\"0" + eco + "1\",\"day3\":\"2" + eco + "X\","
                + "\"day4\":\"0" + eco + "0\",\"day5\":\"0" + eco + "0\",\"day6\":\"0" + eco + "0\",\"day7\":\"01" + eco + "\"}");
        assertEquals(FTWIFIMQTTParser.MessageType.PROGRAM, p.getMessageType());
        boolean[][] week = p.getProgram();
        // day1 starts with 1, day2 ends with 1 and day7 has 1 at slot 1, so days follow the order
        // of day1 onward and slots start at the string's start.
        assertTrue(week[0][0] && !week[0][47] && week[1][47] && !week[1][0] && week[6][1] && !week[6][0]);
        // The digits 2 and X both read as false.
        assertFalse(week[2][0] || week[2][47]);
    }
}
