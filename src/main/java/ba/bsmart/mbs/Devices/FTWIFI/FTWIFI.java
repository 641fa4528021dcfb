/*
 * Keeps the app's last known state of one networked heating device, built on the shared Device
 * base class. Incoming MQTT payloads go to handleMqttMessage, which parses them with
 * FTWIFIMQTTParser. A PARAMETERS message flows into setValues, and a PROGRAM message fills the
 * weekly program. Alarm-bearing values pass through private setters that compare the new value
 * with the stored one and raise a MyNotificationManager notification only on a transition.
 * Outgoing commands are built with FTWIFIMessageBuilder and handed to MyMqttClient through
 * sendParameter. After each update the devices list adapter and any registered refresh callback
 * are told to redraw.
 */
package ba.bsmart.mbs.Devices.FTWIFI;

import android.content.Context;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.enums.ANTIFROST_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.OVERHEAT_STATE;
import ba.bsmart.mbs.Devices.FTWIFI.enums.WindowDetection;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.notifications.MyNotificationManager;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class FTWIFI extends Device {										//klasa koja reprezentuje param FTWIFI

    /**
     * Chooses the target temperature in getWantedTemperature: MANUAL returns manualTemperature,
     * and any other mode returns programTemperature.
     */
    public enum Mode {AUTO, MANUAL}

    //Overall parameters
    private boolean isOnline;
    /**
     * Set from the isOn argument of setValues, or locally by setEnabled without anything being
     * sent to the device.
     */
    private boolean enabled;
    private boolean grijanjeOnOff;
    private Mode mode;
    /**
     * Seven rows of 48 flags each, null until the first setProgram call allocates it.
     */
    private boolean[][] program;
    private float currentTemperature;
    private float manualTemperature;
    private float programTemperature;
    private float comfortTemperature;
    private float ecoTemperature;
    /**
     * Starts as true so that the first report of a missing room sensor after construction counts
     * as a change and notifies.
     */
    private boolean sensorRoomTemperature = true;

    /**
     * The NOT_SUPPORTED defaults make the first reported WINDOW_OPEN, OVERHEATING, ERROR or
     * ACTIVATED value count as a new transition, so it notifies.
     */
    private WindowDetection windowDetection = WindowDetection.NOT_SUPPORTED;
    private ANTIFROST_STATE antifrostStateForIRWIFI = ANTIFROST_STATE.NOT_SUPPORTED;
    private OVERHEAT_STATE overheatStateForIRWIFI = OVERHEAT_STATE.NOT_SUPPORTED;

    //Other parameters
    private int wifiSignalStrenght;
    private int adaptiveAutomaticProgram;
    private int overheatTemperature;
    private boolean childLock;
    /**
     * Null means no percentage has been reported; setBatteryPercentage treats null as not empty.
     */
    private Integer batteryPercentage;
    private boolean freezingProtection;
    private Float temperatureCalibration;
    private Boolean backlight;
    private Float hysteresis;

    //Holiday parameters
    private Long holidayReturnTime = null;
    /**
     * These stay null until a report supplies them, and isHolidayAvailable needs all three to be
     * non-null.
     */
    private Float holidayTemperature = null;
    private Boolean holidayEnabled = null;

    private Float antifrostTemperature = null;
    

    public FTWIFI(String ID, String mac, String name,
                  DeviceTypes type) {
        super(ID, mac, name, type);
    }

    /**
     * Plain values are copied straight into fields. The five alarm-bearing values go last through
     * setters that read the old field before overwriting it, which is why they are not assigned
     * directly here.
     */
    public void setValues(boolean isOn, boolean isOnline, boolean grijanjeOnOff, float currentTemperature, float manualTemperature, float programTemperature,
                          float comfortTemperature, float ecoTemperature, Float hysteresis, Mode mode, OVERHEAT_STATE overheatStateForIRWIFI, boolean sensorRoomTemperature,
                          int wifiSignalStrenght, int adaptiveAutomaticProgram, int overheatTemperature, int softwareVersion, boolean childLock, boolean freezingProtection, Float temperatureCalibration, ANTIFROST_STATE antifrostStateForIRWIFI, Integer batteryPercentage,
                          Boolean backlight, WindowDetection windowDetection, Long holidayReturnTime, Float holidayTemperature, Boolean holidayEnabled, Float antifrostTemperature) {

        this.isOnline = isOnline;
        this.enabled = isOn;
        this.grijanjeOnOff = grijanjeOnOff;
        this.currentTemperature = currentTemperature;
        this.manualTemperature = manualTemperature;
        this.programTemperature = programTemperature;
        this.comfortTemperature = comfortTemperature;
        this.ecoTemperature = ecoTemperature;
        this.hysteresis = hysteresis;
        this.mode = mode;
        this.wifiSignalStrenght = wifiSignalStrenght;
        this.adaptiveAutomaticProgram = adaptiveAutomaticProgram;
        this.overheatTemperature = overheatTemperature;
        this.softwareVersion = softwareVersion;
        this.childLock = childLock;
        this.temperatureCalibration = temperatureCalibration;
        this.backlight = backlight;
        this.holidayEnabled = holidayEnabled;
        this.holidayReturnTime = holidayReturnTime;
        this.holidayTemperature = holidayTemperature;
        this.antifrostTemperature = antifrostTemperature;

        // Both antifrost inputs go in one call because the active or inactive decision combines
        // the boolean flag with the enum state.
        setBothFreezingProtections(freezingProtection, antifrostStateForIRWIFI);
        setSensorOverheatState(overheatStateForIRWIFI);
        setRoomSensor(sensorRoomTemperature);
        setBatteryPercentage(batteryPercentage);
        setWindowDetection(windowDetection);
    }

    private void setSensorOverheatState(OVERHEAT_STATE overheatStateForIRWIFI) {
        // Fires only when OVERHEATING is newly reached: NOT_SUPPORTED followed by OVERHEATING
        // notifies, while two OVERHEATING reports in a row notify once.
        if (this.overheatStateForIRWIFI != OVERHEAT_STATE.OVERHEATING) { //U zadnjoj vrijednosti nije bilo pregrijavanja
            if (overheatStateForIRWIFI == OVERHEAT_STATE.OVERHEATING){ //Ali sada je bilo
                MyNotificationManager.getInstanceUnsafe().notifyFTWIFIAboutOverheat(this);
            }
        }
        // This check is independent of the one above, so a change from OVERHEATING straight to
        // ERROR still raises the sensor-error notification.
        if (this.overheatStateForIRWIFI != OVERHEAT_STATE.ERROR) { //U zadnjoj vrijednosti nije bilo greške senzora
            if (overheatStateForIRWIFI == OVERHEAT_STATE.ERROR){ //Ali sada je bilo
                MyNotificationManager.getInstanceUnsafe().notifyFTWIFIAboutOverheatSensorError(this);
            }
        }
        this.overheatStateForIRWIFI = overheatStateForIRWIFI;
    }

    private void setBatteryPercentage(Integer batteryPercentage) {
        // Example: previous 15, new 0 notifies; the next report of 0 sees a previous value of 0,
        // which is not above 0, so it does not repeat. A null new value never notifies, and a null
        // previous value counts as not empty.
        if (batteryPercentage != null && batteryPercentage <= 0 && (this.batteryPercentage == null || this.batteryPercentage > 0)) { //Baterija je tek sada prazna
            MyNotificationManager.getInstanceUnsafe().notifyFTWIFIAboutBattery(this);
        }
        this.batteryPercentage = batteryPercentage;
    }

    private void setRoomSensor(boolean sensorRoomTemperature) {
        // Only a true-to-false change notifies; false to false or false to true stays silent.
        if (this.sensorRoomTemperature == true) { //U zadnjoj vrijednosti
            if (sensorRoomTemperature == false){ //Ali sada nije bilo
                MyNotificationManager.getInstanceUnsafe().notifyFTWIFIAboutThermostatError(this);
            }
        }
        this.sensorRoomTemperature = sensorRoomTemperature;
    }

    private void setBothFreezingProtections(boolean freezingProtection, ANTIFROST_STATE antifrostStateForIRWIFI) {
        // Protection counts as active if the enum says ACTIVATED, or if the enum is NOT_SUPPORTED
        // and the boolean flag is true. Example: NOT_SUPPORTED with false, then NOT_SUPPORTED with
        // true, notifies. ACTIVATED, then NOT_SUPPORTED with true, is active both times, so it
        // stays silent.
        boolean wasActive = (this.antifrostStateForIRWIFI == ANTIFROST_STATE.ACTIVATED) || (this.antifrostStateForIRWIFI == ANTIFROST_STATE.NOT_SUPPORTED && this.freezingProtection);
        boolean isActive = antifrostStateForIRWIFI == ANTIFROST_STATE.ACTIVATED || (antifrostStateForIRWIFI == ANTIFROST_STATE.NOT_SUPPORTED && freezingProtection);
        if (wasActive == false) { //U zadnjoj vrijednosti
            if (isActive){ //Ali sada je aktivno
                MyNotificationManager.getInstanceUnsafe().notifyFTWIFIAboutFreezingProtection(this);
            }
        }
        this.freezingProtection = freezingProtection;
        this.antifrostStateForIRWIFI = antifrostStateForIRWIFI;
    }

    private void setWindowDetection(WindowDetection windowDetection) {
        // Same transition rule as the overheat check: only a change into WINDOW_OPEN notifies.
        if (this.windowDetection != WindowDetection.WINDOW_OPEN) { //U zadnjoj vrijednosti ne piše da je prozor otvoren
            if (windowDetection == WindowDetection.WINDOW_OPEN){ //Ali sada je bilo
                MyNotificationManager.getInstanceUnsafe().notifyFTWIFIAboutWindowOpen(this);
            }
        }
        this.windowDetection = windowDetection;
    }

    /**
     * Setting the new program
     *
     * @param program boolean [7][48] array
     */
    public void setProgram(boolean program[][]) {
        // The array is allocated only on the first call; later calls overwrite it in place, so an
        // array already returned by getProgram sees the new values. The argument needs at least 7
        // rows of at least 48 entries, or an ArrayIndexOutOfBoundsException is thrown.
        if (this.program == null) {
            this.program = new boolean[7][48];
        }

        for (int i = 0; i < 7; i++) {
            setOneDay(i, program[i]);
        }
    }

    /**
     * The program must already exist, so setProgram must run first or this throws a
     * NullPointerException. dayIndex must be 0 to 6.
     */
    public void setOneDay(int dayIndex, boolean[] day) {
        for (int j = 0; j < 48; j++) {
            this.program[dayIndex][j] = day[j];
        }
    }

    @Override
    public void handleMqttMessage(MqttMessage message) {
        // The byte payload is decoded with the platform default charset.
        String payload = new String(message.getPayload());
        try {
            // A failure in the parser constructor or any getter falls through to the catch below,
            // which marks the device offline.
            final FTWIFIMQTTParser parser = new FTWIFIMQTTParser(payload);

            switch (parser.getMessageType()) {
                case PARAMETERS: {
                    {
                        // The online flag is stored even when false; the other fields then keep
                        // their last known values, and the UI is still refreshed below.
                        isOnline = parser.isOnline();
                        if (isOnline) { //Ako je online
                            setValues(parser.isEnabled(), parser.isOnline(), parser.isGrijanjeOnOff(), parser.getCurrentTemperature(), parser.getManualTemperature(), parser.getProgramTemperature(),
                                    parser.getComfortTemperature(), parser.getEcoTemperature(), parser.getHysteresis(), parser.getMode(),
                                    parser.getOverheatState(), parser.isSensorRoom(), parser.getWifiSignalStrenght(),
                                    parser.getAdaptiveAutomaticProgram(), parser.getOverheatTemperature(), parser.getSoftwareVersion(), parser.isChildLock(),
                                    parser.isFreezingProtection(),parser.getTemperatureCalibraion(), parser.getAntifrostState(), parser.getBatteryPercentage(),
                                    parser.getBacklight(), parser.getWindowDetection(),parser.getHolidayReturnTime(), parser.getHolidayTemperature(), parser.getHolidayEnabled(), parser.getAntifrostTemperature());
                        }
                        // Callback exceptions are caught here so that a failing screen refresh
                        // does not reach the outer catch and mark the device offline.
                        if (iDeviceRefresh != null) { //Ukoliko je zahtijevan refresh profila
                            try {
                                iDeviceRefresh.refreshDeviceInfo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        DevicesFragment.getmAdapter().notifyDataSetChanged();
                        break;
                    }
                }
                case PROGRAM: {
                    // Replaces the stored weekly program; only the calendar callback is refreshed,
                    // not the device list adapter.
                    setProgram(parser.getProgram());
                    if (iDeviceRefresh != null) { //Ukoliko je zahtijevan refresh kalendara
                        try {
                            iDeviceRefresh.refreshDeviceCalendar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // Any other message type is ignored without a UI refresh.
                default: {
                    break;
                }
            }
        } catch (Exception ignored) {
            // Any exception while parsing or applying the message, including one from the adapter
            // call above, leaves the device shown as offline.
            isOnline = false;
            if (iDeviceRefresh != null) { //Ukoliko je zahtijevan refresh profila
                try {
                    iDeviceRefresh.refreshDeviceInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DevicesFragment.getmAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void connectionLostDueToMqttDisconnect() {
        // Called when the MQTT link drops; it marks the device offline without changing any other
        // stored value.
        isOnline = false;
        DevicesFragment.getmAdapter().notifyDataSetChanged();
    }

    /**
     * Also sets the enabled flag to true in the same message, so setting a manual temperature
     * switches the device on.
     */
    public boolean sendManualTemperature(float manualTemperature, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addWantedManualTemp(manualTemperature);
        builder.setEnabled(true);
        // True means only that the MQTT client accepted the message. No local field is changed
        // here, so stored values update only when the next PARAMETERS report arrives.
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendEnabled(Context context, boolean enabled) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.setEnabled(enabled);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendMode(Context context, Mode mode) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addMode(mode);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendCom(Context context, float comfort) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addCom(comfort);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendEco(Context context, float eco) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addEco(eco);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendProgramForDay(Context context, int day, boolean[] program) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        // Day index 7 sends one program row for all days through addAllDays; any other index goes
        // to addDay as a single day.
        if (day==7) {
            builder.addAllDays(program);
        } else {
            builder.addDay(day, program);
        }
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendCertainDays(Context context, Integer[] wantedDays, boolean[][] wantedProgram) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        // Days and programs are paired by index, so wantedProgram needs at least as many rows as
        // wantedDays has entries.
        for(int i=0; i<wantedDays.length; i++) {
            builder.addDay(wantedDays[i], wantedProgram[i]);
        }
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendRefreshRequest(Context context) {
        // Sends a message built with nothing added to it.
        return sendParameter(this, (new FTWIFIMessageBuilder()).build(), context);
    }

    public boolean sendBeep(boolean on, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addBeep(on);
        return sendParameter(this, builder.build(), context);
    }

    /**
     * Builds the same message as sendWindowDetection, since both call addWindow.
     */
    public boolean sendWindow(boolean on, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addWindow(on);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendAdaptiveMinutes(int programAdaptive, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addAdaptiveAutomaticProgram(programAdaptive);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendOverheatTemperature(int overheatTemperature, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addOverheatTemperature(overheatTemperature);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendUpdate(String url, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addUpdateLink(url);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendChildLock(boolean childLock, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addChildLock(childLock);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendTemperatureCalibration(float temperatureCalibration, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addTemperatureCalibration(temperatureCalibration);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendHysteresis(float hysteresis, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addHysteresis(hysteresis);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendBacklight(boolean backlight, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addBacklight(backlight);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendWindowDetection(boolean windowDetection, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addWindow(windowDetection);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendAntifrost(boolean enabled, Context context) {
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addAntifrost(enabled);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendAntifrostTemperature(float antifrostTemperature, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addAntifrostTemperature(antifrostTemperature);
        return sendParameter(this, builder.build(), context);
    }

    /**
     * The currently stored return time and holiday temperature are sent along with the flag, so
     * the device receives all three values together.
     */
    public boolean sendHolidayEnabled(boolean holidayEnabled, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addHolidayEnabled(holidayEnabled);
        builder.addHolidayReturnTime(holidayReturnTime);
        builder.addHolidayTemperature(holidayTemperature);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendHolidayReturnTime(long holidayReturnTime, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addHolidayReturnTime(holidayReturnTime);
        return sendParameter(this, builder.build(), context);
    }

    public boolean sendHolidayTemperature(float holidayTemperature, Context context){
        FTWIFIMessageBuilder builder = new FTWIFIMessageBuilder();
        builder.addHolidayTemperature(holidayTemperature);
        return sendParameter(this, builder.build(), context);
    }


    /**
     * Any exception, including one thrown by getInstance, is discarded and reported only as a
     * false return.
     */
    private static boolean sendParameter(FTWIFI device, String message, Context context) {
        try {
            MyMqttClient.getInstance(context).sendMessageToDevice(device, message);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes the local copy only; the next PARAMETERS report overwrites it.
     */
    public void setEnabled(boolean enabled){this.enabled = enabled;}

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

    public Float getHysteresis(){return hysteresis;}

    public Mode getMode() {
        return mode;
    }

    /**
     * Returns the internal array itself, or null if no PROGRAM message has arrived yet.
     */
    public boolean[][] getProgram() {
        return program;
    }

    /**
     * Holiday mode takes priority only when holidayEnabled is TRUE; null or false falls through to
     * the mode check. Example: holidayEnabled true and holidayTemperature 10 gives 10 in either
     * mode.
     */
    public float getWantedTemperature(){
        if(holidayEnabled != null) {
            if(holidayEnabled == true)
                return holidayTemperature;
        }
        if (mode == Mode.MANUAL){
            return manualTemperature;
        } else return programTemperature;
    }

    public OVERHEAT_STATE getSensorOverheat() {
        return overheatStateForIRWIFI;
    }

    public boolean isSensorRoomTemperature() {
        return sensorRoomTemperature;
    }

    /**
     * Delegates to the base class setNewName; nothing is sent to the device here.
     */
    public void rename(String newName) {setNewName(newName);}

    public int getWifiSignalStrenght() {
        return wifiSignalStrenght;
    }

    public int getAdaptiveAutomaticProgram() {
        return adaptiveAutomaticProgram;
    }

    public int getOverheatTemperature() {
        return overheatTemperature;
    }

    public boolean isChildLock() {
        return childLock;
    }

    public Integer getBatteryPercentage() {
        return batteryPercentage;
    }

    public boolean isFreezingProtection() {
        return freezingProtection;
    }

    public Float getTemperatureCalibration() {
        return temperatureCalibration;
    }

    public ANTIFROST_STATE getAntifrostState() {
        return antifrostStateForIRWIFI;
    }

    public Boolean getBacklight() {
        return backlight;
    }

    public WindowDetection getWindowDetection() {
        return windowDetection;
    }

    public boolean isHolidayAvailable() {
        // Holiday settings are treated as present only when a report has supplied the flag, the
        // return time and the temperature.
        return holidayEnabled!=null&&holidayReturnTime!=null&&holidayTemperature!=null;
    }

    public Long getHolidayReturnTime() {
        return holidayReturnTime;
    }

    public Float getHolidayTemperature() {
        return holidayTemperature;
    }

    public Boolean getHolidayEnabled() {
        return holidayEnabled;
    }

    public Float getAntifrostTemperature() {
        return antifrostTemperature;
    }

    public float getMinTemperature() {
        // The FTWIFI32 type allows 5 as its lowest setpoint, and every other type allows 7.
        switch (this.getType()) {
            case FTWIFI32: {
                return 5;
            }
            default: {
                return 7;
            }
        }
    }

    public float getMaxTemperature() {
        // Every type currently gets 35, since the switch has only a default branch.
        switch (this.getType()) {
            default: {
                return 35;
            }
        }
    }

    public float getStepTemp() {
        // With the default limits of 7 to 35, this step gives 56 increments.
        return 0.5f;
    }
}
