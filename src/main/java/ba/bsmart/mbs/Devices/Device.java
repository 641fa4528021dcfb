package ba.bsmart.mbs.Devices;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Base for all devices; subclasses parse MQTT messages and report changes through iDeviceRefresh.
 */
public abstract class Device {
    public int softwareVersion;
    private String ID;
    private String mac;
    private String name;
    private DeviceTypes type;
    protected IDeviceRefresh iDeviceRefresh;
    /**
     *
     * @param iDeviceRefresh - IDeviceRefresh interface to refresh the activity
     */
    public void setiDeviceRefresh(IDeviceRefresh iDeviceRefresh) {
        this.iDeviceRefresh = iDeviceRefresh;
    }

    public Device(String ID, String mac, String name, DeviceTypes type) {
        this.ID = ID;
        this.mac = mac;
        this.name = name;
        this.type = type;
    }

    public String getID() {
        return ID;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Both WIFIV3 and WIFIV3M names display as the same product label; a null name would throw
     * here.
     */
    public String getName() {
        if(name.equals("WIFIV3"))
            return "MBS WiFiv3";
        else if(name.equals("WIFIV3M"))
            return "MBS WiFiv3";
        else
            return name;
    }

    public DeviceTypes getType() {
        return type;
    }

    public void setNewName(String name) {
        this.name = name;
    }
    /**
     * @return - softwareVersion of device
     */
    public int getSoftwareVersion() {
        return softwareVersion;
    }
    /**
     * Called when the mqtt connection is lost while connected to a device
     */
    public abstract void connectionLostDueToMqttDisconnect();

    /**
     * Called when the mqtt message is received, parse the message
     * @param message - mqtt message
     */
    public abstract void handleMqttMessage(MqttMessage message);

}
