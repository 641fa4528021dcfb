package ba.bsmart.mbs;

import android.view.View;

import ba.bsmart.mbs.Activity.ActivityAddDeviceOptions;
import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.MQTT.MyMqttClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoDeviceButtonJobTest {

    @Test
    public void aUserWithoutDevicesSeesTheNoDeviceButtonThatOpensAdding() throws Exception {
        ActivityCentral central = Fixtures.loggedIn();
        View button = central.findViewById(R.id.btnNoDevice);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(Phone.texts(central).contains(central.getString(R.string.no_devices)));
        assertTrue(Phone.waitFor(() -> MyMqttClient.getInstance(Phone.app).isConnected(), 10000));
        button.performClick();
        assertTrue(Phone.next() instanceof ActivityAddDeviceOptions);
    }
}
