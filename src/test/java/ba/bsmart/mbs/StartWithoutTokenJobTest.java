/*
 * Checks that the splash with no stored token opens the login screen once three seconds have
 * passed and not earlier, and that a splash left with back and destroyed before then opens
 * nothing.
 */
package ba.bsmart.mbs;

import android.content.Intent;

import ba.bsmart.mbs.Activity.ActivityLogin;
import ba.bsmart.mbs.Activity.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Phone;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartWithoutTokenJobTest {

    @Test
    public void opensTheLoginScreenAfterThreeSeconds() throws Exception {
        Phone.setUp();
        ActivitySplash splash = Phone.open(ActivitySplash.class, new Intent());
        // At 2900 nothing has opened, and the further 100 reaches the three seconds.
        Phone.pass(2900);
        assertNull(Phone.next());
        Phone.pass(100);
        assertTrue(Phone.next() instanceof ActivityLogin);
        assertTrue(splash.isFinishing());

        // Back press and then destroy must cancel this splash's pending screen.
        ActivityController<ActivitySplash> left = Robolectric.buildActivity(ActivitySplash.class, new Intent()).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        Phone.pass(3000);
        assertNull("a screen opened after the user left the start", Phone.next());
    }
}
