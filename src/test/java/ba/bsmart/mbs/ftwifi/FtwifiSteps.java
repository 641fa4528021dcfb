package ba.bsmart.mbs.ftwifi;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFICalendar;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFISettings;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubs.DeviceStandIn;
import stubs.Phone;

import static org.junit.Assert.assertTrue;

/** Steps shared by the FTWIFI job tests: the device screen opened from the list, touches, dialogs, waits. */
public class FtwifiSteps {

    /** Logs in with the device online and opens its screen by the list row's arrow. */
    public static ActivityFTWIFI openScreen(DeviceStandIn device) throws Exception {
        Fixtures.loggedIn(device).findViewById(R.id.imageButtonNextFTWIFI).performClick();
        return (ActivityFTWIFI) Phone.next();
    }

    public static ActivityFTWIFISettings openSettings(ActivityFTWIFI screen) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.settingsFTWIFIMenuItem));
        return (ActivityFTWIFISettings) Phone.next();
    }

    /** A finger down on the view at (x, y), held for the given time of the app's clock, then lifted. */
    public static void touch(View view, float x, float y, long holdMillis) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) Phone.pass(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, holdMillis, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void touch(View view, long holdMillis) {
        touch(view, 1, 1, holdMillis);
    }

    /** Clicks the row (the parent) holding the view with this id. */
    public static void clickRow(Activity activity, int id) {
        ((View) activity.findViewById(id).getParent()).performClick();
    }

    /** In the value dialog shown last: presses the button (plus or minus) the given times, then save. */
    public static void stepAndSave(int button, int times) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < times; i++) dialog.findViewById(button).performClick();
        dialog.findViewById(R.id.btnThEcoSave).performClick();
    }

    /** The week program's page fragment of the day (7 for the whole week). */
    public static Fragment dayPage(ActivityFTWIFICalendar calendar, int day) {
        for (Fragment f : calendar.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("day") == day) return f;
        throw new AssertionError("no page " + day);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        assertTrue(what, Phone.waitFor(condition, 10000));
    }
}
