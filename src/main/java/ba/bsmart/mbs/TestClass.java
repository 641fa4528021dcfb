/*
 * Gives a static hook that is handed the parsed device map and leaves it unchanged.
 */
package ba.bsmart.mbs;

import ba.bsmart.mbs.Devices.Device;

import java.util.HashMap;

public class TestClass {

    public static void  createTestDevices(HashMap<String,Device> userAccountHashMap){
    }


}
