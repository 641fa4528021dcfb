/*
 * Walks a first login from the splash screen. It presses the login button three times, in order
 * with a missing password, a wrong password and the right one. Only the last press may leave an
 * account in BocaStatic and start the central screen, and the account name there must match the
 * backend user.
 */
package ba.bsmart.mbs;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityLogin;
import ba.bsmart.mbs.Activity.ActivitySplash;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Test
    public void logsInFromTheStartAndShowsTheDevices() throws Exception {
        Phone.setUp();
        Backend.createUser("ana", "secret1", "ana@example.com", "Ana", "Anic");
        Phone.open(ActivitySplash.class, new Intent());
        // Moves simulated time on by three seconds so the splash screen can hand over to the login
        // screen before Phone.next() reads it.
        Phone.pass(3000);
        Activity login = Phone.next();
        assertTrue(login instanceof ActivityLogin);

        ((EditText) login.findViewById(R.id.et_username)).setText("ana");
        login.findViewById(R.id.btnLogin).performClick();
        // Only the empty password field is flagged, because the username was filled.
        assertNull(((EditText) login.findViewById(R.id.et_username)).getError());
        assertEquals(login.getString(R.string.field_required), String.valueOf(((EditText) login.findViewById(R.id.et_password)).getError()));
        // assertFalse expects this one-second wait to run out: an empty password must be stopped
        // on the form, with no dialog shown and no account created.
        assertFalse(Phone.waitFor(() -> !Phone.dialogTexts().isEmpty() || BocaStatic.userAccount != null, 1000));

        ((EditText) login.findViewById(R.id.et_username)).setText("ana");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(Phone.waitFor(() -> Phone.dialogTexts().contains("Wrong username or password."), 5000));

        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(Phone.waitFor(() -> BocaStatic.userAccount != null, 5000));
        Activity central = Phone.next();
        assertTrue(central instanceof ActivityCentral);
        assertEquals("Ana", BocaStatic.userAccount.getName());
        // The login screen must finish once the central screen starts.
        assertTrue(login.isFinishing());
    }
}
