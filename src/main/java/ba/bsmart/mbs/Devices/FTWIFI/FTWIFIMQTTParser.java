/*
 * Turns one raw JSON string from the thermostat into typed fields, all inside the constructor; the
 * getters only read what it stored. Which keys are present decides the message kind. An "enabled"
 * key gives a full status reading, a "day1" key gives a seven-day schedule of half-hour slots, and
 * anything else is taken as an offline status. Fields the chosen branch does not touch keep their
 * Java defaults, so callers should check getMessageType() and isOnline() before trusting the rest.
 * Optional keys leave their boxed fields null.
 */
package ba.bsmart.mbs.Devices.FTWIFI;

import ba.bsmart.mbs.Devices.FTWIFI.enums.ANTIFROST_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.OVERHEAT_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.WindowDetection;

import org.json.JSONObject;

public class FTWIFIMQTTParser {
    /**
     * PARAMETERS covers both an online status and the offline case; PROGRAM covers only the weekly
     * schedule.
     */
    public enum MessageType {
        PARAMETERS,
        PROGRAM
    }
    private MessageType messageType;
    private boolean enabled;
    private boolean sensorRoom;
    private float currentTemperature;
    private float manualTemperature;
    private float programTemperature;
    private float comfortTemperature;
    private float ecoTemperature;
    private boolean grijanjeOnOff;
    private int wifiSignalStrenght;
    private int adaptiveAutomaticProgram;
    private int softwareVersion;
    private boolean childLock;
    /**
     * This boxed field and the ones below stay null when their key is absent, so null means the
     * device did not report the value.
     */
    private Float temperatureCalibraion;
    private Float hysteresis;
    private boolean oldFreezing;
    private ANTIFROST_STATE antifrostState;
    private int overheatTemperature;
    private OVERHEAT_STATE overheatState;
    private Boolean backlight;
    private Integer batteryPercentage;
    private WindowDetection windowDetection;
    private Boolean holidayEnabled = null;
    private Float holidayTemperature = null;
    private Long holidayReturnTime = null;
    private Float antifrostTemperature;
    private boolean isOnline;
    private FTWIFI.Mode mode;
    /**
     * Seven days by 48 half-hour slots. It is filled only for PROGRAM messages and stays all false
     * otherwise.
     */
    private boolean program[][]= new boolean[7][48];


