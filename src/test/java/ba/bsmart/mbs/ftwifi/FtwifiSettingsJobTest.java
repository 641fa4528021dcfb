/*
 * Opens the FTWIFI settings on a DeviceStandIn and changes every setting once, each time waiting
 * until the device holds the new value and the screen shows it. Number settings share one value
 * dialog: a click on the setting's row opens it, and stepAndSave presses its plus or minus button
 * and then saves. The four switches are flipped by touch, and the overheat limit is reached by a
 * long press. Values without a getter on the device are read from the JSON of its reported
 * parameters.
 */
package ba.bsmart.mbs.ftwifi;

import android.widget.Switch;

import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFISettings;
import ba.bsmart.mbs.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceStandIn;

import static ba.bsmart.mbs.ftwifi.FtwifiSteps.clickRow;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.stepAndSave;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.text;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.touch;
import static ba.bsmart.mbs.ftwifi.FtwifiSteps.until;

@RunWith(RobolectricTestRunner.class)
public class FtwifiSettingsJobTest {

    @Test
    public void eachSettingReachesTheDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn("FTWIFI");
        ActivityFTWIFISettings settings = FtwifiSteps.openSettings(FtwifiSteps.openScreen(device));
        // Every value dialog uses these same button ids, so one pair serves all the rows.
        int plus = R.id.btnThEcoPlus, minus = R.id.btnThEcoMinus;

        clickRow(settings, R.id.txtFTWIFICom);
        stepAndSave(plus, 1);
        until("comfort", () -> device.getComfort() == 22.5 && text(settings, R.id.txtFTWIFICom).equals("22.5 °"));
        clickRow(settings, R.id.txtFTWIFIEco);
        stepAndSave(minus, 1);
        until("eco", () -> device.getEco() == 17.5 && text(settings, R.id.txtFTWIFIEco).equals("17.5 °"));
        clickRow(settings, R.id.txtThermotexAdaptive);
        stepAndSave(plus, 3);
        // Adaptive is read from the parameters' "adaptive" field and shown in minutes.
        until("adaptive", () -> reported(device).getInt("adaptive") == 3 && text(settings, R.id.txtThermotexAdaptive).equals("3 min"));
        clickRow(settings, R.id.txtFTWIFICalib);
        stepAndSave(minus, 1);
        until("calibration", () -> reported(device).getDouble("cal") == -0.5 && text(settings, R.id.txtFTWIFICalib).equals("-0.5 °"));
        clickRow(settings, R.id.txtFTWIFIHis);
        stepAndSave(plus, 1);
        // Hysteresis is shown to one decimal, so a single plus lands on 0.6 °.
        until("hysteresis", () -> device.getHysteresis() == 0.6 && text(settings, R.id.txtFTWIFIHis).equals("0.6 °"));
        clickRow(settings, R.id.txtFTWIFIAntifrostTemp);
        stepAndSave(plus, 1);
        until("antifrost temperature", () -> reported(device).getDouble("antifrost") == 7.5 && text(settings, R.id.txtFTWIFIAntifrostTemp).equals("7.5 °"));

        Switch lock = settings.findViewById(R.id.switchFTWIFIChildLock), antifrost = settings.findViewById(R.id.switchIRWIFIAntifrost);
        Switch backlight = settings.findViewById(R.id.switchBaclight), window = settings.findViewById(R.id.swicthWindow);
        // Each switch is flipped by a tap. The device reports lock as the string "1", freezing and
        // open as numbers, and backlight as a boolean, so each is read with its own getter.
        touch(lock, 0);
        until("child lock", () -> reported(device).getString("lock").equals("1") && lock.isChecked());
        touch(antifrost, 0);
        until("antifrost", () -> reported(device).getInt("freezing") == 0 && !antifrost.isChecked());
        touch(backlight, 0);
        until("backlight", () -> !reported(device).getBoolean("backlight") && !backlight.isChecked());
        touch(window, 0);
        until("window detection", () -> reported(device).getInt("open") == 0 && !window.isChecked());

        // The overheat row does not open on a click: a press held for 2100 ms brings up the value
        // dialog.
        touch(settings.findViewById(R.id.consIRWIFIOverheat), 2100);
        stepAndSave(plus, 1);
        // Only the device is checked here: one plus raises the overheat limit to 81.
        until("overheat temperature", () -> reported(device).getInt("overheat") == 81);
    }

    /**
     * The parameters string is parsed again on every call, so each check sees the latest report.
     */
    private static JSONObject reported(DeviceStandIn device) throws Exception {
        return new JSONObject(device.getParameters());
    }
}
