/*
 * Drives log-out end to end on a logged-in central screen that has one Thermostat. The test waits
 * for MQTT to connect, opens the second tab, presses the log-out button and confirms the dialog.
 * It then requires the in-memory account to be cleared, the stored token to be empty, MQTT to
 * disconnect, the login screen to start and the central screen to finish.
 */
package ba.bsmart.mbs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TabHost;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityLogin;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogOutJobTest {

    @Test
    public void logOutClearsTheTokenDisconnectsAndOpensLogin() throws Exception {
        ActivityCentral central = Fixtures.loggedIn(new DeviceStandIn("Thermostat"));
        MyMqttClient mqtt = MyMqttClient.getInstance(Phone.app);
        // The connection must exist first, so that the later disconnect check proves log-out
        // closed it and not that it never opened.
        assertTrue(Phone.waitFor(mqtt::isConnected, 10000));
        ((TabHost) central.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1).performClick();
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("Ana Anic"), 2000));

        ArrayList<View> button = new ArrayList<>();
        // The button is located by its visible log_out label rather than by an id.
        central.getWindow().getDecorView().findViewsWithText(button, central.getString(R.string.log_out), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        assertTrue(Phone.dialogTexts().contains(central.getString(R.string.check_log_out)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Phone.waitFor(() -> BocaStatic.userAccount == null, 2000));
        // After log-out the stored token reads back as an empty string, not null.
        assertEquals("", UserAccount.retrieveTokenFromMemory(Phone.app));
        assertTrue(Phone.waitFor(() -> !mqtt.isConnected(), 5000));
        assertTrue(Phone.next() instanceof ActivityLogin);
        assertTrue(central.isFinishing());
    }
}
