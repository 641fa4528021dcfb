/*
 * Drives an FTWIFI screen end to end against a DeviceStandIn reached through login and the device
 * list. It covers power, plus and minus, the seek bar, program mode, holiday mode, pull to
 * refresh, and reopening with no device in focus. Each action is followed by waits on both the
 * device's state and the screen text, so a pass shows that the command reached the device and that
 * its report came back to the screen. Phone.pass moves the app's clock on so that delayed work,
 * such as sending a changed setpoint, can run.
 */
package ba.bsmart.mbs.ftwifi;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Fixtures;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubs.DeviceStandIn;
import stubs.Phone;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.text;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.touch;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FtwifiScreenJobTest {

    @Test
    public void controlsTheDeviceFromItsScreen() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityFTWIFI screen = FtwifiSteps.openScreen(device);
        assertEquals("22.0°", text(screen, R.id.txtFTWIFIWantedTemp));
        assertEquals("21.5°", text(screen, R.id.txtFTWIFICurrentTemp));

        FTWIFI ftwifi = (FTWIFI) BocaStatic.deviceInFocus;
        View power = screen.findViewById(R.id.btnFTWIFIEnable);
        // A tap with no hold does not switch the device: half a second later no command has
        // reached it.
        touch(power, 0);
        // The condition never holds, so this call only lets 500 ms pass.
        Phone.waitFor(() -> false, 500);
        assertNull(device.getLastCommand());
        // Held for 700 ms, the button switches the device off, and the screen then shows OFF in
        // place of a setpoint.
        touch(power, 700);
        until("off", () -> !device.isEnabled() && text(screen, R.id.textviewUnderPower).equals("Hold to turn on"));
        assertEquals("OFF", text(screen, R.id.txtFTWIFIWantedTemp));
        touch(power, 700);
        until("on", () -> device.isEnabled() && text(screen, R.id.textviewUnderPower).equals("Hold to turn off"));

        // Holding plus for 1100 ms moves the shown value from 22.0° to 23.0° before the device has
        // the new value.
        touch(screen.findViewById(R.id.btnFTWIFIActInc), 1100);
        assertEquals("23.0°", text(screen, R.id.txtFTWIFIWantedTemp));
        // A report that arrives while the setpoint is still pending updates the room temperature,
        // but it must not put the shown 23.0° back to the device's 22.0°.
        device.setRoomTemperature(20.5).publish();
        until("a device report in the pause", () -> text(screen, R.id.txtFTWIFICurrentTemp).equals("20.5°"));
        // The pending setpoint reaches the device only after this second of app time.
        Phone.pass(1000);
        until("23.0", () -> device.getSetpoint() == 23.0 && text(screen, R.id.txtFTWIFIWantedTemp).equals("23.0°")
                && ftwifi.getWantedTemperature() == 23.0f);
        // Both minus taps count from the pending value, so 23.0° becomes 22.0°.
        touch(screen.findViewById(R.id.btnFTWIFIActDec), 0);
        touch(screen.findViewById(R.id.btnFTWIFIActDec), 0);
        Phone.pass(1000);
        until("22.0", () -> device.getSetpoint() == 22.0 && text(screen, R.id.txtFTWIFIWantedTemp).equals("22.0°")
                && ftwifi.getWantedTemperature() == 22.0f);
        SeekBar seek = screen.findViewById(R.id.seekBarFTWIFI);
        // This touches the bar at three quarters of its width; the bar maps progress p to 7 +
        // 0.5·p degrees, so progress 42 would mean 28.0°.
        touch(seek, seek.getWidth() * 0.75f, seek.getHeight() / 2f, 0);
        Phone.pass(1000);
        until("seek bar", () -> seek.getProgress() > 40 && device.getSetpoint() == 7 + 0.5 * seek.getProgress());

        screen.findViewById(R.id.buttonProgram).performClick();
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // (DAY_OF_WEEK + 6) % 7 gives tomorrow's row with Monday as 0: Monday (2) gives 1,
        // Tuesday, and Sunday (1) gives 0, Monday.
        String tomorrow = screen.getResources().getStringArray(R.array.dani)[(now.get(Calendar.DAY_OF_WEEK) + 6) % 7];
        // The expected text follows the device's program of 22.0° from 06:00 and 18.0° from 22:00.
        // Before 06:00 the next change is at 06:00 today, before 22:00 it is at 22:00, and after
        // that it is 06:00 tomorrow, named by day.
        String next = hour < 6 ? "22.0° at 06:00 " : hour < 22 ? "18.0° at 22:00 " : "22.0° at 06:00 on " + tomorrow;
        until("program", () -> device.getMode().equals("P") && text(screen, R.id.textViewProgramTurnedOn).equals("Program is on"));
        assertEquals("Next change: " + next, text(screen, R.id.txtFtwifiProgramNextChange));

        Calendar back = (Calendar) now.clone();
        back.add(Calendar.DAY_OF_MONTH, 1);
        back.set(Calendar.HOUR_OF_DAY, 3);
        back.set(Calendar.MINUTE, 0);
        // The return time is sent first and waited for, so holiday mode is switched on with the
        // return time already known.
        ftwifi.sendHolidayReturnTime(back.getTimeInMillis() / 1000, screen);
        until("return time", () -> ftwifi.getHolidayReturnTime() == back.getTimeInMillis() / 1000);
        ftwifi.sendHolidayEnabled(true, screen);
        String date = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.US).format(back.getTime());
        until("holiday", () -> device.isHoliday() && text(screen, R.id.textViewProgramTurnedOn).equals("Holiday mode until " + date));
        // A return at 03:00 tomorrow falls in the night's eco half hours, hence 18.0°, while the
        // setpoint shown during the holiday is 16.0°.
        assertEquals("After return: 18.0° (Program)", text(screen, R.id.txtFtwifiProgramNextChange));
        assertEquals("16.0°", text(screen, R.id.txtFTWIFIWantedTemp));

        // The value is changed without a publish, so only the refresh can bring 19.0° to the
        // screen; the refresh sends the device an empty JSON object.
        device.setRoomTemperature(19);
        Fixtures.pullToRefresh(screen.findViewById(R.id.swipeLayoutFTWIFI));
        until("refresh", () -> text(screen, R.id.txtFTWIFICurrentTemp).equals("19.0°"));
        assertEquals("{}", device.getLastCommand());

        BocaStatic.deviceInFocus = null;
        // Reopened with no device of its kind in focus, the screen closes; a closing screen is not shown.
        ActivityController<ActivityFTWIFI> reopened = Robolectric.buildActivity(ActivityFTWIFI.class, new Intent()).create().start().resume();
        assertTrue(reopened.get().isFinishing());
        reopened.pause();
    }
}
