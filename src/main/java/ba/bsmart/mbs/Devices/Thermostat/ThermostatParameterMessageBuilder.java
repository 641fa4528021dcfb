/*
 * Builds the JSON for a setParameters message sent to a thermostat. Each setter stores a value in
 * a scratch Thermostat and raises a matching include flag. build then writes a fixed ten-slot
 * array in which every slot whose flag is not raised carries a not-sent marker, so only the chosen
 * settings carry real values. A builder on which no setter was called yields a message in which
 * every slot is unset.
 */
package ba.bsmart.mbs.Devices.Thermostat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatParameterMessageBuilder {
    /**
     * Holds the values to send; build reads only its fields.
     */
    Thermostat thermostat = new Thermostat("", "", "");
    private boolean includeGrijanje =false;
    private boolean includeMan =false;
    private boolean includeProg =false;
    private boolean includeCom =false;
    private boolean includeEco =false;
    private boolean includeMode =false;
    private boolean includeHys =false;
    private boolean includeEnabled =false;
    JSONArray parametri;

    public ThermostatParameterMessageBuilder() {
    }

    public void setHeatingOnOff(boolean heatingOnOff) {
        this.thermostat.grijanjeOnOff = heatingOnOff;
        this.includeGrijanje = true;
    }

    public void setManualTemperature(float manualTemperature) {
        this.thermostat.manualTemperature = manualTemperature;
        this.includeMan = true;
    }

    public void setProgramTemperature(float programTemperature) {
        this.thermostat.programTemperature = programTemperature;
        this.includeProg = true;
    }

    public void setComfortTemperature(float comfortTemperature) {
        this.thermostat.comfortTemperature = comfortTemperature;
        this.includeCom = true;
    }

    public void setEcoTemperature(float ecoTemperature) {
        this.thermostat.ecoTemperature = ecoTemperature;
        this.includeEco = true;
    }

    public void setHysteresis(float hysteresis) {
        this.thermostat.hysteresis = hysteresis;
        this.includeHys = true;
    }

    public void setMode(Thermostat.Mode mode) {
        this.thermostat.mode = mode;
        this.includeMode = true;
    }

    public void setEnabled(boolean enabled) {
        this.thermostat.enabled = enabled;
        this.includeEnabled = true;
    }

    /**
     * Slot order is fixed: manual, program, comfort, eco, hysteresis, mode, grijanjeOnOff, two
     * fixed "-100" strings, enabled. Example: calling only setEnabled(true) gives five numeric
     * -100 values, "X", three "-100" strings and "1".
     */
    public String build() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("type", "setParameters");
        JSONArray parametri = new JSONArray();
        // vrijednosti koje se ne salju oznacavaju se sa -100 odnosno "X"
        if(this.includeMan)
            parametri.put(this.thermostat.manualTemperature);
        else
            parametri.put(-100D);
        if(this.includeProg)
            parametri.put(this.thermostat.programTemperature);
        else
            parametri.put(-100D);
        if(this.includeCom)
            parametri.put(this.thermostat.comfortTemperature);
        else
            parametri.put(-100D);
        if(this.includeEco)
            parametri.put(this.thermostat.ecoTemperature);
        else
            parametri.put(-100D);
        if(this.includeHys)
            parametri.put(this.thermostat.hysteresis);
        else
            parametri.put(-100D);
        // The mode slot uses A, M or T for AUTO, MANUAL and SEMI_AUTO and X when not set, unlike
        // the temperature slots, which use a numeric -100.
        if(this.includeMode)
            switch(this.thermostat.mode){
                case AUTO:
                    parametri.put("A");
                    break;
                case MANUAL:
                    parametri.put("M");
                    break;
                case SEMI_AUTO:
                    parametri.put("T");
                    break;
            }
        else
            parametri.put("X");
        // Boolean slots are sent as the strings "1" and "0"; the unset marker here is the string
        // "-100", while the enabled slot uses "X".
        if(this.includeGrijanje)
        {
            if(this.thermostat.grijanjeOnOff)
                parametri.put("1");
            else
                parametri.put("0");
        }
        else
            parametri.put("-100");
        parametri.put("-100");                                     //placeholder
        parametri.put("-100");                                     //placeholder
        if(this.includeEnabled)
        {
            if(this.thermostat.enabled)
                parametri.put("1");
            else
                parametri.put("0");
        }
        else
            parametri.put("X");
        root.put("parameters", parametri);
        return root.toString();
    }


}
