/*
 * Works the FTWIFI week program screen in three stages. First, a day save is sent while the device
 * is offline, and the screen is closed while its wait popup shows. Second, a day page's view is
 * detached and attached around an edit. Third, a back press is confirmed while the MQTT client is
 * disconnected, which must drop the wait popup and show the did_not_new_settings toast.
 */
package ba.bsmart.mbs.ftwifi;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFICalendar;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFISettings;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStandIn;
import stubs.Phone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.dayPage;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The week program's saves that get no answer, and a day page whose view is built anew. */
@RunWith(RobolectricTestRunner.class)
public class FtwifiCalendarWaitsJobTest {

    @Test
    public void savesThatCannotEndDoNotHoldTheScreen() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityFTWIFISettings settings = FtwifiSteps.openSettings(FtwifiSteps.openScreen(device));
        // The controller is kept so the screen can be torn down by hand while its save waits.
        ActivityController<ActivityFTWIFICalendar> left = openCalendar(settings);
        device.goOffline();
        until("device silent", () -> !((FTWIFI) BocaStatic.deviceInFocus).isOnline());
        // Clicking the view tagged 1 on the first day page, then the day's save button, starts a
        // save that gets no answer.
        dayPage(left.get(), 0).getView().findViewWithTag("1").performClick();
        dayPage(left.get(), 0).getView().findViewById(R.id.btnFTWIFIDaySave).performClick();
        assertTrue(left.get().pleaseWaitPopup.isShowing());
        left.get().finish();
        left.pause().stop().destroy();
        Phone.pass(8000);

        ActivityFTWIFICalendar calendar = openCalendar(settings).get();
        Fragment monday = dayPage(calendar, 0);
        FragmentManager pages = calendar.getSupportFragmentManager();
        // Detaching and then attaching rebuilds the fragment's view, so the edit below is made on
        // a second view.
        pages.beginTransaction().detach(monday).commitNow();
        pages.beginTransaction().attach(monday).commitNow();
        monday.getView().findViewWithTag("48").performClick();
        pages.beginTransaction().detach(monday).commitNow();
        pages.beginTransaction().attach(monday).commitNow();
        // On the third view the view tagged 48 must have alpha 1, so the edit made on the second
        // view was kept by the page, not by that view.
        assertEquals("the edit made between two new views", 1f, monday.getView().findViewWithTag("48").getAlpha(), 0);

        MyMqttClient.getInstance(Phone.app).disconnect();
        until("disconnected", () -> !MyMqttClient.getInstance(Phone.app).isConnected());
        // Back press brings a dialog whose positive button is pressed; with the client
        // disconnected, the wait popup must be gone after the queued tasks run.
        calendar.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(0);
        assertFalse(calendar.pleaseWaitPopup.isShowing());
        assertEquals(calendar.getString(R.string.did_not_new_settings), ShadowToast.getTextOfLatestToast());
    }

    private static ActivityController<ActivityFTWIFICalendar> openCalendar(ActivityFTWIFISettings settings) {
        // Presses the Program entry on the settings screen and builds the calendar activity from
        // the intent it started, so the test controls its lifecycle.
        Fixtures.press(settings, "Program");
        return Robolectric.buildActivity(ActivityFTWIFICalendar.class, shadowOf(Phone.app).getNextStartedActivity()).setup();
    }
}
