/*
 * Screen that shows and controls one FTWIFI thermostat. It reads the device object held in
 * BocaStatic.deviceInFocus, paints its state into the views, and sends user changes (power, manual
 * setpoint, program mode) through that object's send methods. Each send shows a full-screen wait
 * popup and schedules a timeout on the shared Handler. A later device callback through
 * refreshDeviceInfo or refreshDeviceCalendar repaints via refreshShowingValues, which dismisses
 * the popup and clears the pending timeouts. Setpoint edits from the buttons and seek bar
 * are held in temporaryWantedTemp and sent only after a one-second pause, while the options menu
 * adds rename, remove, share, settings and Wi-Fi change.
 */
package ba.bsmart.mbs.Activity.FTWIFI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.ActivityChangeWifi;
import ba.bsmart.mbs.Activity.ActivityShareDeviceQR;
import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.enums.WindowDetection;
import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.DeattachDeviceRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;
import ba.bsmart.mbs.api_acces_layer.RenameDeviceRequest;
import ba.bsmart.mbs.helper.RepeatListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implements IDeviceRefresh so the device object can ask for a repaint, and IMqttObserver so the
 * screen learns when the MQTT connection drops.
 */
public class ActivityFTWIFI extends AppCompatActivity implements IDeviceRefresh, IMqttObserver {
    /**
     * Delay after which a swipe refresh with no reply is treated as failed; runnable then fires
     * sendingTimeOut.
     */
    final int SAVE_TIME_OUT = 7000;
    /**
     * Delay after a power, mode or temperature command before runnableTempTimeout repaints and
     * reports no response if the wait popup is still up.
     */
    final int TEMP_TIME_OUT = 7000;
    /**
     * Quiet period after the last setpoint change before sendNewTemp runs; each new change
     * restarts it.
     */
    final int TEMP_SEND = 1000;

    FTWIFI ftwifi;
    /**
     * Grey tint for the power button when the device is off or under freezing protection; it is
     * cleared with null when the device is on or offline.
     */
    PorterDuffColorFilter filter;

    ImageButton btnPower, btnLower, btnIncrease;
    TextView textViewWantedTemp, textViewCurrentTemp, textViewProgramTurnedOn, btnProgram;
    TextView textViewUnderPower;
    private SeekBar seekBar;
    ImageView imgWifiSignalStrenght;
    TextView textViewProgramNextChange;
    ImageView imgHeatingStatus;
    ImageView imgBattery, imgWindow;
    /**
     * Setpoint the user is editing but has not sent yet, with -100f as the sentinel for no pending
     * edit. Increase, decrease and the seek bar write it, sendNewTemp resets it, and onBackPressed
     * refuses to leave while it holds a value.
     */
    float temporaryWantedTemp = -100f;

