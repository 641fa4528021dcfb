/*
 * Keeps the last known state of one thermostat and turns user actions into outgoing MQTT messages.
 * Incoming payloads enter through handleMqttMessage, which parses them with ThermostatMQTTParser
 * and stores either the weekly hour program or the parameter values. It then asks the registered
 * iDeviceRefresh listener and the DevicesFragment adapter to redraw. Each parameter sender first
 * refuses when the device is marked offline, records only the changed values in a
 * ThermostatParameterMessageBuilder and hands the built JSON to sendParameter; sendProgram does
 * the same with a ThermostatProgramMessageBuilder. Sending never changes the local fields, which
 * are updated only by setValues and setOneDay.
 */
package ba.bsmart.mbs.Devices.Thermostat;

import android.content.Context;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.Parsers.ThermostatMQTTParser;

import java.lang.reflect.Array;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Thermostat extends Device {

    /**
     * Thermostat operating modes; ThermostatParameterMessageBuilder sends them as the letters A, M
     * and T.
     */
    public enum Mode {
        AUTO,
        MANUAL,
        SEMI_AUTO
    }

    /**
     * Bounds, in the same units as the temperature fields, that the step methods check before
     * moving a set point by 0.5.
     */
    public final float MAX_TEMPERATURE = 30;
    public final float MIN_TEMPERATURE = 10;

    boolean enabled;
    private boolean isOnline;
    boolean grijanjeOnOff;
    float currentTemperature;
    float manualTemperature;
    float programTemperature;
    float comfortTemperature;
    float ecoTemperature;
    float hysteresis;
    /**
     * Stays null until setValues fills it from an online PARAMETERS message.
     */
    Mode mode;
    int battery; //baterija
    /**
     * Indexed [day][hour], with day 0-6 and hour 0-23; each cell holds one hour's flag as received
     * in a PROGRAM message.
     */
    boolean program[][] = new boolean [7][24];//7 dana po 24 sata

    public Thermostat(String ID, String MAC, String name) {
        super(ID, MAC, name, DeviceTypes.THERMOSTAT);
        // A new thermostat counts as offline, so every sender that checks isOnline returns false
        // until a PARAMETERS message reports it online.
        isOnline = false;
    }

    public Thermostat(Thermostat thr) {
        super(thr.getID(),thr.getMac(),thr.getName(), DeviceTypes.THERMOSTAT);

        this.enabled = thr.enabled;
        this.isOnline = thr.isOnline;
        this.grijanjeOnOff = thr.grijanjeOnOff;
        this.currentTemperature = thr.currentTemperature;
        this.manualTemperature = thr.manualTemperature;
        this.programTemperature = thr.programTemperature;
        this.comfortTemperature = thr.comfortTemperature;
        this.ecoTemperature = thr.ecoTemperature;
        this.hysteresis = thr.hysteresis;
        this.mode = thr.mode;
        this.battery = thr.battery;
    }

    /**
     * Overwrites every reported value at once; handleMqttMessage calls it only when the parsed
     * message says the device is online.
     */
    public void setValues(boolean enabled, boolean isOnline, boolean grijanjeOnOff, float currentTemperature, float manualTemperature, float programTemperature, float comfortTemperature, float ecoTemperature, float hysteresis, Mode mode, int battery) {
        this.isOnline = isOnline;
        this.enabled = enabled;
        this.grijanjeOnOff = grijanjeOnOff;
        this.currentTemperature = currentTemperature;
        this.manualTemperature = manualTemperature;
        this.programTemperature = programTemperature;
        this.comfortTemperature = comfortTemperature;
        this.ecoTemperature = ecoTemperature;
        this.hysteresis = hysteresis;
        this.mode = mode;
        this.battery = battery;
    }

    /**
     * Copies the first 24 entries of oneDay into row day, so day must be 0-6 and oneDay needs at
     * least 24 entries, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setOneDay(int day, boolean[] oneDay)
    {
        for(int i = 0;i < 24;i++)
            program[day][i] = oneDay[i];
    }

    @Override
    public void handleMqttMessage(MqttMessage mqttMessage) {
        // Decodes the raw payload bytes with the platform default charset before parsing.
        String payload = new String(mqttMessage.getPayload());
        try {
            // Any exception from here on, whether from the parser or from the adapter refresh,
            // lands in the catch below and marks the device offline.
            ThermostatMQTTParser thermostatMQTTParser = new ThermostatMQTTParser(payload);
            switch (thermostatMQTTParser.getMessageType()) {
                case PROGRAM:
                    if (thermostatMQTTParser.getMessageType() == ThermostatMQTTParser.MessageType.PROGRAM) {
                        boolean[][] progr = thermostatMQTTParser.getProgram();
                        // Replaces all seven days in place, so a listener reading getProgram sees
                        // the new schedule once refreshDeviceCalendar is called.
                        for (int i = 0; i < 7; i++)
                            setOneDay(i, progr[i]);
                        if (iDeviceRefresh != null) {
                            try {
                            iDeviceRefresh.refreshDeviceCalendar();            // pozivanje metode za update podataka u UI
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;
                case PARAMETERS:
                    // An offline report only clears isOnline; the previous temperatures, mode and
                    // battery are kept and still shown.
                    isOnline = thermostatMQTTParser.isOnline();
                    if(isOnline)
                        setValues(thermostatMQTTParser.isEnabled(), thermostatMQTTParser.isOnline(), thermostatMQTTParser.isGrijanjeOnOff(), thermostatMQTTParser.getCurrentTemperature(), thermostatMQTTParser.getManualTemperature(), thermostatMQTTParser.getProgramTemperature(), thermostatMQTTParser.getComfortTemperature(), thermostatMQTTParser.getEcoTemperature(), thermostatMQTTParser.getHysteresis(), thermostatMQTTParser.getMode(), thermostatMQTTParser.getBattery());       // podesavanje novih podataka ako je uredjaj online
                    if (iDeviceRefresh != null) {
                        try {
                            iDeviceRefresh.refreshDeviceInfo();            // pozivanje metode za update podataka u UI
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Redraws the device list even when no iDeviceRefresh listener is registered.
                    DevicesFragment.getmAdapter().notifyDataSetChanged();

                    break;
                default:
                    break;
            }
        }catch (Exception ex){  // u slucaju da dodje do greske pri parsiranju, postavlja se offline
            // A payload that fails to parse leaves every other field unchanged.
            isOnline = false;
            if (iDeviceRefresh != null) {
                try {
                    iDeviceRefresh.refreshDeviceInfo();            // pozivanje metode za update podataka u UI
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DevicesFragment.getmAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void connectionLostDueToMqttDisconnect(){
        // Only the online flag is cleared, and only the list adapter is refreshed; no
        // iDeviceRefresh callback is made here.
        isOnline=false;
        DevicesFragment.getmAdapter().notifyDataSetChanged();
    }

    /**
     * Each null argument is left out of the message, so passing only eco sends the eco temperature
     * with every other slot marked as not sent.
     */
    public boolean sendComEcoHis(Context context, Float com, Float eco, Float his){
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        if(com != null)
            tpmb.setComfortTemperature(com.floatValue());
        if(eco != null)
            tpmb.setEcoTemperature(eco.floatValue());
        if(his != null)
            tpmb.setHysteresis(his.floatValue());
        return sendParameter(this, tpmb, context);
    }

    /**
     * Raises the set point of the active mode by 0.5. Example: in MANUAL with manualTemperature
     * 29.5 it sends 30.0; at 30.0 the bound check fails and false is returned without sending.
     */
    public boolean increaseTemperature(Context context) {
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        if(mode == Mode.MANUAL) {
            if (manualTemperature < MAX_TEMPERATURE)
                tpmb.setManualTemperature(manualTemperature + (float)0.5);
            else
                return false;
        }
        else if(mode == Mode.AUTO) {
            // In AUTO the new program temperature is sent together with a switch to SEMI_AUTO, so
            // one message changes both the mode and the set point.
            if (programTemperature < MAX_TEMPERATURE) {
                tpmb.setMode(Mode.SEMI_AUTO);
                tpmb.setProgramTemperature(programTemperature + (float) 0.5);
            }
            else
                return false;
        }
        else{
            // Any other mode, including a null mode before the first PARAMETERS message, adjusts
            // the program temperature without changing the mode.
            if (programTemperature < MAX_TEMPERATURE)
                tpmb.setProgramTemperature(programTemperature + (float)0.5);
            else
                return false;
        }
        // Changing the temperature of a disabled thermostat also enables it in the same message.
        if(!enabled)
            tpmb.setEnabled(true);
        return sendParameter(this, tpmb, context);
    }

    /**
     * Mirror of increaseTemperature with a step of -0.5 and MIN_TEMPERATURE as the bound; example:
     * MANUAL at 10.5 sends 10.0, while at 10.0 nothing is sent and false is returned.
     */
    public boolean decreaseTemperature(Context context) {
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        if(mode == Mode.MANUAL) {
            if (manualTemperature > MIN_TEMPERATURE)
                tpmb.setManualTemperature(manualTemperature - (float)0.5);
            else
                return false;
        }
        else if(mode == Mode.AUTO) {
            if (programTemperature > MIN_TEMPERATURE) {
                tpmb.setMode(Mode.SEMI_AUTO);
                tpmb.setProgramTemperature(programTemperature - (float) 0.5);
            }
            else
                return false;
        }
        else{
            if (programTemperature > MIN_TEMPERATURE)
                tpmb.setProgramTemperature(programTemperature - (float)0.5);
            else
                return false;
        }
        if(!enabled)
            tpmb.setEnabled(true);
        return sendParameter(this, tpmb, context);
    }

    public  boolean enableThermostat(Context context){
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        tpmb.setEnabled(true);
        return sendParameter(this,tpmb,context);
    }

    public boolean disableThermostat(Context context){
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        tpmb.setEnabled(false);
        return sendParameter(this,tpmb,context);
    }

    /**
     * Sends only the mode slot; the stored mode changes only when a later PARAMETERS message
     * carries it.
     */
    public boolean sendNewMode(Context context, Mode mode){
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        tpmb.setMode(mode);
        return sendParameter(this,tpmb,context);
    }

    /**
     * Sends newTemp when it is at most MAX_TEMPERATURE; a higher value is not sent.
     */
    public boolean sendNewWantedTemperature(Context context, float newTemp){
        if (!isOnline)       //ako je isOnline==false nista se nece desiti
            return false;
        ThermostatParameterMessageBuilder tpmb = new ThermostatParameterMessageBuilder();
        // Picks the same field, and the same AUTO-to-SEMI_AUTO switch, as increaseTemperature, but
        // sends newTemp directly instead of a 0.5 step.
        if(mode == Mode.MANUAL) {
            if (newTemp <= MAX_TEMPERATURE)
                tpmb.setManualTemperature(newTemp);
            else
                return false;
        }
        else if(mode == Mode.AUTO) {
            if (newTemp <= MAX_TEMPERATURE) {
                tpmb.setMode(Mode.SEMI_AUTO);
                tpmb.setProgramTemperature(newTemp);
            }
            else
                return false;
        }
        else{
            if (newTemp <= MAX_TEMPERATURE)
                tpmb.setProgramTemperature(newTemp);
            else
                return false;
        }
        if(!enabled)
            tpmb.setEnabled(true);
        return sendParameter(this, tpmb, context);
    }

    /**
     * An empty builder puts the not-sent marker in every slot, so this message changes no setting;
     * unlike the other parameter senders it is sent even while the device is marked offline.
     */
    public boolean sendRefreshRequest(Context context){
        return sendParameter(this,new ThermostatParameterMessageBuilder(), context);
    }

    /**
     * Has no isOnline check. A day of 0-6 sends only that day and marks the other six as not sent;
     * any day of 7 or more copies the same 24 hours into all seven days.
     */
    public boolean sendProgram(int day, boolean[] hours, Context context)
    {
        ThermostatProgramMessageBuilder newProgram = new ThermostatProgramMessageBuilder();
        if(day<7)
            newProgram.addDay(day,hours);
        else {
            for (int i = 0; i < 7; i++)
                newProgram.addDay(i, hours);
        }
        try {
            MyMqttClient.getInstance(context).sendMessageToDevice(this, newProgram.build());
        } catch (Exception e) {
            return false;
        }
            return true;
    }

    /**
     * Returns false on any exception from getting the client, building the JSON or sending, and
     * true once sendMessageToDevice returns; true says nothing about whether the device applied
     * the change.
     */
    private static  boolean sendParameter(Thermostat thermostat, ThermostatParameterMessageBuilder par, Context context)
    {
        try {
            MyMqttClient.getInstance(context).sendMessageToDevice(thermostat, par.build());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Returns the live array, not a copy, so changes made by the caller alter this thermostat's
     * stored program.
     */
    public boolean[][] getProgram() {
        return program;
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

    public Mode getMode() {
        return mode;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Returns the set point active for the current mode: the manual temperature in MANUAL,
     * otherwise the program temperature, which also covers SEMI_AUTO and a null mode.
     */
    public float getWantedTemperature() {
        if(getMode() == Mode.MANUAL)
            return getManualTemperature();
        return getProgramTemperature();
    }

    public void rename(String newName)
    {
        this.setNewName(newName);
    }
}
