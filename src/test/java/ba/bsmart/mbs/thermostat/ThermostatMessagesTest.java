/*
 * Pins down both directions of the thermostat's MQTT formats. ThermostatMQTTParser is fed JSON
 * strings and its getters are checked. ThermostatParameterMessageBuilder and
 * ThermostatProgramMessageBuilder are driven through their setters, and their build() output is
 * compared as text or through a parsed JSONObject. A parameters message is a ten-item array read
 * and written by position. A program message is seven day strings, each of four characters that
 * carry six hours apiece. Each test builds its own parser or builder, so the tests share no state.
 */
package ba.bsmart.mbs.thermostat;

import ba.bsmart.mbs.Devices.Thermostat.Thermostat.Mode;
import ba.bsmart.mbs.Devices.Thermostat.ThermostatParameterMessageBuilder;
import ba.bsmart.mbs.Devices.Thermostat.ThermostatProgramMessageBuilder;
import ba.bsmart.mbs.Parsers.ThermostatMQTTParser;
import ba.bsmart.mbs.Parsers.ThermostatMQTTParser.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The thermostat's MQTT formats: what ThermostatMQTTParser reads, what the two message builders write. */
@RunWith(RobolectricTestRunner.class)
public class ThermostatMessagesTest {

    /**
     * Builds a parameters message with fixed numbers and three varying fields. The numbers are
     * manual 21.5, program 19, comfort 22, eco 17.5 and hysteresis 0.5 at positions 0 to 4,
     * current 20.25 at 7 and battery 80 at 8. The mode letter goes at 5, the heating flag at 6 and
     * the enabled flag at 9, matching how parametersAreReadByPosition maps them.
     */
    private static ThermostatMQTTParser parameters(boolean connected, String mode, String heating, String enabled) throws Exception {
        return new ThermostatMQTTParser("{\"type\":\"parameters\",\"connected\":" + connected + ",\"parameters\":[21.5,19,22,17.5,0.5,\""
                + mode + "\",\"" + heating + "\",20.25,80,\"" + enabled + "\"]}");
    }

    @Test
    public void theWillPayloadIsAnOfflineParametersMessage() throws Exception {
        // An empty object has no type field, yet the parser still reports PARAMETERS and offline.
        ThermostatMQTTParser p = new ThermostatMQTTParser("{}");
        assertEquals(MessageType.PARAMETERS, p.getMessageType());
        assertFalse(p.isOnline());
    }

    @Test
    public void parametersAreReadByPosition() throws Exception {
        ThermostatMQTTParser p = parameters(true, "T", "1", "1");
        assertEquals(MessageType.PARAMETERS, p.getMessageType());
        assertTrue(p.isOnline() && p.isGrijanjeOnOff() && p.isEnabled());
        // The letter T maps to SEMI_AUTO.
        assertEquals(Mode.SEMI_AUTO, p.getMode());
        assertArrayEquals(new float[]{21.5f, 19, 22, 17.5f, 0.5f, 20.25f}, new float[]{p.getManualTemperature(), p.getProgramTemperature(),
                p.getComfortTemperature(), p.getEcoTemperature(), p.getHysteresis(), p.getCurrentTemperature()}, 0);
        assertEquals(80, p.getBattery());
    }

    @Test
    public void modeLettersOffFlagsAndADisconnectedReport() throws Exception {
        assertEquals(Mode.AUTO, parameters(true, "A", "1", "1").getMode());
        assertEquals(Mode.MANUAL, parameters(true, "M", "1", "1").getMode());
        // A letter other than A or T, such as Q, falls back to MANUAL.
        assertEquals(Mode.MANUAL, parameters(true, "Q", "1", "1").getMode());
        ThermostatMQTTParser off = parameters(false, "A", "0", "0");
        assertFalse(off.isOnline() || off.isGrijanjeOnOff() || off.isEnabled());
        // Values are still read when connected is false, so a disconnected report keeps its
        // temperatures.
        assertEquals(21.5f, off.getManualTemperature(), 0);
    }

    @Test
    public void programCharactersHoldSixHoursEachFirstHourInBitFive() throws Exception {
        // Each character holds six hours in its low six bits above 0x40, and the first of those
        // hours is in bit five. '@' (0x40) sets no hours and 0x7f sets all six. In day 2's "`A@@",
        // '`' (0x60, bit five) is hour 0 and 'A' (0x41, bit zero) is hour 11, the last of hours 6
        // to 11.
        ThermostatMQTTParser p = new ThermostatMQTTParser(new JSONObject().put("type", "program").put("program",
                new JSONArray().put("@@@@").put("\u007f\u007f\u007f\u007f").put("`A@@").put("@@@@").put("@@@@").put("@@@@").put("@@@@")).toString());
        assertEquals(MessageType.PROGRAM, p.getMessageType());
        boolean[][] week = p.getProgram();
        for (int h = 0; h < 24; h++) {
            assertFalse(week[0][h]);
            assertTrue(week[1][h]);
            assertEquals(h == 0 || h == 11, week[2][h]);
        }
    }

