/*
 * Checks the rename rules on both device screens without a backend. An account is set in
 * BocaStatic, the device in focus is built directly, and check enters names into the rename dialog
 * one at a time. Both screens get the same cases. Five letters, sixteen letters and a hyphen all
 * bring the short-name message, and a leading digit brings the start-with-letter message. Six or
 * fifteen letters, digits and underscores are accepted.
 */
package ba.bsmart.mbs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenameRulesTest {

    /**
     * Searches the view tree depth first and returns the first EditText it finds, or null if there
     * is none, so the input is found without its id.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Before
    public void logIn() {
        BocaStatic.userAccount = new UserAccount("ana", "tok9", "Ana", "Anic", "ana@example.com", new HashMap<>());
    }

    /** Types each name into a fresh rename dialog, presses Rename and checks the error shown (0: none, and the rename is sent behind the wait overlay). */
    private static void check(Activity screen, Runnable openDialog, Object... namesAndErrors) {
        for (int i = 0; i < namesAndErrors.length; i += 2) {
            // The popup window before each attempt is recorded, and a different one afterwards
            // counts as the sign that the rename was sent.
            PopupWindow before = shadowOf(screen.getApplication()).getLatestPopupWindow();
            openDialog.run();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            field(dialog.getWindow().getDecorView()).setText((String) namesAndErrors[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the button handling, including any error dialog, finish
            // before the checks.
            ShadowLooper.idleMainLooper();
            int error = (Integer) namesAndErrors[i + 1];
            String shown = Phone.dialogTexts();
            assertTrue(namesAndErrors[i] + ": " + shown, error == 0 ? shown.isEmpty() : shown.contains(screen.getString(error)));
            assertEquals(namesAndErrors[i] + " sent", error == 0, before != shadowOf(screen.getApplication()).getLatestPopupWindow());
            // Dismissing the error dialog keeps its text out of Phone.dialogTexts for the next
            // name, where an accepted name expects empty text.
            if (error != 0) ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void thermostatNamesNeed6To15LettersDigitsOrUnderscoresStartingWithALetter() {
        BocaStatic.deviceInFocus = new Thermostat("t1", "aabbccddeeff", "Kitchen");
        ActivityThermostat screen = Robolectric.buildActivity(ActivityThermostat.class).setup().get();
        check(screen, screen::onRenameDeviceClicked, "abcde", R.string.dev_name_short, "abcdefghijklmnop", R.string.dev_name_short,
                "room-1", R.string.dev_name_short, "1room_", R.string.start_with_letter, "room_1", 0, "abcdefghijklm_5", 0);
    }

    @Test
    public void ftwifiNamesNeed6To15LettersDigitsOrUnderscoresStartingWithALetter() {
        BocaStatic.deviceInFocus = new FTWIFI("f1", "001122334455", "Bedroom", DeviceTypes.FTWIFI);
        ActivityFTWIFI screen = Robolectric.buildActivity(ActivityFTWIFI.class).setup().get();
        check(screen, screen::onRenameDeviceClicked, "abcde", R.string.dev_name_short, "abcdefghijklmnop", R.string.dev_name_short,
                "room-1", R.string.dev_name_short, "1room_", R.string.start_with_letter, "room_1", 0, "abcdefghijklm_5", 0);
    }
}
