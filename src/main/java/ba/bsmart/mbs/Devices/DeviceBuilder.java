/*
 * Creates the Device subclass for a type given as an enum constant or as a numeric code.
 * THERMOSTAT maps to Thermostat, and every other known type maps to FTWIFI with that type passed
 * through.
 */
package ba.bsmart.mbs.Devices;

import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;

public class DeviceBuilder {
    /**
     * A numeric code is first converted by deviceTypeFromInt; for example, 3004 gives WIFIV3M,
     * while an unknown code gives null and therefore a null device.
     */
    public static Device createDevice(String id, String mac, String name, int deviceTypeValue) {
        return createDevice( id,  mac,  name, DeviceTypes.deviceTypeFromInt(deviceTypeValue));
    }



    public static Device createDevice(String id, String mac, String name, DeviceTypes deviceTypes) {
        if (deviceTypes == DeviceTypes.THERMOSTAT) {
            return new Thermostat(id,mac,name);
        } else if (deviceTypes==DeviceTypes.FTWIFI) {
            return new FTWIFI(id,mac,name,DeviceTypes.FTWIFI);
        } else if (deviceTypes==DeviceTypes.FTWIFI32) {
            return new FTWIFI(id,mac,name,DeviceTypes.FTWIFI32);
        } else if (deviceTypes==DeviceTypes.FTWIFI32V2) {
            return new FTWIFI(id,mac,name,DeviceTypes.FTWIFI32V2);
        } else if (deviceTypes==DeviceTypes.IRWIFI) {
            return new FTWIFI(id,mac,name,DeviceTypes.IRWIFI);
        } else if (deviceTypes==DeviceTypes.WIFIV2) {
            return new FTWIFI(id,mac,name,DeviceTypes.WIFIV2);
        } else if (deviceTypes==DeviceTypes.WIFIV3) {
            return new FTWIFI(id,mac,name,DeviceTypes.WIFIV3);
        } else if (deviceTypes==DeviceTypes.WIFIV3M) {
            return new FTWIFI(id,mac,name,DeviceTypes.WIFIV3M);
        }
        // Reached for NONE or null, so callers must handle a null result.
        return null;
    }

}
