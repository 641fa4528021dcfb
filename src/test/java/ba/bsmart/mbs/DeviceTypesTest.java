/*
 * Plain JUnit checks of DeviceTypes lookups and DeviceBuilder, with no Android runner. Every type
 * but NONE round-trips by value and by name, unknown inputs give null, and the builder picks the
 * device class by type.
 */
package ba.bsmart.mbs;

import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.DeviceBuilder;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DeviceTypesTest {

    @Test
    public void everyListedTypeIsFoundByItsValueAndItsNameButNoneIsNot() {
        for (DeviceTypes type : DeviceTypes.values()) {
            if (type == DeviceTypes.NONE) continue;
            assertSame(type, DeviceTypes.deviceTypeFromInt(type.getValue()));
            assertSame(type, DeviceTypes.deviceTypeFromName(type.getName()));
        }
        // Inputs that no type has, 0 and "X", have to find nothing.
        assertNull(DeviceTypes.deviceTypeFromInt(0));
        assertNull(DeviceTypes.deviceTypeFromName("X"));
    }

    @Test
    public void unknownValuesAndNamesGiveNull() {
        assertNull(DeviceTypes.deviceTypeFromInt(102));
        // A lower-case spelling has to find no type.
        assertNull(DeviceTypes.deviceTypeFromName("thermostat"));
    }

    @Test(expected = NullPointerException.class)
    public void aNullNameThrows() {
        DeviceTypes.deviceTypeFromName(null);
    }

    @Test
    public void theBuilderMakesAThermostatForType1AndAnFtwifiKeepingItsTypeForTheOthers() {
        for (DeviceTypes type : DeviceTypes.values()) {
            if (type == DeviceTypes.NONE) continue;
            Device device = DeviceBuilder.createDevice("id7", "a0b1c2d3e4f5", "Hall", type.getValue());
            // Only THERMOSTAT becomes a Thermostat; every other type builds an FTWIFI that still
            // reports its own type.
            assertTrue(type.name(), type == DeviceTypes.THERMOSTAT ? device instanceof Thermostat : device instanceof FTWIFI);
            assertSame(type, device.getType());
            // ID, MAC and name are joined so that one assertion shows all three.
            assertEquals("id7/a0b1c2d3e4f5/Hall", device.getID() + "/" + device.getMac() + "/" + device.getName());
        }
    }

    @Test
    public void theBuilderGivesNullForUnknownValuesNoneAndNull() {
        assertNull(DeviceBuilder.createDevice("id7", "a0b1c2d3e4f5", "Hall", 999));
        assertNull(DeviceBuilder.createDevice("id7", "a0b1c2d3e4f5", "Hall", DeviceTypes.NONE));
        // The cast selects the DeviceTypes overload rather than the int one.
        assertNull(DeviceBuilder.createDevice("id7", "a0b1c2d3e4f5", "Hall", (DeviceTypes) null));
    }
}
