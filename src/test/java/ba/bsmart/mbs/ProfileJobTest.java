/*
 * Opens the profile tab of a logged-in user and checks the full name and username shown there. It
 * then edits the name and surname through the edit-info dialog. The change must show on screen and
 * must also be stored for that user in Backend.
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
public class ProfileJobTest {

    @Test
    public void showsTheAccountAndEditsNameAndSurname() throws Exception {
        ActivityCentral central = Fixtures.loggedIn();
        ((TabHost) central.findViewById(R.id.tabHost)).getTabWidget().getChildAt(1).performClick();
        // The expected text assumes the full name and the username appear as consecutive
        // newline-ended lines in the Phone.texts output.
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("Ana Anic\nana\n"), 2000));

        ArrayList<View> edit = new ArrayList<>();
        central.getWindow().getDecorView().findViewsWithText(edit, central.getString(R.string.edit_info), View.FIND_VIEWS_WITH_TEXT);
        edit.get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editTextPersonalName), surname = dialog.findViewById(R.id.editTextPersonalSurname);
        // The dialog fields must be prefilled from the current account; joining them with a space
        // compares both at once.
        assertEquals("Ana Anic", name.getText() + " " + surname.getText());
        name.setText("Marija");
        surname.setText("Maric");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("Marija Maric\nana\n"), 5000));
        // Reading Backend proves the edit was saved for the user, not only redrawn on screen.
        assertEquals("Marija Maric", Backend.user("ana").firstName + " " + Backend.user("ana").lastName);
    }
}
