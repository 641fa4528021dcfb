/*
 * Registers a new account starting from the splash and login screens, pressing the same register
 * button a user would. The first attempt clashes with an existing user by email and the second by
 * username; each must show the matching taken error and leave that user unchanged. The third
 * attempt must store the new user in Backend with every field given, show the success dialog and,
 * after OK, return to the login screen.
 */
package ba.bsmart.mbs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import ba.bsmart.mbs.Activity.ActivityLogin;
import ba.bsmart.mbs.Activity.ActivityRegister;
import ba.bsmart.mbs.Activity.ActivitySplash;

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
public class RegisterJobTest {
    /**
     * This field is set once the register screen is open, and fill and error both read from it.
     */
    private Activity register;

    private void fill(String name, String surname, String email, String username, String password, String confirm) {
        String[] values = {name, surname, email, username, password, confirm};
        int[] ids = {R.id.et_name, R.id.et_surname, R.id.et_email, R.id.et_username, R.id.et_password, R.id.et_confirm_password};
        for (int i = 0; i < ids.length; i++) ((EditText) register.findViewById(ids[i])).setText(values[i]);
        ArrayList<View> button = new ArrayList<>();
        register.getWindow().getDecorView().findViewsWithText(button, register.getString(R.string.register), View.FIND_VIEWS_WITH_TEXT);
        // Moving one second of simulated time on before each press keeps successive presses at
        // least a second apart.
        Phone.pass(1000);
        button.get(0).performClick();
    }

    /**
     * Returns the field's error text as a String, or null when the field shows no error.
     */
    private String error(int id) {
        CharSequence error = ((EditText) register.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void registersFromTheLoginScreenAfterTakenNames() throws Exception {
        Phone.setUp();
        Backend.createUser("ana", "secret1", "ana@example.com", "Ana", "Anic");
        Phone.open(ActivitySplash.class, new Intent());
        Phone.pass(3000);
        Activity login = Phone.next();
        login.findViewById(R.id.txtOpenRegister).performClick();
        register = Phone.next();
        assertTrue(register instanceof ActivityRegister);

        fill("Marko", "Maric", "ana@example.com", "marko", "secret2", "secret2");
        assertTrue(Phone.waitFor(() -> register.getString(R.string.email_taken).equals(error(R.id.et_email)), 5000));
        fill("Marko", "Maric", "marko@example.com", "ana", "secret2", "secret2");
        assertTrue(Phone.waitFor(() -> register.getString(R.string.username_taken).equals(error(R.id.et_username)), 5000));
        // The failed attempts must not have changed the existing user's record.
        assertEquals("Anic", Backend.user("ana").lastName);

        fill("Marko", "Maric", "marko@example.com", "marko", "secret2", "secret2");
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains(register.getString(R.string.succesful_registration)), 5000));
        Backend.User user = Backend.user("marko");
        assertEquals("secret2 marko@example.com Marko Maric", user.password + " " + user.email + " " + user.firstName + " " + user.lastName);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short pass lets the dialog's button handler start the next activity before
        // Phone.next() reads it.
        Phone.pass(100);
        assertTrue(Phone.next() instanceof ActivityLogin);
    }
}
