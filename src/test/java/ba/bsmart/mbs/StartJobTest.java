/*
 * Checks the splash start path with a saved token: a user created on the Backend stub has its
 * token stored, and opening the splash must fill BocaStatic.userAccount, open the central screen
 * and finish the splash.
 */
package ba.bsmart.mbs;

import android.content.Intent;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivitySplash;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void storedTokenLogsInSilentlyAndOpensTheDevices() throws Exception {
        Phone.setUp();
        String token = Backend.createUser("ana", "secret1", "ana@example.com", "Ana", "Anic");
        UserAccount.saveTokenToMemory(Phone.app, token);
        ActivitySplash splash = Phone.open(ActivitySplash.class, new Intent());
        assertTrue(Phone.waitFor(() -> BocaStatic.userAccount != null, 5000));
        assertEquals("Anic", BocaStatic.userAccount.getSurname());
        assertTrue(Phone.next() instanceof ActivityCentral);
        assertTrue(splash.isFinishing());

        // Once the start's delay has passed, no second screen may open, and the stored token must
        // be left exactly as it was.
        Phone.pass(3000);
        assertNull(Phone.next());
        assertEquals(token, UserAccount.retrieveTokenFromMemory(Phone.app));
    }
}
