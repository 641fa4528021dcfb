/*
 * Lists the device kinds, each with a numeric code and a name string. The code is what
 * deviceTypeFromInt matches, and the name is what deviceTypeFromName matches. Both lookups return
 * null when nothing matches.
 */
package ba.bsmart.mbs.Devices;

public enum DeviceTypes {
    NONE (0, "X"),
    THERMOSTAT(1, "Thermostat"),
    FTWIFI(101, "FTWIFI"),
    FTWIFI32(1011, "FTWIFI32"),
    FTWIFI32V2(10111, "FTWIFI32V2"),
    IRWIFI(2001, "IRWIFI"),
    WIFIV2(200, "WIFIV2"),
    WIFIV3(3000, "WIFIV3"),
    WIFIV3M(3004, "WIFIV3M");

    private final int value;
    /**
     * Returned by getName; this is separate from the enum's own name(), although the two spell the
     * same word for every constant except NONE.
     */
    private final String name_coded_in_device;

    DeviceTypes(final int newValue, String newName) {
        value = newValue;
        name_coded_in_device=newName;
    }

    /**
     * Compares the long argument with each int code; for example, 2001 returns IRWIFI. NONE is
     * never returned, so 0 also yields null.
     */
    public static DeviceTypes deviceTypeFromInt(long typeValue) {
        if(typeValue == THERMOSTAT.getValue()) {
            return THERMOSTAT;
        } else if(typeValue==FTWIFI.getValue()) {
            return FTWIFI;
        } else if(typeValue==FTWIFI32.getValue()) {
            return FTWIFI32;
        } else if(typeValue==FTWIFI32V2.getValue()) {
            return FTWIFI32V2;
        } else if(typeValue==IRWIFI.getValue()) {
            return IRWIFI;
        } else if(typeValue==WIFIV2.getValue()) {
            return WIFIV2;
        } else if(typeValue==WIFIV3.getValue()) {
            return WIFIV3;
        } else if(typeValue==WIFIV3M.getValue()) {
            return WIFIV3M;
        }
        return null;
    }

    public static DeviceTypes deviceTypeFromName(String deviceName) {
        // The match is exact and case-sensitive, and a null deviceName throws NullPointerException
        // because equals is called on it.
        if(deviceName.equals(THERMOSTAT.getName())) {
            return THERMOSTAT;
        } else if(deviceName.equals(FTWIFI.getName())) {
            return FTWIFI;
        } else if(deviceName.equals(FTWIFI32.getName())) {
            return FTWIFI32;
        } else if(deviceName.equals(FTWIFI32V2.getName())) {
            return FTWIFI32V2;
        } else if(deviceName.equals(IRWIFI.getName())) {
            return IRWIFI;
        } else if(deviceName.equals(WIFIV2.getName())) {
            return WIFIV2;
        } else if(deviceName.equals(WIFIV3.getName())) {
            return WIFIV3;
        } else if(deviceName.equals(WIFIV3M.getName())) {
            return WIFIV3M;
        }
        return null;
    }

    public int getValue() {
        return value;
    }

    public final String getName() {
        return name_coded_in_device;
    }
}
