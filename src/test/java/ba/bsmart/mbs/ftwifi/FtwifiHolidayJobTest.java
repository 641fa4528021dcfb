/*
 * Walks the FTWIFI holiday screen. Switching holiday on with no return set shows a past-time
 * error. The return date, three days on, the time 18:30 and the temperature are then picked
 * through dialogs, and each one reaches the device. Finally the switch turns holiday on, showing
 * the after-return text, and off again.
 */
package ba.bsmart.mbs.ftwifi;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Switch;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFtwifiHoliday;
import ba.bsmart.mbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubs.DeviceStandIn;
import stubs.Phone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.clickRow;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.text;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.touch;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtwifiHolidayJobTest {

    @Test
    public void setsTheReturnAndTheTemperatureThenGoesOnHoliday() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        FtwifiSteps.openSettings(FtwifiSteps.openScreen(device)).findViewById(R.id.consFtwifiSettingsHoliday).performClick();
        ActivityFtwifiHoliday holiday = (ActivityFtwifiHoliday) Phone.next();
        assertEquals("Not set", text(holiday, R.id.txtHolidayDate));
        Switch onOff = holiday.findViewById(R.id.switchHolidayEnabeld);
        // Switching on before any return is chosen must be refused with a dialog, which is
        // dismissed so that the next dialogs are the latest.
        touch(onOff, 0);
        assertTrue(Phone.dialogTexts().contains("The return time is in the past."));
        ShadowDialog.getLatestDialog().dismiss();

        Calendar back = Calendar.getInstance();
        back.add(Calendar.DAY_OF_MONTH, 3);
        clickRow(holiday, R.id.txtHolidayDate);
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dates.updateDate(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH));
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected text is day/month/year with a two-digit day and month, formatted with
        // Locale.US so the digits do not depend on the default locale.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(back.getTime());
        until("date", () -> text(holiday, R.id.txtHolidayDate).equals(date));
        clickRow(holiday, R.id.txtHolidayTime);
        TimePickerDialog times = (TimePickerDialog) ShadowDialog.getLatestDialog();
        times.updateTime(18, 30);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The device holds the return time in whole seconds, so the expected value drops seconds
        // and milliseconds before dividing by 1000.
        back.set(Calendar.HOUR_OF_DAY, 18);
        back.set(Calendar.MINUTE, 30);
        back.set(Calendar.SECOND, 0);
        back.set(Calendar.MILLISECOND, 0);
        until("time", () -> device.getHolidayTime() == back.getTimeInMillis() / 1000 && text(holiday, R.id.txtHolidayTime).equals("18:30"));
        clickRow(holiday, R.id.txtHolidayTemperature);
        // Two plus presses and then a save must leave 17 on the device and 17.0 ° on the screen.
        FtwifiSteps.stepAndSave(R.id.btnThEcoPlus, 2);
        until("temperature", () -> device.getHolidayTemperature() == 17 && text(holiday, R.id.txtHolidayTemperature).equals("17.0 °"));

        touch(onOff, 0);
        // The after-return line appears only while holiday is on, and it is empty again once
        // holiday is off.
        until("on", () -> device.isHoliday() && onOff.isChecked() && text(holiday, R.id.txtAfterReturn).equals("After return: 22.0° (manual)"));
        // Going on holiday must not change the return time already sent.
        assertEquals(back.getTimeInMillis() / 1000, device.getHolidayTime());
        touch(onOff, 0);
        until("off", () -> !device.isHoliday() && !onOff.isChecked() && text(holiday, R.id.txtAfterReturn).isEmpty());
    }
}