    TextView textViewFTWIFIName;
    /**
     * Fixed pattern and US locale, so the holiday return time always renders as day/month/year
     * with a 24-hour clock.
     */
    DateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.US);

    /**
     * Full-screen overlay shown while a command waits for the device. refreshShowingValues and the
     * timeouts dismiss it, and onResume skips its repaint while it is showing.
     */
    PopupWindow pleaseWaitPopup;
    View rootView;
    /**
     * Device ID taken from the launching intent's deviceID extra; an empty value means onResume
     * falls back to deviceInFocus.
     */
    private String intentDeviceID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftwifi);

        filter = new PorterDuffColorFilter(getResources().getColor(R.color.inactive_grey), PorterDuff.Mode.SRC_ATOP);

        textViewFTWIFIName = (TextView) findViewById(R.id.textViewFTWIFIName);
        textViewWantedTemp = (TextView) findViewById(R.id.txtFTWIFIWantedTemp);
        textViewCurrentTemp = (TextView) findViewById(R.id.txtFTWIFICurrentTemp);
        textViewProgramTurnedOn = (TextView) findViewById(R.id.textViewProgramTurnedOn);

        btnPower = (ImageButton) findViewById(R.id.btnFTWIFIEnable);
        btnIncrease = (ImageButton) findViewById(R.id.btnFTWIFIActInc);
        btnLower = (ImageButton) findViewById(R.id.btnFTWIFIActDec);
        btnProgram = (TextView) findViewById(R.id.buttonProgram);

        textViewUnderPower = (TextView) findViewById(R.id.textviewUnderPower);
        seekBar = (SeekBar) findViewById(R.id.seekBarFTWIFI);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        imgWifiSignalStrenght = (ImageView) findViewById(R.id.imgFTWIFIWifiStrenght);
        textViewProgramNextChange = (TextView) findViewById(R.id.txtFtwifiProgramNextChange);
        imgHeatingStatus = (ImageView) findViewById(R.id.imgFTWIFIActHeating);

        imgBattery = (ImageView) findViewById(R.id.imgFtwifiBattery);
        imgWindow = (ImageView) findViewById(R.id.imgFtwifiActWindow);

        // Plus and minus use RepeatListener so that holding them repeats the step; power needs a
        // hold rather than a tap, see holdDownPowerListener.
        btnIncrease.setOnTouchListener(repeatListenerIncrease);
        btnLower.setOnTouchListener(repeatListenerDecrease);
        btnPower.setOnTouchListener(holdDownPowerListener);
        btnProgram.setOnClickListener(onProgramListener);

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // The wait popup is built once here and reused for every command, non-focusable and
        // covering the whole screen.
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        pleaseWaitPopup = new PopupWindow(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootView = findViewById(R.id.activ_ftwifi);

        // The three Runnables are created once, so the same instances can be cancelled with
        // removeCallbacks and posted again.
        runnable = new Runnable() {
            @Override
            public void run() {
                sendingTimeOut(getApplicationContext());
            }
        };

        runnableTempTimeout = new Runnable() {
            @Override
            public void run() {
                tempSendTimeout();
            }
        };

        runnableWaitBeforeSendingTemp = new Runnable() {
            @Override
            public void run() {
                sendNewTemp();
            }
        };
        // Single main-thread Handler shared by every timeout and by the send debounce;
        // refreshShowingValues clears the timeouts and onDestroy clears all of it at once.
        handler = new Handler();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbarFTWIFI);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable homeIcon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        homeIcon.setColorFilter(getResources().getColor(R.color.colorPrimaryWhite), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(homeIcon);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayoutFTWIFI);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myUpdateOperation();
            }
        });

        // anim is initialized where it is declared at the end of the class, so it already exists
        // when onCreate runs. It fades the battery icon in and out without end to flag a device
        // with no room sensor.
        anim.setDuration(1000);
        anim.setStartOffset(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        imgBattery.setAnimation(anim);
    }

    /**
     * Power toggle, reached from the hold listener. It is ignored while offline (with a toast) and
     * while freezing protection is on. When sendEnabled reports that the command went out, the
     * wait popup and the 7 s timeout start.
     */
    public void onPowerClick(View view) {
        if (!ftwifi.isOnline()){
            toastNotOnline();
            return;
        }

        if (ftwifi.isFreezingProtection()) return;

        if (ftwifi.sendEnabled(this, !ftwifi.isEnabled())) {
            pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
        }
    }

    /**
     * Raises the pending setpoint by 0.5, starting from the device's wanted temperature if nothing
     * is pending, and clamps at the maximum: with max 30, 29.8 becomes 30 rather than 30.3. In
     * AUTO mode the program owns the setpoint, so the click does nothing.
     */
    public void onIncreaseClick(View view) {
        if (!ftwifi.isOnline()){
            toastNotOnline();
            return;
        }

        if (ftwifi.getMode() == FTWIFI.Mode.AUTO) return;

        try {
            temporaryWantedTemp = (temporaryWantedTemp == -100f ? ftwifi.getWantedTemperature() : temporaryWantedTemp);
            temporaryWantedTemp = (temporaryWantedTemp + 0.5f > ftwifi.getMaxTemperature() ? ftwifi.getMaxTemperature() : temporaryWantedTemp + 0.5f);

            textViewWantedTemp.setText(String.format("%3.1f°", temporaryWantedTemp));
            // Progress maps the setpoint linearly onto 0..max. With min 5, max 30 and max progress
            // 50, 21.5 gives (16.5 / 25) * 50 = 33, and the cast truncates values that fall
            // between steps.
            seekBar.setProgress((int) (((temporaryWantedTemp - ftwifi.getMinTemperature()) / (ftwifi.getMaxTemperature() - ftwifi.getMinTemperature()) * seekBar.getMax())));

            adjustCircleToTemp(temporaryWantedTemp,true);

            // postAtFrontOfQueue returns true once the runnable is queued, and removeCallbacks
            // then drops that copy together with any earlier delayed one. Only the postDelayed
            // below remains, so each click restarts the one-second wait.
            if (handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp)) {
                handler.removeCallbacks(runnableWaitBeforeSendingTemp);
            }
            handler.postDelayed(runnableWaitBeforeSendingTemp, TEMP_SEND);

        } catch (Exception ignored) {
        }
    }

    /**
     * Mirror of onIncreaseClick, stepping down by 0.5 and clamping at the minimum: with min 5, 5.3
     * becomes 5.
     */
    public void onDecreaseClick(View view) {
        if (!ftwifi.isOnline()) {
            toastNotOnline();
            return;
        }

        if (ftwifi.getMode() == FTWIFI.Mode.AUTO) return;
        try {
            temporaryWantedTemp = (temporaryWantedTemp == -100f ? ftwifi.getWantedTemperature() : temporaryWantedTemp);
            temporaryWantedTemp = (temporaryWantedTemp - 0.5f < ftwifi.getMinTemperature() ? ftwifi.getMinTemperature() : temporaryWantedTemp - 0.5f);

            textViewWantedTemp.setText(String.format("%3.1f°", temporaryWantedTemp));
            seekBar.setProgress((int) (((temporaryWantedTemp - ftwifi.getMinTemperature()) / (ftwifi.getMaxTemperature() - ftwifi.getMinTemperature()) * seekBar.getMax())));

            adjustCircleToTemp(temporaryWantedTemp,true);

            if (handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp)) {
                handler.removeCallbacks(runnableWaitBeforeSendingTemp);
            }
            handler.postDelayed(runnableWaitBeforeSendingTemp, TEMP_SEND);

        } catch (Exception ignored) {
        }
    }

    /**
     * Runs after the debounce. It clears the pending value first, so a later edit starts fresh
     * from the device value. It skips the send when the value equals the current wanted
     * temperature, for example after raising and then lowering back.
     */
    private void sendNewTemp() {
        try {
            float newTemp = temporaryWantedTemp != -100f ? temporaryWantedTemp : ftwifi.getWantedTemperature();
            temporaryWantedTemp = -100f;

            if (ftwifi.getWantedTemperature() == newTemp) return;

            // The UI waits only when the send is accepted; otherwise nothing is shown and the old
            // value returns on the next repaint.
            if (ftwifi.sendManualTemperature(newTemp, this)) {
                pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Picks the setpoint circle from bands: below 12, below 19, below 26, and 26 or more. So 19.0
     * falls in the third band, not the second. When isOnline is false the neutral circle is used
     * whatever temp is; refreshShowingValues passes isEnabled here, so an off device also gets it.
     */
    private void adjustCircleToTemp(float temp, boolean isOnline){
        if (!isOnline) {
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_0));
            return;
        }
        if (temp < 12)
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thremotec_1));
        else if (temp < 19)
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_2));
        else if (temp < 26)
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_3));
        else
            textViewWantedTemp.setBackground(getDrawable(R.drawable.thermotec_5));
    }

    /**
     * Command timeout. It tells the user the device did not respond, but only if the wait popup is
     * still up because no device update dismissed it, then repaints from the device object.
     */
    private void tempSendTimeout() {
        if (pleaseWaitPopup != null && pleaseWaitPopup.isShowing()) {
            Toast.makeText(this, getString(R.string.dev_not_respond), Toast.LENGTH_LONG).show();
            pleaseWaitPopup.dismiss();
        }

        refreshShowingValues();
    }

    /**
     * Repaints every view from the FTWIFI object and is the single place where a wait ends. It
     * dismisses the popup, stops the swipe spinner and cancels the running timeouts; a queued
     * setpoint send stays, so the user's edit still goes out after its pause.
     */
    private void refreshShowingValues() {
        //SETTING UP NEW VALUES FIRST
        if (BocaStatic.deviceInFocus instanceof FTWIFI) {
            // If the focused device is no longer an FTWIFI, the device list is reloaded and the
            // screen closes. finish does not return, so the painting below still uses the earlier
            // ftwifi.
            ftwifi = (FTWIFI) BocaStatic.deviceInFocus;
        } else {
            UserAccount.refreshDevices(getApplicationContext());
            finish();
        }

        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        if (pleaseWaitPopup.isShowing())
            pleaseWaitPopup.dismiss();

        // Cancels runnable and runnableTempTimeout; runnableWaitBeforeSendingTemp stays queued.
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnableTempTimeout);

        // The placeholder for a missing reading uses the locale's decimal separator, so it reads
        // --.-° or --,-° to match the formatted numbers.
        final char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // The seek bar has one position per temperature step: min 5, max 30 and step 0.5 give max
        // 50.
        seekBar.setMax((int) ((ftwifi.getMaxTemperature() - ftwifi.getMinTemperature()) / ftwifi.getStepTemp()));

        if (ftwifi.isOnline()) {

            btnPower.setAlpha(1.0f);
            // settingsItem stays null until onCreateOptionsMenu runs, and that method calls this
            // one again.
            if (settingsItem != null)
                settingsItem.setEnabled(true);
            imgWifiSignalStrenght.setVisibility(View.VISIBLE);

            // With a room sensor the reading is shown, and the battery icon appears only under 41
            // percent, with its level set from the percentage; any blinking is stopped first.
            if (ftwifi.isSensorRoomTemperature()) {
                textViewCurrentTemp.setText(String.format("%3.1f°", ftwifi.getCurrentTemperature()));
                if (imgBattery.getAnimation() != null) {
                    imgBattery.getAnimation().cancel();
                }
                if (ftwifi.getBatteryPercentage() != null) {
                    imgBattery.setImageDrawable(getDrawable(R.drawable.battery));
                    imgBattery.setImageLevel(ftwifi.getBatteryPercentage());
                    imgBattery.setAlpha(1.0f);
                    imgBattery.setVisibility(ftwifi.getBatteryPercentage() < 41 ? View.VISIBLE : View.INVISIBLE);
                } else {
                    imgBattery.setVisibility(View.INVISIBLE);
                }
            } else {
                // Without a room sensor but with a battery value, the blinking no_thermostat_sign
                // icon takes the battery icon's place; with neither, the icon is hidden.
                textViewCurrentTemp.setText("--" + decimalSeparator + "-°");
                if (ftwifi.getBatteryPercentage() != null) {
                    imgBattery.setImageDrawable(getDrawable(R.drawable.no_thermostat_sign));

                    anim.reset();
                    imgBattery.startAnimation(anim);
                    imgBattery.setVisibility(View.VISIBLE);
                } else {
                    if (imgBattery.getAnimation() != null) {
                        imgBattery.getAnimation().cancel();
                    }
                    imgBattery.setVisibility(View.INVISIBLE);
                }

            }

            // The window icon level comes from the WindowDetection value, and the view is removed
            // from the layout when detection is NOT_SUPPORTED.
            imgWindow.setImageLevel(ftwifi.getWindowDetection().getValue());
            imgWindow.setVisibility(ftwifi.getWindowDetection() != WindowDetection.NOT_SUPPORTED ? View.VISIBLE : View.GONE);
            if (ftwifi.isGrijanjeOnOff())
                imgHeatingStatus.setVisibility(View.VISIBLE);
            else
                imgHeatingStatus.setVisibility(View.GONE);

            adjustCircleToTemp(ftwifi.getWantedTemperature(),ftwifi.isEnabled());

            if (ftwifi.isEnabled()) {
                btnPower.setColorFilter(null);
                textViewUnderPower.setText(getString(R.string.hold_for_off));

                textViewWantedTemp.setText(String.format("%3.1f°", ftwifi.getWantedTemperature()));
                // Holiday mode takes precedence over AUTO and MANUAL. The controls are hidden and
                // the return time is shown (stored in seconds, hence * 1000L). The next line gives
                // the mode and temperature that will apply on return.
                if (ftwifi.getHolidayEnabled() != null && ftwifi.getHolidayEnabled()) {
                    btnLower.setVisibility(View.INVISIBLE);
                    btnIncrease.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);
                    btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle_holiday));
                    btnProgram.setTextColor(getResources().getColor(R.color.colorFullTransparent));

                    Date date = new Date(ftwifi.getHolidayReturnTime() * 1000L);
                    String s_date = dateTimeFormat.format(date);
                    textViewProgramTurnedOn.setText(String.format(getString(R.string.holiday_mode_turn_on_main), s_date));
                    textViewProgramTurnedOn.setVisibility(View.VISIBLE);
                    textViewProgramNextChange.setVisibility(View.VISIBLE);
                    textViewProgramNextChange.setText(getReturnModeAndTemperature());
                } else if (ftwifi.getMode() == FTWIFI.Mode.AUTO) {
                    btnLower.setVisibility(View.INVISIBLE);
                    btnIncrease.setVisibility(View.INVISIBLE);
                    seekBar.setVisibility(View.INVISIBLE);

                    btnProgram.setBackground(getResources().getDrawable(R.drawable.program_circle));
                    btnProgram.setTextColor(getResources().getColor(R.color.colorPrimary));
                    textViewProgramTurnedOn.setText(getString(R.string.program_is_turned_on));
                    textViewProgramTurnedOn.setVisibility(View.VISIBLE);
                    textViewProgramNextChange.setVisibility(View.VISIBLE);
                    textViewProgramNextChange.setText(getProgramNewEraString());
                } else if (ftwifi.getMode() == FTWIFI.Mode.MANUAL) {
                    textViewProgramNextChange.setVisibility(View.GONE);
                    btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle));
                    btnProgram.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    btnLower.setVisibility(View.VISIBLE);
                    btnIncrease.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    seekBar.setProgress((int) (((ftwifi.getWantedTemperature() - ftwifi.getMinTemperature()) / (ftwifi.getMaxTemperature() - ftwifi.getMinTemperature()) * seekBar.getMax())));

                    textViewProgramTurnedOn.setVisibility(View.INVISIBLE);

                    if (ftwifi.getManualTemperature() >= ftwifi.getMaxTemperature()) {
                        btnIncrease.setAlpha(0.6f);
                        btnLower.setAlpha(1.0f);
                    } else if (ftwifi.getManualTemperature() <= ftwifi.getMinTemperature()) {
                        btnLower.setAlpha(0.6f);
                        btnIncrease.setAlpha(1.0f);
                    } else {
                        btnIncrease.setAlpha(1.0f);
                        btnLower.setAlpha(1.0f);
                    }
                }
            } else {
                // Device off: the setpoint shows the off text, controls are hidden and the power
                // button is greyed. The text under the program button is set here, and the
                // antifrost switch below decides whether it is visible.
                textViewProgramNextChange.setVisibility(View.GONE);
                textViewUnderPower.setText(getString(R.string.hold_for_on));
                btnPower.setColorFilter(filter);
                textViewWantedTemp.setText(getString(R.string.off));
                btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle));
                btnProgram.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                seekBar.setVisibility(View.INVISIBLE);
                btnLower.setVisibility(View.INVISIBLE);
                btnIncrease.setVisibility(View.INVISIBLE);
                textViewProgramTurnedOn.setText(getString(R.string.zastita_spremna));
                textViewProgramTurnedOn.setVisibility(View.VISIBLE);
            }


            // Runs after the enabled branch so it can override it. ACTIVATED, or NOT_SUPPORTED
            // with the freezing flag set, paints the protection state. ENABLED and DISABLED only
            // show or hide the off-state text and leave an enabled device as painted.
            switch (ftwifi.getAntifrostState()) {
                case NOT_SUPPORTED:
                    if (ftwifi.isFreezingProtection())
                        prikaziFreezingProtectionActivated();
                    break;
                case ENABLED:
                    if (!ftwifi.isEnabled())
                        textViewProgramTurnedOn.setVisibility(View.VISIBLE);
                    break;
                case ACTIVATED:
                    prikaziFreezingProtectionActivated();
                    break;
                case DISABLED:
                    if (!ftwifi.isEnabled())
                        textViewProgramTurnedOn.setVisibility(View.INVISIBLE);
                    break;
            }

            // Signal strength maps 3 and above, 2, 1 and anything lower onto four icons.
            if (ftwifi.getWifiSignalStrenght() >= 3)
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal5));
            else if (ftwifi.getWifiSignalStrenght() == 2)
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal4));
            else if (ftwifi.getWifiSignalStrenght() == 1)
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal3));
            else
                imgWifiSignalStrenght.setImageDrawable(getResources().getDrawable(R.drawable.signal2));

        } else {
            // Offline: every control is hidden, the settings menu item is disabled, the power
            // button is faded to 0.1 and the circle is neutral; the battery blinking is stopped
            // too.
            textViewProgramNextChange.setVisibility(View.GONE);
            imgWifiSignalStrenght.setVisibility(View.INVISIBLE);
            btnPower.setColorFilter(null);
            imgHeatingStatus.setVisibility(View.GONE);
            textViewUnderPower.setText(getString(R.string.dev_offline));
            adjustCircleToTemp(0,false);
            btnProgram.setBackground(getResources().getDrawable(R.drawable.white_circle));
            btnProgram.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            textViewProgramTurnedOn.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            btnLower.setVisibility(View.INVISIBLE);
            btnIncrease.setVisibility(View.INVISIBLE);

            if (settingsItem != null)
                settingsItem.setEnabled(false);
            textViewWantedTemp.setText(getString(R.string.off));
            textViewCurrentTemp.setText("--" + decimalSeparator + "-°");
            btnPower.setAlpha(0.1f);
            if (imgBattery.getAnimation() != null) {
                imgBattery.getAnimation().cancel();
            }
            imgBattery.setVisibility(View.INVISIBLE);
            imgWindow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared by both antifrost cases. It shows the protection texts, hides the setpoint controls
     * and greys the power button; onPowerClick and the program button also refuse input in this
     * state.
     */
    void prikaziFreezingProtectionActivated() {
        textViewProgramTurnedOn.setText(getString(R.string.freezing_act));
        textViewUnderPower.setText(getString(R.string.freez_prot));
        textViewProgramTurnedOn.setVisibility(View.VISIBLE);
        btnLower.setVisibility(View.INVISIBLE);
        btnIncrease.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);
        btnPower.setColorFilter(filter);
    }

    /**
     * Text for the holiday return line. In AUTO it looks up the program slot at the return time;
     * otherwise it reports the manual temperature. It returns empty when there is no program.
     */
    private String getReturnModeAndTemperature() {
        String retVal;
        if (ftwifi.getMode() == FTWIFI.Mode.AUTO) {
            boolean[][] program = ftwifi.getProgram();
            if (program == null) return "";
            //Solving which mode is active at the return time

            Calendar returnCalendar = new GregorianCalendar();
            // The return time is stored in seconds and converted to milliseconds; the calendar
            // uses the default time zone.
            returnCalendar.setTimeInMillis(ftwifi.getHolidayReturnTime() * 1000L);
            int day = getCurrentWeekday(returnCalendar);
            int hour = returnCalendar.get(Calendar.HOUR_OF_DAY);
            // The slot index is two per hour plus one for the second half-hour, so 14:45 gives 14
            // * 2 + 1 = 29 out of 48 per day. A true slot means comfort, false means eco.
            int minInHalf = returnCalendar.get(Calendar.MINUTE) / 30;

            final int minuteInterval = hour * 2 + minInHalf;
            float temp = program[day][minuteInterval] == true ? ftwifi.getComfortTemperature() : ftwifi.getEcoTemperature();
            retVal = String.format(getString(R.string.return_info_holid_act_placeholder), temp, getString(R.string.program));

        } else {
            retVal = String.format(getString(R.string.return_info_holid_act_placeholder), ftwifi.getManualTemperature(), getString(R.string.manual1));
        }
        return retVal;
    }

    /**
     * Turns Calendar's DAY_OF_WEEK constants into the program's Monday-first row index, 0 to 6;
     * any other value maps to 0.
     */
    int getCurrentWeekday(Calendar correctCalendar) {
        switch (correctCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            case Calendar.SUNDAY:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Builds the next program change line: temperature, hour, minute and a day label. The label is
     * dropped when the change falls later today. A change at an earlier slot of the same weekday
     * lies a week ahead, so it keeps the label.
     */
    private String getProgramNewEraString() {
        boolean[][] program = ftwifi.getProgram();
        if (program == null) return "";

        EraObject newEra = newProgramEra();
        if (!newEra.haveValidInfo) return "";

        String dayPrefix = getString(R.string.am) + " ";
        String[] daniUNedelji = getResources().getStringArray(R.array.dani);

        String day = dayPrefix + daniUNedelji[newEra.dayInWeek];
        // Converts a slot back to clock time: slot 35 gives hour 17 and minute 30.
        int hour = newEra.intervalInDay / 2;
        int min = (newEra.intervalInDay % 2) * 30;

        Calendar currentTime = Calendar.getInstance();
        int currentTimeHours = currentTime.get(Calendar.HOUR_OF_DAY);
        int currentTimeMinuteIntervals = currentTime.get(Calendar.MINUTE) / 30;

        if ((getCurrentWeekday(Calendar.getInstance()) == newEra.dayInWeek) && (currentTimeHours * 2 + currentTimeMinuteIntervals < newEra.intervalInDay))
            day = "";

        return String.format(getString(R.string.nextchange), newEra.newIsComfort ? ftwifi.getComfortTemperature() : ftwifi.getEcoTemperature(), hour, min, day);
    }

    /**
     * Scans the program for the first slot after now whose comfort flag differs from the current
     * one. It needs a non-null program, which the caller checks. Eight day passes cover the rest
     * of today, six more days, and today again from midnight, so a change at an earlier slot of
     * today is still found a week ahead. haveValidInfo stays false when the whole week holds one
     * value.
     */
    private EraObject newProgramEra() {
        boolean[][] program = ftwifi.getProgram();

        Calendar c = Calendar.getInstance();
        boolean currentIsComfort = program[getCurrentWeekday(Calendar.getInstance())][c.get(Calendar.HOUR_OF_DAY) * 2 + c.get(Calendar.MINUTE) / 30];

        int upperDayLimit = 8;
        int upperSlotLimit = 48;

        boolean foundNew = false;

        // Scanning starts one slot later: on Tuesday at 10:10 the current slot is 20 and the scan
        // begins at 21. At 23:30 or later the start is 48, so the first day is skipped entirely.
        int startInd = c.get(Calendar.HOUR_OF_DAY) * 2 + 1 + c.get(Calendar.MINUTE) / 30; //Because it has to be the next half-hour interval
        int startWdIndex = getCurrentWeekday(Calendar.getInstance());
        int dayInWeek = 0;
        int sector = 0;
        int i;
        for (i = 0; i < upperDayLimit; i++) {
            for (int j = startInd; j < upperSlotLimit; j++) {
                dayInWeek = (startWdIndex + i) % 7;
                sector = j;
                if (currentIsComfort != program[dayInWeek][sector]) {
                    foundNew = true;
                    break;
                }
            }
            if (foundNew) break;
            // Days after the first are scanned from midnight.
            startInd = 0;
        }


        EraObject nextEra = new EraObject();
        if (foundNew) {
            nextEra.haveValidInfo = true;
            nextEra.dayInWeek = dayInWeek;
            nextEra.intervalInDay = sector;
            nextEra.newIsComfort = program[dayInWeek][sector];

        }

        return nextEra;
    }

    /**
     * Result of newProgramEra: the weekday row and slot of the next change and whether it
     * switches to comfort. The other fields mean something only when haveValidInfo is true.
     */
    class EraObject {
        public int dayInWeek;
        public int intervalInDay;
        public boolean newIsComfort;
        public boolean haveValidInfo = false;
    }

    MenuItem settingsItem;
    MenuItem changeWifi;

    /**
     * Keeps the menu items for later enabling, hides Wi-Fi change for IRWIFI devices, then
     * repaints so the settings item reflects the online state. It relies on ftwifi having been set
     * in onResume.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ftwifi, menu);
        settingsItem = menu.findItem(R.id.settingsFTWIFIMenuItem);
        changeWifi = menu.findItem(R.id.changeWifiFTWIFIMenuItem);
        if (ftwifi.getType() == DeviceTypes.IRWIFI) {
            changeWifi.setVisible(false);
        } else {
            changeWifi.setVisible(true);
        }
        refreshShowingValues();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settingsFTWIFIMenuItem:
                openSettingsOfThisDevice();
                return true;
            case R.id.deleteFTWIFIMenuItem:
                onDeattach();
                return true;
            case R.id.shareFTWIFIMenuItem:
                shareThisDevice();
                return true;
            case R.id.renameFTWIFIMenuItem:
                onRenameDeviceClicked();
                return true;
            case R.id.changeWifiFTWIFIMenuItem:
                changeWifi();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving is blocked while a command waits or an edit is pending. Otherwise it starts
     * ActivityCentral explicitly and finishes this screen instead of using the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        if (pleaseWaitPopup != null && pleaseWaitPopup.isShowing())
            return;
        if (temporaryWantedTemp != -100f) {
            return;
        }

        Intent activCentral = new Intent(this, ActivityCentral.class);
        startActivity(activCentral);
        finish();
    }

    /**
     * Created in onCreate. runnable ends a swipe refresh, runnableTempTimeout ends a command wait,
     * and runnableWaitBeforeSendingTemp sends the debounced setpoint.
     */
    Runnable runnable;
    Runnable runnableTempTimeout;
    Runnable runnableWaitBeforeSendingTemp;
    Handler handler;

    /**
     * Detaches this screen from device refresh callbacks and from MQTT; onResume attaches both
     * again.
     */
    @Override
    protected void onPause() {
        if (ftwifi != null)
            ftwifi.setiDeviceRefresh(null);
        MyMqttClient.getInstance(this).remove(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending timeout and send, so none of them runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Resolves the device: a deviceID extra wins and also becomes deviceInFocus; otherwise the
     * focused device is used if it is an FTWIFI. ftwifi is kept across resumes, so this lookup
     * happens only while it is null. The repaint is skipped while the wait popup shows, leaving
     * that wait to a device update or a timeout.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A failed online check closes the screen, but the rest of this method still runs.
        if (!DevicesFragment.checkIfOnlinePopup(false, this))
            finish();

        MyMqttClient.getInstance(this).attachObserver(this);
        Intent i = getIntent();
        if (i != null) {
            if (i.hasExtra("deviceID")) {
                intentDeviceID = i.getStringExtra("deviceID");
            }
        }

        if (ftwifi == null) {
            if (!intentDeviceID.equals("")) {
                BocaStatic.deviceInFocus = BocaStatic.userAccount.getDeviceWithID(intentDeviceID);
                ftwifi = (FTWIFI) BocaStatic.deviceInFocus;
            } else {
                if (BocaStatic.deviceInFocus instanceof FTWIFI) {
                    ftwifi = (FTWIFI) BocaStatic.deviceInFocus;
                } else {
                    finish();
                    UserAccount.refreshDevices(getApplicationContext());
                }
            }
        }
        // No FTWIFI was found, so the screen closes without painting.
        if (ftwifi == null) {
            finish();
            return;
        }

        textViewFTWIFIName.setText(ftwifi.getName());

        ftwifi.setiDeviceRefresh(this);

        if (!pleaseWaitPopup.isShowing()) {
            refreshShowingValues();
        }
    }

    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Swipe refresh: asks the device for fresh state and arms the 7 s timeout. If the request
     * cannot be sent, the timeout path runs at once.
     */
    private void myUpdateOperation() {
        if (ftwifi.sendRefreshRequest(this)) {
            handler.postDelayed(runnable, SAVE_TIME_OUT);
        } else {
            sendingTimeOut(this);
        }
    }

    /**
     * Handles two cases. A running swipe refresh is stopped with a no-response toast and a
     * repaint. If a command's wait popup is up, it is dismissed and a new refresh starts with the
     * spinner on, so a second silence ends in the first case. The context argument is not used.
     */
    public void sendingTimeOut(Context context) {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, getString(R.string.dev_not_respond), Toast.LENGTH_LONG).show();
            refreshShowingValues();
        }

        if (pleaseWaitPopup.isShowing()) {
            pleaseWaitPopup.dismiss();

            Toast.makeText(this, getString(R.string.dev_not_respond), Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(true);
            myUpdateOperation();
        }
    }

    public void changeWifi() {
        Intent changeWifi = new Intent(this, ActivityChangeWifi.class);
        startActivity(changeWifi);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Passes the device ID as the id extra to the QR share screen.
     */
    public void shareThisDevice() {
        Intent share = new Intent(this, ActivityShareDeviceQR.class);
        share.putExtra("id", ftwifi.getID());
        startActivity(share);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Settings open only while the device is online; no extra is passed, so the settings screen
     * works from its own state.
     */
    public void openSettingsOfThisDevice() {
        if (!ftwifi.isOnline()){
            toastNotOnline();
            return;
        }
        Intent activity = new Intent(this, ActivityFTWIFISettings.class);
        startActivity(activity);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Name rules: 6 to 15 characters, only ASCII letters, digits and underscores, with a letter
     * first. my_room1 passes; 1kitchen gets the start-with-letter error; abc gets the short-name
     * error.
     */
    public void onRenameDeviceClicked() {
        final EditText nameEditText = new EditText(this);
        nameEditText.setText(ftwifi.getName());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.rename_dev))
                .setView(nameEditText)
                .setPositiveButton(getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newName = String.valueOf(nameEditText.getText());
                        if (newName.length() >= 6 && newName.length() <= 15 && isOnlyLettersNumbersUnderscores(newName)) {
                            if (!startsWithLetter(newName)) {
                                showDialog(getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.start_with_letter));
                            } else
                                renameDevice(newName);
                        } else {
                            showDialog(getResources().getString(R.string.error), getString(R.string.dev_name_short));

                        }
                    }
                }).setNegativeButton(getResources().getString(R.string.canel), null)
                .create();
        dialog.show();
    }

    /**
     * Posts the rename through the shared Volley queue behind its own fade popup. On success the
     * local object is renamed and the device list adapter is refreshed; on error only a toast
     * shows and the name is unchanged.
     */
    private void renameDevice(final String newName) {
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_rename_device);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        final PopupWindow fadePopup = new PopupWindow(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);
        fadePopup.showAtLocation((View) findViewById(R.id.activ_ftwifi), Gravity.NO_GRAVITY, 0, 0);

        RenameDeviceRequest renameDeviceRequest = new RenameDeviceRequest(ftwifi.getID(), newName, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dev_name_changed), Toast.LENGTH_LONG).show();
                ftwifi.rename(newName);
                textViewFTWIFIName.setText(ftwifi.getName());
                DevicesFragment.getmAdapter().notifyDataSetChanged();
                fadePopup.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dev_name_error), Toast.LENGTH_LONG).show();
                fadePopup.dismiss();
            }
        });
        RQSingleton.getInstance(this).addToRequestQueue(renameDeviceRequest);

    }

    @Override
    public void refreshDeviceInfo() {
        refreshShowingValues();
    }

    @Override
    public void refreshDeviceCalendar() {
        refreshShowingValues();
    }

    /**
     * Single OK alert used for validation errors; OK just closes it.
     */
    public void showDialog(String title, String poruka) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(poruka)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Detaches the device on the server. Success also clears deviceInFocus; both outcomes reload
     * the device list and close the screen.
     */
    private void removeDevice() {
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_deattach_device);

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        final PopupWindow fadePopup = new PopupWindow(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, false);
        fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);
        fadePopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);

        DeattachDeviceRequest request = new DeattachDeviceRequest(ftwifi.getID(), url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                fadePopup.dismiss();
                BocaStatic.deviceInFocus = null;

                UserAccount.refreshDevices(getApplicationContext());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fadePopup.dismiss();
                UserAccount.refreshDevices(getApplicationContext());
                finish();
            }
        });
        RQSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Asks for confirmation first; only the delete button calls removeDevice.
     */
    public void onDeattach() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.del_dev_title);
        builder.setMessage(R.string.del_dev_mess);
        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        removeDevice();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.canel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * User moves of the seek bar update only the pending setpoint and the display, and the send is
     * scheduled when the finger lifts. Progress 33 of 50 with min 5 and max 30 gives 5 + 0.66 * 25
     * = 21.5. fromUser filters out the setProgress calls made by this class.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;

            float prog = progress;
            float max = seekBar.getMax();
            float per = prog / max;
            float novaProg = per * (ftwifi.getMaxTemperature() - ftwifi.getMinTemperature());
            temporaryWantedTemp = novaProg + ftwifi.getMinTemperature();
            textViewWantedTemp.setText(String.format("%3.1f°", temporaryWantedTemp));
            adjustCircleToTemp(temporaryWantedTemp,true);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Same debounce as the buttons: any queued send is cancelled and a new one is posted
            // one second after release.
            if (handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp)) {
                handler.removeCallbacks(runnableWaitBeforeSendingTemp);
            }
            handler.postDelayed(runnableWaitBeforeSendingTemp, TEMP_SEND);
        }
    };
    /**
     * Built at construction, before onCreate attaches them; the two listeners are given different
     * first delays, 1000 and 500.
     */
    RepeatListener repeatListenerIncrease = new RepeatListener(1000, 200, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onIncreaseClick(null);
        }
    });

    RepeatListener repeatListenerDecrease = new RepeatListener(500, 200, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDecreaseClick(null);
        }
    });
    /**
     * Hold state for the power button. The first click callback only arms it, the next one while
     * armed sends the toggle, and the second listener clears it.
     */
    boolean keepingDown = false;
    RepeatListener holdDownPowerListener = new RepeatListener(650, 50000, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (keepingDown) {
                onPowerClick(null);
            }
            // The flip comes after the check, so the callback that sends also disarms, and a
            // further callback only arms again.
            keepingDown = !keepingDown;
        }
    }, new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            keepingDown = false;

        }
    });

    private void toastNotOnline() {
        Toast.makeText(this, getString(R.string.dev_not_online), Toast.LENGTH_LONG).show();
    }

    /**
     * Whole-string match; the + rejects empty input.
     */
    public boolean isOnlyLettersNumbersUnderscores(String s) {
        return s.matches("[a-zA-Z0-9_]+");
    }

    /**
     * Needs a non-empty string, since charAt(0) throws otherwise; the rename dialog calls it only
     * after the length check.
     */
    public boolean startsWithLetter(String s) {
        char c = s.charAt(0);
        return Character.isLetter(c);
    }

    /**
     * Program button toggles between AUTO and MANUAL. It is refused offline, under freezing
     * protection, in holiday mode and when the device is off. On a successful send the wait popup
     * and the command timeout start.
     */
    TextView.OnClickListener onProgramListener = new TextView.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ftwifi.isOnline()) {
                toastNotOnline();
                return;
            }

            if (ftwifi.isFreezingProtection()) return;
            // A null holiday flag is treated as not on holiday.
            if (ftwifi.getHolidayEnabled() != null && ftwifi.getHolidayEnabled()) return;

            if (!ftwifi.isEnabled()) return;

            FTWIFI.Mode newMode = ftwifi.getMode() == FTWIFI.Mode.AUTO ? FTWIFI.Mode.MANUAL : FTWIFI.Mode.AUTO;

            if (ftwifi.sendMode(getApplicationContext(), newMode)) {
                pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnableTempTimeout, TEMP_TIME_OUT);
            }
        }
    };

    @Override
    public void mqttDisconnected() {
        if (pleaseWaitPopup.isShowing())
            pleaseWaitPopup.dismiss();
        finish();
    }

    @Override
    public void mqttConnected() {
    }

    /**
     * Click target from the layout; it goes through the same blocking rules as system back.
     */
    public void Back(View view) {
        onBackPressed();
    }

    /**
     * Fades from invisible to opaque; onCreate configures it and refreshShowingValues starts and
     * cancels it.
     */
    Animation anim = new AlphaAnimation(0.0f, 1.0f);
}
