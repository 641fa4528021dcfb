/*
 * Collects thermostat settings into one JSON object, one key per call, and build() serializes it
 * into the command string. The keys match those FTWIFIMQTTParser reads, such as "manuelnaT",
 * "mode" and "day1" to "day7". Calls may come in any order, and a later call that writes the same
 * key replaces the earlier value. JSON errors from put are printed, or dropped silently in
 * addMode, and are not passed to the caller.
 */
package ba.bsmart.mbs.Devices.FTWIFI;

import ba.bsmart.mbs.Devices.FTWIFI.enums.ANTIFROST_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.WindowDetection;

import org.json.JSONException;
import org.json.JSONObject;

public class FTWIFIMessageBuilder {

    /**
     * Shared accumulator for every add call; nothing in this class ever resets it.
     */
    JSONObject object = new JSONObject();

    public void addWantedManualTemp(float temp) {
        try {
            object.put("manuelnaT", temp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEnabled(boolean enabled) {
        try {
            object.put("enabled", enabled ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addEco(float eco) {
        try {
            object.put("eco", eco);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same "hys" key as addHysteresis but without rounding, so whichever of the two is
     * called last wins.
     */
    public void addHys(float hys) {
        try {
            object.put("hys", hys);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addCom(float com) {
        try {
            object.put("com", com);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any mode other than MANUAL, including null, is sent as "P". Errors here are dropped without
     * a trace.
     */
    public void addMode(FTWIFI.Mode mode) {
        try {
            if (mode == FTWIFI.Mode.MANUAL)
                object.put("mode", "M");
            else
                object.put("mode", "P");
        } catch (Exception f) {
        }
    }

    /**
     * day is zero-based, so day 0 writes key "day1". Each slot becomes '1' or '0', so the string
     * length equals program.length, and the parser reads the first 48 characters.
     */
    public void addDay(int day, boolean[] program) {
        String s ="";
        for(int i=0; i<program.length; ++i){
            s+=(program[i]) ? "1" : "0";
        }
        try {
            object.put("day" + (day + 1), s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same slot array to all seven days, day1 to day7.
     */
    public void addAllDays(boolean[] program){
        for(int i=0; i <= 6; ++i){
            addDay(i, program);
        }
    }

    public void addTimeZone(String time) {
        try {
            object.put("time", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addBeep(boolean beep) {
        try {
            object.put("beep", beep ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the integer 1 or 0, unlike setEnabled and addBeep, which write the strings "1" and
     * "0".
     */
    public void addChildLock(boolean lock) {
        try {
            object.put("lock", lock ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addAdaptiveAutomaticProgram(int adaptive) {
        try {
            object.put("adaptive", adaptive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addUpdateLink(String updateLink) {
        try {
            object.put("update", updateLink);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addOverheatTemperature(int overheat) {
        try {
            object.put("overheat", overheat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds the hysteresis to two decimal places.
     */
    public void addHysteresis(float hysteresis) {
        // For example, 0.456 becomes 45.6, rounds to 46 and is sent as 0.46.
        float temp = Math.round(hysteresis * 100);
        double value = temp / 100.0;
        try {
            object.put("hys", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addTemperatureCalibration(float calibration) {
        try {
            object.put("cal", calibration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * true sends the WINDOW_CLOSED value 1 and false sends the DISABLED value 0, the same codes
     * the parser maps back through WindowDetection.getFromInt.
     */
    public void addWindow(boolean enabled) {
        try {
            object.put("open", enabled ? WindowDetection.WINDOW_CLOSED.getValue() : WindowDetection.DISABLED.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends 1 or 0 under "freezing", which the parser reads back as ENABLED or DISABLED.
     */
    public void addAntifrost(boolean enabled) {
        try {
            object.put("freezing", enabled ? ANTIFROST_STATE.ENABLED.getValue() : ANTIFROST_STATE.DISABLED.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addBacklight(boolean backlightEnabled) {
        try {
            object.put("backlight", backlightEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addHolidayEnabled(boolean enabled) {
        try {
            object.put("holiday", enabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent unchanged under "holidayTime"; the parser returns it through getHolidayReturnTime().
     */
    public void addHolidayReturnTime(long unixTimestamp) {
        try {
            object.put("holidayTime", unixTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addHolidayTemperature(Float holidayTemperature) {
        try {
            object.put("holidayTemp", holidayTemperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addAntifrostTemperature(Float antifrostTemperature) {
        try {
            object.put("antifrost", antifrostTemperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes everything added so far without clearing it, so later adds carry into the next
     * build.
     */
    public String build() {
        return object.toString();
    }

}
