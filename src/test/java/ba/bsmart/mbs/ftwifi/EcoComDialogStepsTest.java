/*
 * Checks EcoComDialog's plus and minus buttons and its value text for several Tip kinds, each time
 * building a fresh dialog at a start value and counting the presses.
 */
package ba.bsmart.mbs.ftwifi;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ba.bsmart.mbs.CustomDialogs.EcoComDialog;
import ba.bsmart.mbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EcoComDialogStepsTest {

    /** Shows the dialog at the value, presses plus (positive count) or minus, and gives the value shown. */
    private static String after(EcoComDialog.Tip tip, float value, int presses) {
        // Each call gets its own activity from Robolectric to host the dialog.
        EcoComDialog dialog = new EcoComDialog(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), value, tip);
        dialog.show();
        // The sign of presses picks the button and its absolute value gives the number of clicks;
        // zero presses reads the start value as shown.
        for (int i = 0; i < Math.abs(presses); i++) dialog.findViewById(presses > 0 ? R.id.btnThEcoPlus : R.id.btnThEcoMinus).performClick();
        return ((TextView) dialog.findViewById(R.id.txtThEcoValue)).getText().toString();
    }

    @Test
    public void plusStepsByTheTipsStep() {
        // HISTERESYS steps by 0.1 here: 0.5 plus two steps shows 0.7.
        assertEquals("0.7 °", after(EcoComDialog.Tip.HISTERESYS, 0.5f, 2));
    }

    @Test
    public void plusStopsAtTheUpperBound() {
        assertEquals("35.0 °", after(EcoComDialog.Tip.ECO, 34.8f, 1));
    }

    @Test
    public void minusStepsDown() {
        assertEquals("6.5 °", after(EcoComDialog.Tip.ANTIFROST_TEMP, 7f, -1));
    }

    @Test
    public void minusStopsAtTheLowerBound() {
        assertEquals("-5.0 °", after(EcoComDialog.Tip.KALIBRACIJA, -4.8f, -1));
    }

    @Test
    public void overheatShowsWholeDegreesAndTakesTheStartAsGiven() {
        assertEquals(" 27 °", after(EcoComDialog.Tip.HIDDEN_OVERHEAT, 27f, 0));
    }

    @Test
    public void adaptiveShowsOffAtZeroAndMinutesAbove() {
        // ADAPTIVE starting at 1 reads OFF after one minus and 2 min after one plus.
        assertEquals("OFF", after(EcoComDialog.Tip.ADAPTIVE, 1f, -1));
        assertEquals("  2 min", after(EcoComDialog.Tip.ADAPTIVE, 1f, 1));
    }
}