    @Test
    public void anUnknownTypeHasNoMessageTypeAndShortDataThrows() throws Exception {
        // An unknown type gives a null message type without throwing.
        assertNull(new ThermostatMQTTParser("{\"type\":\"hello\"}").getMessageType());
        // The first string has nine parameters instead of ten, and the second has a
        // three-character first day. fail() raises an AssertionError, which the catch of Exception
        // lets through, so a constructor that does not throw fails the test.
        for (String bad : new String[]{"{\"type\":\"parameters\",\"connected\":true,\"parameters\":[21.5,19,22,17.5,0.5,\"M\",\"1\",20.25,80]}",
                "{\"type\":\"program\",\"program\":[\"@@@\",\"@@@@\",\"@@@@\",\"@@@@\",\"@@@@\",\"@@@@\",\"@@@@\"]}"})
            try {
                new ThermostatMQTTParser(bad);
                fail(bad);
            } catch (Exception expected) {
            }
    }

    @Test
    public void aParameterMessageMarksEveryValueNotSet() throws Exception {
        // An untouched builder writes -100 for each number, X for the mode and enabled letters,
        // and the string "-100" at positions 6, 7 and 8. Its type is setParameters, not the
        // parameters type the parser reads.
        assertEquals("{\"type\":\"setParameters\",\"parameters\":[-100,-100,-100,-100,-100,\"X\",\"-100\",\"-100\",\"-100\",\"X\"]}",
                new ThermostatParameterMessageBuilder().build());
    }

    @Test
    public void aParameterMessageCarriesEachSetValueAtItsPosition() throws Exception {
        ThermostatParameterMessageBuilder b = new ThermostatParameterMessageBuilder();
        b.setManualTemperature(21.5f);
        b.setProgramTemperature(19);
        b.setComfortTemperature(23);
        b.setEcoTemperature(17);
        b.setHysteresis(1);
        b.setMode(Mode.MANUAL);
        b.setHeatingOnOff(true);
        b.setEnabled(true);
        // Positions 7 and 8 have no setter here and stay "-100"; true flags are written as "1".
        assertEquals("{\"type\":\"setParameters\",\"parameters\":[21.5,19,23,17,1,\"M\",\"1\",\"-100\",\"-100\",\"1\"]}", b.build());
    }

    @Test
    public void modeLettersAndOffFlagsInAParameterMessage() throws Exception {
        ThermostatParameterMessageBuilder b = new ThermostatParameterMessageBuilder();
        b.setMode(Mode.AUTO);
        b.setHeatingOnOff(false);
        b.setEnabled(false);
        // AUTO writes A, and false flags write "0".
        assertEquals("[-100,-100,-100,-100,-100,\"A\",\"0\",\"-100\",\"-100\",\"0\"]", new JSONObject(b.build()).getJSONArray("parameters").toString());
        b.setMode(Mode.SEMI_AUTO);
        // SEMI_AUTO writes T at position 5.
        assertEquals("T", new JSONObject(b.build()).getJSONArray("parameters").getString(5));
    }

    @Test
    public void aProgramMessageLeavesDaysNotAddedAsX() throws Exception {
        // A day never passed to addDay is written as X.
        assertEquals("{\"type\":\"program\",\"program\":[\"X\",\"X\",\"X\",\"X\",\"X\",\"X\",\"X\"]}", new ThermostatProgramMessageBuilder().build());
    }

    @Test
    public void aProgramDayIsFourCharactersOver0x40FirstHourInBitFive() throws Exception {
        boolean[] hours = new boolean[24];
        hours[0] = hours[11] = true;
        // With hours 0, 11 and 12 to 17 on, the characters are '`' (0x60, hour 0 in bit five), 'A'
        // (0x41, hour 11 in bit zero), 0x7f (all of 12 to 17) and '@' (none of 18 to 23).
        for (int h = 12; h < 18; h++) hours[h] = true;
        ThermostatProgramMessageBuilder b = new ThermostatProgramMessageBuilder();
        b.addDay(2, hours);
        // Changing the array after addDay does not show in the output, so the day is encoded when
        // it is added, not at build().
        hours[20] = true;
        JSONArray days = new JSONObject(b.build()).getJSONArray("program");
        assertEquals("`A\u007f@", days.getString(2));
        // Day 3 was never added and stays X.
        assertEquals("X", days.getString(3));
    }
}
