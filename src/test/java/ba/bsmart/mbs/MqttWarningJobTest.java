/*
 * Checks that the devices tab warns while the MQTT broker is unreachable. While connected, the
 * warning group is invisible and a room temperature of 21 shows as "21.0 °C". After Broker.stop()
 * the group becomes visible with the not-online text, and the reading falls back to "--.- °C".
 */
package ba.bsmart.mbs;

import android.view.View;

import ba.bsmart.mbs.Activity.ActivityCentral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Broker;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MqttWarningJobTest {

    @Test
    public void theDevicesTabWarnsWhileTheBrokerIsUnreachable() throws Exception {
        ActivityCentral central = Fixtures.loggedIn(new DeviceStandIn("Thermostat").setRoomTemperature(21));
        View warning = central.findViewById(R.id.groupMqttConn);
        String notOnline = central.getString(R.string.not_online);
        // The connected state is expected to use INVISIBLE, not GONE, for the warning group.
        assertTrue(Phone.waitFor(() -> warning.getVisibility() == View.INVISIBLE, 10000));
        assertFalse(Phone.texts(central).contains(notOnline));
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("21.0 °C"), 2000));

        Broker.stop();
        assertTrue(Phone.waitFor(() -> warning.getVisibility() == View.VISIBLE, 10000));
        assertTrue(Phone.texts(central).contains(notOnline));
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("--.- °C"), 2000));
    }
}
