/*
 * Shows that the central device list follows backend changes only when the user pulls to refresh.
 * A device attached behind the screen stays hidden until the swipe. After the next swipe, a
 * removed device and a newly attached one swap places. The test ends with a refresh whose failure
 * arrives after its screen was destroyed, and it expects the unexpected-error toast.
 */
package ba.bsmart.mbs;

import android.support.v4.widget.SwipeRefreshLayout;

import ba.bsmart.mbs.Activity.ActivityCentral;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshJobTest {

    @Test
    public void devicesAddedAndRemovedInTheBackendFollowTheSwipe() throws Exception {
        ActivityCentral central = Fixtures.loggedIn();
        String ftwifi = Fixtures.attach(new DeviceStandIn("FTWIFI").setRoomTemperature(22.5), "ana");
        // assertFalse expects the wait to run out, which proves the list does not refresh by
        // itself.
        assertFalse(Phone.waitFor(() -> Phone.texts(central).contains("FTWIFI\n"), 1000));

        SwipeRefreshLayout swipe = central.findViewById(R.id.swipeLayout);
        Fixtures.pullToRefresh(swipe);
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("22.5 °"), 10000));
        assertTrue(Phone.texts(central).contains("FTWIFI\n"));
        assertFalse(Phone.texts(central).contains(central.getString(R.string.no_devices)));
        // The spinner must be off again once the load has finished.
        assertFalse(swipe.isRefreshing());

        Backend.device(ftwifi).owners.remove("ana");
        Fixtures.attach(new DeviceStandIn("Thermostat"), "ana");
        Fixtures.pullToRefresh(swipe);
        assertTrue(Phone.waitFor(() -> Phone.texts(central).contains("Thermostat\n") && !Phone.texts(central).contains("FTWIFI\n"), 10000));

        // A second central screen is built so the failing refresh can belong to a screen that is
        // then torn down.
        ActivityController<ActivityCentral> left = Robolectric.buildActivity(ActivityCentral.class).setup();
        Backend.stop(); // the backend fails, and its answer comes after the user has left the screen
        Fixtures.pullToRefresh(left.get().findViewById(R.id.swipeLayout));
        left.pause().stop().destroy();
        assertTrue(Phone.waitFor(() -> ShadowToast.showedToast(central.getString(R.string.unexpected_error)), 10000));
    }
}
