/*
 * Decodes one thermostat JSON message into plain fields that the caller reads through getters. The
 * constructor does all the work. A "parameters" message fills temperatures, mode, battery and
 * flags from a fixed-position array, while a "program" message fills a weekly on/off grid of 7
 * days by 24 hours. A message without a type key is treated as an offline parameters message with
 * every value left at its default, and a type other than the two known ones leaves messageType
 * null. Missing or wrongly typed JSON fields throw out of the constructor.
 */
package ba.bsmart.mbs.Parsers;

import ba.bsmart.mbs.Devices.Thermostat.Thermostat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThermostatMQTTParser {

    public static enum MessageType {PARAMETERS, PROGRAM}

    ;

    private MessageType messageType;

    private boolean isOnline;
    private float programTemperature, comfortTemperature, ecoTemperature, hysteresis, currentTemperature, manualTemperature;
    private Thermostat.Mode mode;
    private int battery;
    private boolean enabled;
    private boolean grijanjeOnOff;
    /**
     * Indexed [day][hour], with day 0 to 6 and hour 0 to 23; only a program message fills it,
     * otherwise every entry stays false.
     */
    private boolean[][] program = new boolean[7][24];


    public ThermostatMQTTParser(String mqttMessage) throws Exception {
        JSONObject jsonMessage = new JSONObject(mqttMessage);
        if (jsonMessage.has("type")) {
            switch (jsonMessage.getString("type")) {
                case "parameters":
                    isOnline = jsonMessage.getBoolean("connected");
                    messageType = MessageType.PARAMETERS;

                    // Positions are fixed: 0 manual, 1 program, 2 comfort, 3 eco, 4 hysteresis, 5
                    // mode letter, 6 heating flag, 7 current temperature, 8 battery, 9 enabled
                    // flag. An array with fewer than ten entries throws.
                    JSONArray parametersArray = jsonMessage.getJSONArray("parameters");
                    manualTemperature = (float) parametersArray.getDouble(0);
                    programTemperature = (float) parametersArray.getDouble(1);
                    comfortTemperature = (float) parametersArray.getDouble(2);
                    ecoTemperature = (float) parametersArray.getDouble(3);
                    hysteresis = (float) parametersArray.getDouble(4);
                    String rawMode = parametersArray.getString(5);
                    String raw_grijanjeOnOff = parametersArray.getString(6);
                    currentTemperature = (float) parametersArray.getDouble(7);
                    battery = parametersArray.getInt(8);
                    enabled = parametersArray.getString(9).equals("1");

                    // The letters T, M and A select semi-auto, manual and auto, and any other
                    // string falls back to manual.
                    switch (rawMode) {
                        case "T":
                            mode = Thermostat.Mode.SEMI_AUTO;
                            break;
                        case "M":
                            mode = Thermostat.Mode.MANUAL;
                            break;
                        case "A":
                            mode = Thermostat.Mode.AUTO;
                            break;
                        default:
                            mode = Thermostat.Mode.MANUAL;
                    }

                    grijanjeOnOff = raw_grijanjeOnOff.equals("1");


                    break;
                case "program":
                    messageType = MessageType.PROGRAM;
                    JSONArray programArray = jsonMessage.getJSONArray("program");
                    for (int i = 0; i < 7; i++) {
                        // Each day string needs at least four characters, one per six-hour block;
                        // a shorter one makes charAt throw StringIndexOutOfBoundsException.
                        String rawProgram = programArray.getString(i);
                        // each character encodes 6 hours, one bit per hour
                        for (int block = 0; block < 4; block++) {
                            int selektor = 1;
                            for (int bitPosition = 0; bitPosition < 6; bitPosition++) {
                                // Within each 6-hour block the lowest bit lands on the block's
                                // last hour. For example, with block 1 and bitPosition 0 the
                                // index is 11, and with bitPosition 5 it is 6.
                                int index = 6 * (block + 1) - bitPosition - 1;
                                // Only the low six bits of each character are read. A '0'
                                // character (code 48, binary 110000) in block 0 sets bitPositions
                                // 4 and 5, which turns on hours 1 and 0 and leaves hours 2 to 5
                                // off.
                                program[i][index] = (rawProgram.charAt(block) & selektor) != 0;
                                selektor = selektor * 2;
                            }

                        }
                    }
                    break;
            }
        } else {
            messageType = MessageType.PARAMETERS;
            isOnline = false;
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

    public float getHysteresis() {
        return hysteresis;
    }

    public Thermostat.Mode getMode() {
        return mode;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this parser's state.
     */
    public boolean[][] getProgram() {
        return program;
    }
}
