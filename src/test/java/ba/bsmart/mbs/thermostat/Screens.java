package ba.bsmart.mbs.thermostat;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.R;

import java.util.ArrayList;

import stubs.Phone;

/** Steps the thermostat job tests share: the device's row in the list, its screen, buttons by their text. */
class Screens {

    static View row(Activity central) {
        return ((ListView) central.findViewById(R.id.listviewDevices)).getChildAt(0);
    }

    static ActivityThermostat open(Activity central) throws Exception {
        row(central).findViewById(R.id.imageButtonNext).performClick();
        return (ActivityThermostat) Phone.next();
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.hasOnClickListeners()) { v.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    static boolean shows(Activity activity, String text) throws Exception {
        return Phone.waitFor(() -> Phone.texts(activity).contains(text), 5000);
    }
}
