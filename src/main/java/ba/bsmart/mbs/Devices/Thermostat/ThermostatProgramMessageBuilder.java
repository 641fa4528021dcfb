/*
 * Builds the JSON for a program message carrying the weekly hour schedule. addDay copies one day's
 * 24 hour flags into its slot, and build packs each filled day into four characters, writing X for
 * days never added.
 */
package ba.bsmart.mbs.Devices.Thermostat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatProgramMessageBuilder {
    boolean program[][] = new boolean[7][];

    public ThermostatProgramMessageBuilder() {
        for(int i=0; i < 7; i++)
            program[i] = null;
    }

    /**
     * Copies oneDay rather than keeping the caller's array; day must be 0-6 and oneDay needs at
     * least 24 entries.
     */
    public void addDay(int day, boolean[] oneDay)
    {
        program[day] = new boolean[24];
        for(int i = 0;i < 24;i++)
            program[day][i] = oneDay[i];
    }

    public String build() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("type", "program");
        JSONArray arr = new JSONArray();
        String tmpStr = "";
        for(int k = 0;k < 7;k++) {
            if (program[k] == null) {
                arr.put("X");
                continue;
            }
            // svaki dan se kodira u 4 znaka, po 6 sati u donjih 6 bita, uz postavljen bit 0x40
            tmpStr = "";
            // Example: hours 0 and 5 on in a block give 0x20|0x01 = 0x21, and with 0x40 added that
            // is 'a'; a block with every hour off becomes '@'.
            for (int i = 0; i < 4; i++) {
                char ch = 0;
                for (int j = 0; j < 6; j++) {
                    ch |= (program[k][6 * i + j] ? 1 : 0) << (5 - j);
                }
                ch |= 0x40;
                tmpStr += ch;
            }
            arr.put(tmpStr);
        }
        root.put("program", arr);
        return root.toString();
    }

}