    /**
     * Required keys are read with get* calls, which throw JSONException when a key is missing or
     * has the wrong type. A partial status message therefore fails the whole constructor instead
     * of yielding half-set fields, and invalid JSON also throws.
     */
    public FTWIFIMQTTParser(String rawData) throws Exception {

        JSONObject jsonObject = new JSONObject(rawData);
        // "enabled" is tested first, so a message that carries both "enabled" and "day1" is read
        // as PARAMETERS and its schedule is ignored.
        if (jsonObject.has("enabled")) {
            messageType = MessageType.PARAMETERS;
            isOnline = true;
            enabled = jsonObject.getString("enabled").equals("1");
            String s = jsonObject.getString("mode");
            switch (s) {
                case "M":
                    mode = FTWIFI.Mode.MANUAL;
                    break;
                case "P":
                    mode = FTWIFI.Mode.AUTO;
                    break;
                // Any code other than "M" or "P" falls back to MANUAL.
                default:
                    mode = FTWIFI.Mode.MANUAL;
            }
            currentTemperature = (float) jsonObject.getDouble("trenutnaT");
            manualTemperature = (float) jsonObject.getDouble("manuelnaT");
            programTemperature = (float) jsonObject.getDouble("programT");
            sensorRoom = jsonObject.getString("sensorRoom").equals("1");
            comfortTemperature = (float) jsonObject.getDouble("com");
            ecoTemperature = (float) jsonObject.getDouble("eco");
            grijanjeOnOff = jsonObject.getString("grijanje").equals("1");
            wifiSignalStrenght = jsonObject.getInt("wifi");
            adaptiveAutomaticProgram = jsonObject.getInt("adaptive");
            softwareVersion = jsonObject.getInt("version");
            childLock = jsonObject.getString("lock").equals("1");
            temperatureCalibraion = null;
            if (jsonObject.has("cal")) {
                temperatureCalibraion = (float) jsonObject.getDouble("cal");
            }
            hysteresis = null;
            if (jsonObject.has("hys")) {
                hysteresis = (float) jsonObject.getDouble("hys");
            }
            // The "freezing" key is read twice: as a boolean for the older flag, and as an int for
            // antifrostState. When the key is absent, the int read gives -1 and so NOT_SUPPORTED.
            oldFreezing = jsonObject.optBoolean("freezing", false);
            antifrostState = ANTIFROST_STATE.getFromInt(jsonObject.optInt("freezing", -1));
            // An absent "overheat" reads as 0, and an absent "sensorOverheat" reads as -1, which
            // maps to NOT_SUPPORTED.
            overheatTemperature = jsonObject.optInt("overheat", 0);
            overheatState = OVERHEAT_STATE.getFromInt(jsonObject.optInt("sensorOverheat", -1));
            backlight = null;
            if (jsonObject.has("backlight")) {
                backlight = jsonObject.optBoolean("backlight");
            }
            batteryPercentage = null;
            if (jsonObject.has("battery")) {
                batteryPercentage = jsonObject.optInt("battery");
            }
            windowDetection = WindowDetection.getFromInt(jsonObject.optInt("open", -1));
            holidayEnabled = null;
            holidayTemperature = null;
            holidayReturnTime = null;
            // Holiday values are kept only when both "holiday" and "holidayTemp" are present.
            // "holidayTime" is not required, and optLong then gives 0.
            if (jsonObject.has("holiday") && jsonObject.has("holidayTemp")) {
                holidayEnabled = jsonObject.optBoolean("holiday");
                holidayTemperature = (float) jsonObject.optDouble("holidayTemp");
                holidayReturnTime = jsonObject.optLong("holidayTime");
            }
            antifrostTemperature = null;
            if (jsonObject.has("antifrost")) {
                antifrostTemperature = (float) jsonObject.optDouble("antifrost");
            }
        } else if (jsonObject.has("day1")) {
            // isOnline is not set here, so it stays false for schedule messages.
            messageType = MessageType.PROGRAM;
            // Keys day1 to day7 fill rows 0 to 6. A missing day throws JSONException, a string
            // shorter than 48 characters throws StringIndexOutOfBoundsException, and characters
            // past the 48th are ignored.
            for (int i = 1; i < 8; i++) {
                String dayString = jsonObject.getString("day" + i);
                for (int j = 0; j < 48; j++) {
                    // Each day holds 48 slots, one per half hour; for example j = 13 is
                    // 06:30-07:00. Any character other than '1' reads as off.
                    program[i-1][j]=(dayString.charAt(j)=='1');
                }
            }
        }
        else {
            // With neither key present, the device is treated as offline; mode stays null and
            // every other field keeps its default.
            messageType = MessageType.PARAMETERS;
            isOnline=false;
        }
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isGrijanjeOnOff() {
        return grijanjeOnOff;
    }

    public float getCurrentTemperature() {
        return currentTemperature;
    }

    public float getManualTemperature() {
        return manualTemperature;
    }

    public float getProgramTemperature() {
        return programTemperature;
    }

    public float getComfortTemperature() {
        return comfortTemperature;
    }

    public float getEcoTemperature() {
        return ecoTemperature;
    }

    public Float getHysteresis() {
        return hysteresis;
    }

    public FTWIFI.Mode getMode() {
        return mode;
    }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the internal array itself, so changes a caller makes alter this parser's schedule.
     */
    public boolean[][] getProgram(){
        return program;
    }

    public OVERHEAT_STATE getOverheatState() {
        return overheatState;
    }

    public boolean isSensorRoom() {
        return sensorRoom;
    }

    public int getWifiSignalStrenght() {
        return wifiSignalStrenght;
    }

    public int getAdaptiveAutomaticProgram() {
        return adaptiveAutomaticProgram;
    }

    public int getOverheatTemperature() {
        return overheatTemperature;
    }

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean isChildLock() {
        return childLock;
    }

    /**
     * Gives the boolean reading of "freezing"; getAntifrostState() gives the numeric reading of
     * the same key.
     */
    public boolean isFreezingProtection() {
        return oldFreezing;
    }

    public ANTIFROST_STATE getAntifrostState() {
        return antifrostState;
    }

    public Float getTemperatureCalibraion() {
        return temperatureCalibraion;
    }

    public Integer getBatteryPercentage() {
        return batteryPercentage;
    }

    public Boolean getBacklight() {
        return backlight;
    }

    public WindowDetection getWindowDetection() {
        return windowDetection;
    }

    public Boolean getHolidayEnabled() {
        return holidayEnabled;
    }

    public Float getHolidayTemperature() {
        return holidayTemperature;
    }

    public Long getHolidayReturnTime() {
        return holidayReturnTime;
    }

    public Float getAntifrostTemperature() {
        return antifrostTemperature;
    }
}
