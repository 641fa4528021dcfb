/*
 * Checks the change-password dialog end to end against the stub backend. A wrong old password
 * brings the error text and leaves the stored password alone; the right one brings the success
 * text and replaces it.
 */
package ba.bsmart.mbs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import ba.bsmart.mbs.Activity.ActivityCentral;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {
    private ActivityCentral central;

    /**
     * Presses the first view showing the change_pass text, fills in the old password and the new
     * one twice, so the two new fields always match, then confirms.
     */
    private void change(String oldPassword, String newPassword) {
        ArrayList<View> button = new ArrayList<>();
        central.getWindow().getDecorView().findViewsWithText(button, central.getString(R.string.change_pass), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.changePassOld)).setText(oldPassword);
        ((EditText) dialog.findViewById(R.id.changePassNew)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.changePassNewRet)).setText(newPassword);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wrongOldPasswordIsRefusedAndTheRightOneChangesIt() throws Exception {
        central = Fixtures.loggedIn();
        ((TabHost) central.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1).performClick();
        // Waits until the user's name set up by Fixtures appears on the second tab before the
        // dialog is used.
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("Ana Anic"), 2000));

        change("wrong12", "newpass1");
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(central.getString(R.string.change_password_error)), 5000));
        // Read straight from the backend stub, so the check does not rely on what the app shows.
        assertEquals("secret1", Backend.user("ana").password);

        change("secret1", "newpass1");
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(central.getString(R.string.password_changed)), 5000));
        assertEquals("newpass1", Backend.user("ana").password);
    }
}
