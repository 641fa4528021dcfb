/*
 * Checks the splash start with a token the Backend stub never issued: the login error toast shows,
 * the login screen opens only after the delay, the saved token ends as an empty string, and no
 * account is kept.
 */
package ba.bsmart.mbs;

import android.content.Intent;

import ba.bsmart.mbs.Activity.ActivityLogin;
import ba.bsmart.mbs.Activity.ActivitySplash;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartWithStaleTokenJobTest {

    @Test
    public void unknownTokenEndsOnTheLoginScreenWithTheTokenCleared() throws Exception {
        Phone.setUp();
        // The user is created but never given this token, so the stored string is not one the
        // backend knows.
        Backend.createUser("ana", "secret1", "ana@example.com", "Ana", "Anic");
        UserAccount.saveTokenToMemory(Phone.app, "staleToken0000000000000000000000");
        Phone.open(ActivitySplash.class, new Intent());
        assertTrue(Phone.waitFor(() -> ShadowToast.showedToast("There was an error logging in. Please, log in again."), 5000));
        // The toast comes first, and the login screen still waits for the clock.
        assertNull(Phone.next());

        Phone.pass(3000);
        assertTrue(Phone.next() instanceof ActivityLogin);
        assertEquals("", UserAccount.retrieveTokenFromMemory(Phone.app));
        assertNull(BocaStatic.userAccount);
    }
}
