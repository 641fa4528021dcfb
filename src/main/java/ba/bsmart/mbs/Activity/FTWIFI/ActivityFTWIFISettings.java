/*
 * Shows and edits the settings of the thermostat held in BocaStatic.deviceInFocus. showValues
 * copies the device state into text fields, switches and row visibility, and closes the screen
 * when the device is offline. Each edit calls one of the device's send methods; a true result
 * shows a full-screen wait popup and posts a timeout runnable. The popup then waits for whichever
 * comes first: refreshDeviceInfo, called back by the device, or the timeout. The currentDialog
 * field ties the value dialogs to both outcomes, so a timeout re-shows the hidden dialog and a
 * refresh dismisses it, while a separate Volley request checks the firmware version against the
 * server.
 */
package ba.bsmart.mbs.Activity.FTWIFI;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.CustomDialogs.EcoComDialog;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.CustomStringGetRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;
import ba.bsmart.mbs.helper.RepeatListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Implements IDeviceRefresh so the device can push new state into this screen, and IMqttObserver
 * so a lost broker connection closes it.
 */
public class ActivityFTWIFISettings extends AppCompatActivity implements IDeviceRefresh,IMqttObserver{
    //whether the firmware version still has to be checked on the server
    boolean needsToCheckUpdate = true;
    /**
     * Delay in milliseconds, as taken by Handler.postDelayed, before an unconfirmed save is
     * reported as failed.
     */
    final int SAVE_TIME_OUT = 7000;

    //anchor view for the wait popup
    View rootView;
    /**
     * Timeout task shared by every save; onPause and refreshDeviceInfo remove it with
     * handler.removeCallbacksAndMessages(null).
     */
    Runnable runnable;
    /**
     * Created in onCreate on the UI thread, so the timeout runs on the main thread where it may
     * touch views.
     */
    Handler handler;
    Switch childLockSwitch;
    /**
     * The open value dialog, if any: set when a dialog opens and cleared on cancel or on a
     * confirming refresh. saveTimeOut shows it again, so a failed save returns the user to the
     * dialog.
     */
    EcoComDialog currentDialog;

    /**
     * The device being edited, assigned once in onCreate; every read and every send on this screen
     * goes through this instance.
     */
    FTWIFI ftwifi;

    Switch switchAntifrost;
    Switch switchWindow;
    Button btnUpdate;

    TextView txtBattery;
    TextView txtEcoTemp;
    TextView txtComTemp;
    TextView txtRoomSensor;
    TextView txtOverheat;
    TextView txtHis;
    TextView txtCalib;
    TextView txtAdaptive;
    TextView txtVersion;
    TextView txtUpToDate;
    TextView txtProgHiddenButton;
    //constraint layouts for visibility changes
    ConstraintLayout layoutBattery;
    ConstraintLayout layoutOverheat;
    ConstraintLayout layoutAntifrost;
    ConstraintLayout layoutCalib;
    ConstraintLayout layoutHys;
    ConstraintLayout layoutBacklight;
    ConstraintLayout layoutWindow;
    ConstraintLayout layoutHoliday;
    ConstraintLayout layoutAntiFrostTemp;

    TextView txtAntiFrostTemperature;
    Switch switchBacklight;
    // shown while waiting for the device to confirm new settings
    PopupWindow pleaseWaitPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftwifisettings);
        txtComTemp = (TextView) findViewById(R.id.txtFTWIFICom);
        txtEcoTemp = (TextView) findViewById(R.id.txtFTWIFIEco);
        txtRoomSensor = (TextView) findViewById(R.id.textViewFTWIFIRoomSensor);
        txtOverheat = (TextView) findViewById(R.id.textViewFTWIFIOverheatSensor);
        txtAdaptive = (TextView) findViewById(R.id.txtThermotexAdaptive);
        txtProgHiddenButton = (TextView) findViewById(R.id.txtHiddenFTWIFI);
        txtVersion = (TextView) findViewById(R.id.textViewEldomVersion);
        btnUpdate = (Button) findViewById(R.id.btnEldomUpdate);
        txtUpToDate = (TextView) findViewById(R.id.txtEldomUpToDate);

        layoutCalib = (ConstraintLayout) findViewById(R.id.consFTWIFICalib);
        layoutHys = (ConstraintLayout) findViewById(R.id.consFTWIFIHis);
        txtCalib = (TextView) findViewById(R.id.txtFTWIFICalib);
        txtHis = (TextView) findViewById(R.id.txtFTWIFIHis);

        layoutAntifrost = (ConstraintLayout) findViewById(R.id.consIRWIFIAntifrost);
        layoutOverheat = (ConstraintLayout) findViewById(R.id.consIRWIFIOverheat);
        switchAntifrost = (Switch) findViewById(R.id.switchIRWIFIAntifrost);

        childLockSwitch = (Switch) findViewById(R.id.switchFTWIFIChildLock);
        //Backlight
       layoutBacklight = (ConstraintLayout)findViewById(R.id.consBacklight);
       switchBacklight =(Switch)findViewById(R.id.switchBaclight);

        //Battery status from thermostats
        layoutBattery = (ConstraintLayout)findViewById(R.id.consBatterySettings);
        txtBattery = (TextView)findViewById(R.id.txtBatterySettings);
        //thermostat window
        layoutWindow = (ConstraintLayout) findViewById(R.id.consWindowOpen);
        switchWindow= (Switch)findViewById(R.id.swicthWindow);

        //Holiday mode
        layoutHoliday = (ConstraintLayout)findViewById(R.id.consFtwifiSettingsHoliday);

        // Antifrost temperature values
        layoutAntiFrostTemp = (ConstraintLayout) findViewById(R.id.consFTWIFIAntifrostTemperature);
        txtAntiFrostTemperature = (TextView) findViewById(R.id.txtFTWIFIAntifrostTemp);

        // Casts the globally focused device, so opening this screen while any other device type is
        // in focus throws ClassCastException here.
        ftwifi = (FTWIFI) BocaStatic.deviceInFocus;
        // holding the overheat row opens the hidden overheat settings
        layoutOverheat.setOnTouchListener(hiddenListener);

        // inflate the custom popup layout
        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the popup's root layout params from XML are not applied
        // and the PopupWindow sets its size instead.
        View popupView = layoutInflater.inflate(R.layout.faderegister, null);

        // Match-parent size covers the whole screen during a save; with focusable false, key
        // events such as back still reach the activity, where onBackPressed ignores them while the
        // popup shows.
        pleaseWaitPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);
        // Used only as the anchor for showAtLocation; the popup is placed at 0,0 with no gravity.
        rootView = findViewById(R.id.activity_ftwifi_settings);
        // Posted with SAVE_TIME_OUT after each successful send; it runs only if no refresh removes
        // it first.
        runnable = new Runnable() {
            @Override
            public void run() {
                saveTimeOut(getApplicationContext());
            }
        };
        handler = new Handler();

        //child lock
        childLockSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch by returning true keeps the Switch from toggling itself.
                // On ACTION_UP the inverse of the shown state is sent, and the switch changes only
                // when showValues redraws it from the confirmed device state.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        onChildLockChange.onClick(v);
                        break;
                }
                return true;
            }
        });

        // Same pattern as the child lock: the toggle is sent on ACTION_UP and the switch is
        // only redrawn from device state.
        switchAntifrost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        clickedOnSwitch();
                        break;
                }
                return true;
            }
        });

        switchBacklight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        clickedOnBacklightSwitch();
                        break;
                }
                return true;
            }
        });

        switchWindow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        clickedOnWindowSwitch();
                        break;
                }
                return true;
            }
        });

        // Fills the screen once from the device's current state; later updates arrive through
        // refreshDeviceInfo.
        showValues();
    }

    /**
     * Sends the opposite of the shown state; for example, a checked switch sends false. A true
     * result from sendAntifrost starts the wait, while false shows an error alert at once and
     * leaves the switch as it was.
     */
    private void clickedOnSwitch(){
        if (ftwifi.sendAntifrost(!switchAntifrost.isChecked(), getBaseContext())){
            pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }else {
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    /**
     * Same send-then-wait flow as clickedOnSwitch, for the backlight flag.
     */
    private void clickedOnBacklightSwitch(){
        if(ftwifi.sendBacklight(!switchBacklight.isChecked(),getBaseContext())){
            pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }else {
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    /**
     * Same flow for window detection; the switch is checked for both open and closed window
     * states, so toggling from either sends false.
     */
    private void clickedOnWindowSwitch(){
        if(ftwifi.sendWindow(!switchWindow.isChecked(),getBaseContext())){
            pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }else {
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    /**
     * Called on create and on each device refresh. It closes the activity whenever the device
     * reports offline, which also covers a device going offline while the screen is open.
     */
    private void showValues() {
        if (ftwifi.isOnline()) {
            // %3.1f uses the default locale, so 21.5 shows as "21.5 °" or "21,5 °" depending on
            // the phone's settings.
            txtComTemp.setText(String.format("%3.1f °", ftwifi.getComfortTemperature()));
            txtEcoTemp.setText(String.format("%3.1f °", ftwifi.getEcoTemperature()));
            childLockSwitch.setChecked(ftwifi.isChildLock());
            // Runs on every refresh but returns at once once a version check has succeeded.
            checkIfUpdateIsNecessary();
            txtRoomSensor.setTextColor(ftwifi.isSensorRoomTemperature() ? getResources().getColor(R.color.colorGreenActive) : getResources().getColor(R.color.colorRedError));
            txtRoomSensor.setText(ftwifi.isSensorRoomTemperature() ? getString(R.string.active_sens) : getString(R.string.not_detected));
            //Battery status
            if(ftwifi.getBatteryPercentage()!=null && ftwifi.isSensorRoomTemperature() ){
                // The battery row appears only when a percentage is reported and the room sensor
                // is active; otherwise it is removed from the layout. The value must exceed 40 to
                // show green: 41 is green, while 40 and below are red.
                txtBattery.setText(ftwifi.getBatteryPercentage() + "%");
                txtBattery.setTextColor(ftwifi.getBatteryPercentage() > 40 ? getResources().getColor(R.color.colorGreenActive) : getResources().getColor(R.color.colorRedError));
                layoutBattery.setVisibility(View.VISIBLE);
            }else {
                layoutBattery.setVisibility(View.GONE);
            }

            // Any overheat state other than the three listed removes the row, which also removes
            // the long-press target that opens the hidden overheat menu.
            switch (ftwifi.getSensorOverheat()) {
                default:
                    layoutOverheat.setVisibility(View.GONE);
                    break;
                case ACTIVE:
                    txtOverheat.setTextColor(getResources().getColor(R.color.colorGreenActive));
                    txtOverheat.setText(getString(R.string.active_sens));
                    layoutOverheat.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    txtOverheat.setTextColor(getResources().getColor(R.color.colorRedError));
                    txtOverheat.setText(getString(R.string.error_sens));
                    layoutOverheat.setVisibility(View.VISIBLE);
                    break;
                case OVERHEATING:
                    txtOverheat.setTextColor(getResources().getColor(R.color.colorOrangeOverheat));
                    txtOverheat.setText(getString(R.string.overheating));
                    layoutOverheat.setVisibility(View.VISIBLE);
                    break;
            }

            // ACTIVATED and ENABLED both show the switch on. The temperature row uses INVISIBLE
            // rather than GONE, so it keeps its space in the layout while hidden.
            switch (ftwifi.getAntifrostState()) {
                case ACTIVATED:
                case ENABLED:
                    switchAntifrost.setChecked(true);
                    layoutAntifrost.setVisibility(View.VISIBLE);
                    if(ftwifi.getAntifrostTemperature() != null){
                        txtAntiFrostTemperature.setText(String.format("%3.1f °", ftwifi.getAntifrostTemperature()));
                        layoutAntiFrostTemp.setVisibility(View.VISIBLE);
                    }else{
                        layoutAntiFrostTemp.setVisibility(View.INVISIBLE);
                    }
                    break;
                case DISABLED:
                    switchAntifrost.setChecked(false);
                    layoutAntiFrostTemp.setVisibility(View.INVISIBLE);
                    layoutAntifrost.setVisibility(View.VISIBLE);
                    break;
                // An antifrost state outside the listed three removes the whole antifrost row
                // along with its switch.
                default:
                    layoutAntiFrostTemp.setVisibility(View.INVISIBLE);
                    layoutAntifrost.setVisibility(View.GONE);
                    break;
            }
            // A positive value is shown in minutes, so 30 gives "30 min"; zero or less shows the
            // off string.
            txtAdaptive.setText(ftwifi.getAdaptiveAutomaticProgram() > 0 ? ftwifi.getAdaptiveAutomaticProgram() + " min" : getString(R.string.off));
            // Calibration and hysteresis are nullable; a null value removes the row instead of
            // formatting a missing number.
            if (ftwifi.getTemperatureCalibration() != null) {
                layoutCalib.setVisibility(View.VISIBLE);
                txtCalib.setText(String.format("%3.1f °", ftwifi.getTemperatureCalibration()));
            } else {
                layoutCalib.setVisibility(View.GONE);
            }
            if (ftwifi.getHysteresis() != null) {
                layoutHys.setVisibility(View.VISIBLE);
                txtHis.setText(String.format("%3.1f °", ftwifi.getHysteresis()));
            } else {
                layoutHys.setVisibility(View.GONE);
            }
            // getBacklight returns a nullable Boolean; the null check hides the row and keeps
            // setChecked from unboxing null.
            if (ftwifi.getBacklight() !=null){
                layoutBacklight.setVisibility(View.VISIBLE);
                switchBacklight.setChecked(ftwifi.getBacklight());
            }else {
                layoutBacklight.setVisibility(View.GONE);
            }

            // WINDOW_CLOSED and WINDOW_OPEN both mean detection is on, so the switch is checked
            // for either; any other state removes the row.
            switch (ftwifi.getWindowDetection()){
                default:
                    layoutWindow.setVisibility(View.GONE);
                    break;
                case DISABLED:
                    switchWindow.setChecked(false);
                    layoutWindow.setVisibility(View.VISIBLE);
                    break;
                case WINDOW_CLOSED:
                case WINDOW_OPEN:
                    switchWindow.setChecked(true);
                    layoutWindow.setVisibility(View.VISIBLE);
                    break;
            }

            // The holiday entry shows only when the device reports support; onHolidayClicked opens
            // its screen.
            layoutHoliday.setVisibility(ftwifi.isHolidayAvailable()?View.VISIBLE:View.GONE);

        } else
            finish();
    }

    /**
     * Runs from the posted runnable when no refresh confirmed the save in time. The toast appears
     * only if the popup is still up, and a dialog hidden by its save button is shown again so the
     * user can retry or cancel.
     */
    public void saveTimeOut(Context context) {
        if (pleaseWaitPopup.isShowing()) {
            pleaseWaitPopup.dismiss();
            Toast.makeText(this, getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
        }
        if (currentDialog != null)
            currentDialog.show();
    }

    /**
     * Opens the value dialog preloaded with the current antifrost temperature. On a successful
     * send the dialog is hidden rather than dismissed, so saveTimeOut can bring it back; on
     * failure it stays open with a toast. Cancel dismisses it and clears currentDialog, so a later
     * timeout does not reopen it.
     */
    public void onAntiFrostTempClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, ftwifi.getAntifrostTemperature(), EcoComDialog.Tip.ANTIFROST_TEMP);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendAntifrostTemperature(dialog.getValue(),getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }


    /**
     * Same dialog flow as onAntiFrostTempClicked, for the temperature calibration offset.
     */
    public void onCalibrationClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, ftwifi.getTemperatureCalibration(), EcoComDialog.Tip.KALIBRACIJA);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendTemperatureCalibration(dialog.getValue(),getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Same dialog flow as onAntiFrostTempClicked, for the hysteresis value.
     */
    public void onHysteresisClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, ftwifi.getHysteresis(), EcoComDialog.Tip.HISTERESYS);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendHysteresis(dialog.getValue(),getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * FTWIFI and FTWIFI32 open the ECO dialog type, and every other device type opens ECO_IRWIFI.
     * The save and cancel flow matches the other value dialogs.
     */
    public void onEcoClicked(View view) {
        final EcoComDialog dialog;
        switch (ftwifi.getType()) {
            case FTWIFI:
            case FTWIFI32:
                dialog = new EcoComDialog(this, ftwifi.getEcoTemperature(), EcoComDialog.Tip.ECO);
                break;
            default:
                dialog = new EcoComDialog(this, ftwifi.getEcoTemperature(), EcoComDialog.Tip.ECO_IRWIFI);
        }
        currentDialog = dialog;
        dialog.show();

        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendEco(getBaseContext(), dialog.getValue())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Same type split as onEcoClicked, with COM for FTWIFI and FTWIFI32 and COM_IRWIFI otherwise,
     * for the comfort temperature.
     */
    public void onComClicked(View view) {
        final EcoComDialog dialog;
        switch (ftwifi.getType()) {
            case FTWIFI:
            case FTWIFI32:
                dialog = new EcoComDialog(this, ftwifi.getComfortTemperature(), EcoComDialog.Tip.COM);
                break;
            default:
                dialog = new EcoComDialog(this, ftwifi.getComfortTemperature(), EcoComDialog.Tip.COM_IRWIFI);
        }
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendCom(getBaseContext(), dialog.getValue())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Edits the adaptive program value that showValues displays in minutes; the dialog value is
     * cast to int before sending.
     */
    public void onAdaptiveClicked(View view) {
        final EcoComDialog dialog = new EcoComDialog(this, ftwifi.getAdaptiveAutomaticProgram(), EcoComDialog.Tip.ADAPTIVE);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendAdaptiveMinutes((int) dialog.getValue(),getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * If DevicesFragment.checkIfOnlinePopup returns false, the screen closes. Otherwise it
     * re-registers the MQTT observer and the device callback that onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!DevicesFragment.checkIfOnlinePopup(false, this))
            finish();
        else{
            MyMqttClient.getInstance(this).attachObserver(this);
            ftwifi.setiDeviceRefresh(this);
            // A save still waiting when the screen was paused gets its timeout again.
            if (pleaseWaitPopup.isShowing())
                handler.postDelayed(runnable,SAVE_TIME_OUT);
        }
    }

    /**
     * Unregisters so the device does not call refreshDeviceInfo on a paused screen. It also
     * removes every handler callback, including a pending timeout, which onResume posts again if
     * the popup is still up.
     */
    @Override
    protected void onPause() {
        ftwifi.setiDeviceRefresh(null);
        MyMqttClient.getInstance(this).remove(this);
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Any device refresh while the wait popup shows is taken as confirmation of the pending save.
     * The popup closes, values redraw, the timeout is cancelled and the open dialog is dismissed;
     * without the popup, only the values redraw.
     */
    @Override
    public void refreshDeviceInfo() {
        if (pleaseWaitPopup.isShowing()) {
            pleaseWaitPopup.dismiss();
            showValues();
            // The refresh and the timeout both run on the main thread, so removing callbacks here
            // still happens before a pending timeout can run.
            handler.removeCallbacksAndMessages(null);
            if(currentDialog!=null){
                currentDialog.dismiss();
                currentDialog = null;
            }
        } else {
            showValues();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It routes to onBackPressed() so the
     * wait-popup guard and the slide animation apply.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    /**
     * Opens the calendar screen with a left-slide transition, the reverse of the right slide used
     * when going back.
     */
    public void onCalendarClicked(View view) {
        startActivity(new Intent(this, ActivityFTWIFICalendar.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onHolidayClicked(View view) {
        startActivity(new Intent(this, ActivityFtwifiHoliday.class));
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Back is ignored while a save waits, so the user cannot leave before confirmation or timeout;
     * otherwise the screen closes with a right slide.
     */
    @Override
    public void onBackPressed() {
        if (pleaseWaitPopup.isShowing())
            return;
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    //toggled on each repeat while the overheat row is held down
    boolean keepingDown = false;
    /**
     * Tracing the repeat action: the first call sees false and only sets true; the second sees
     * true, opens the menu and sets false. The menu therefore opens on every second repeat while
     * the row is held, and the release action resets the flag so the count starts over on the next
     * press.
     */
    RepeatListener hiddenListener = new RepeatListener(2000, 50000,
            // repeat action while the row is held
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the longpress action for the button
                    if(keepingDown) {
                        showHiddenMenu();
                    }
                    keepingDown = !keepingDown;
                }
            },
            // release action
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    keepingDown = false;
                }
            }
    );

    /**
     * Held as a field because the child lock touch listener calls it; same send-then-wait flow as
     * clickedOnSwitch.
     */
    View.OnClickListener onChildLockChange = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ftwifi.sendChildLock(!childLockSwitch.isChecked(),getBaseContext())){
                pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                handler.postDelayed(runnable,SAVE_TIME_OUT);
            }else {
                showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
            }
        }
    };

    /**
     * Error alert with an OK button whose handler does nothing; the builder's dialog closes itself
     * on that click.
     */
    public void showDialog(String title, String msg){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Edits the overheat limit and is reached only by holding the overheat row. The dialog value
     * is cast to int before sending, and the rest follows the other value dialogs.
     */
    public void showHiddenMenu() {
        final EcoComDialog dialog = new EcoComDialog(this, ftwifi.getOverheatTemperature(), EcoComDialog.Tip.HIDDEN_OVERHEAT);
        currentDialog = dialog;
        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ftwifi.sendOverheatTemperature((int)dialog.getValue(),getBaseContext())) {
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable,SAVE_TIME_OUT);
                    dialog.hide();
                } else
                    Toast.makeText(getBaseContext(), getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();

            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentDialog = null;
            }
        });
    }

    /**
     * Download URL from the last version check; empty means no update is known, and sendUpdate
     * does nothing while it is empty.
     */
    String updateLink="";
    /**
     * Asks the server whether the device firmware has a newer build. The request path joins the
     * server base, the check path, the device type name and the current software version with
     * slashes. Only a successful response clears needsToCheckUpdate, so after a network error the
     * next showValues call asks again.
     */
    public void checkIfUpdateIsNecessary() {
        if(!needsToCheckUpdate)
            return;
        // Placeholder text with the update button hidden until the response arrives.
        txtVersion.setText("...");
        btnUpdate.setVisibility(View.GONE);
        btnUpdate.setVisibility(View.GONE);
        String path = getString(R.string.debug_server_port_and_url) + getString(R.string.path_check_version) + "/" + ftwifi.getType().getName() + "/" + ftwifi.getSoftwareVersion();
        CustomStringGetRequest stringGetRequest = new CustomStringGetRequest(path , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                needsToCheckUpdate = false;
                // An empty body means up to date; any other body is appended to the download path
                // to build updateLink and reveal the update button.
                if(response.equals("")){
                    // The version is divided by 100 and shown with two decimals in the default
                    // locale, so 105 shows as " 1.05 " with a space on each side.
                    txtVersion.setText(" "+String.format("%.2f ",ftwifi.getSoftwareVersion()/100f));
                    updateLink = "";
                    btnUpdate.setVisibility(View.GONE);
                    txtUpToDate.setVisibility(View.VISIBLE);
                }else {
                    txtVersion.setText(" "+String.format("%.2f ",ftwifi.getSoftwareVersion()/100f));
                    updateLink = getString(R.string.debug_server_port_and_url) +
                            getString(R.string.path_file_download) + response;
                    btnUpdate.setVisibility(View.VISIBLE);
                    txtUpToDate.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                txtVersion.setText(" -" + getString(R.string.error) + "-");
                btnUpdate.setVisibility(View.GONE);
                txtUpToDate.setVisibility(View.GONE);
                updateLink ="";
                error.printStackTrace();
            }
        });

        // Volley delivers both listeners on the main thread, so they may update views directly.
        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(stringGetRequest);
    }

    /**
     * Asks for confirmation before sending the download link to the device. On success the wait
     * popup shows and needsToCheckUpdate is set again, so the next refresh repeats the version
     * check. No timeout is posted here, so the popup stays until a device refresh closes it or
     * onResume posts the timeout.
     */
    public void sendUpdate(View view) {
        if(updateLink.equals(""))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the Alert Dialog Title
        builder.setTitle(R.string.dev_update)
                // Set the Alert Dialog Message
                .setMessage(R.string.updt_msg)
                .setPositiveButton(getString(R.string.proced),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(ftwifi.sendUpdate(updateLink,ActivityFTWIFISettings.this)){
                                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                                    needsToCheckUpdate = true;
                                }else{
                                    Toast.makeText(ActivityFTWIFISettings.this,getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .show();
    }

    @Override
    public void mqttConnected() {

    }

    @Override
    public void mqttDisconnected() {
        // A lost MQTT connection closes the screen, as a device going offline does in showValues.
        finish();
    }

    @Override
    public void refreshDeviceCalendar() {

    }
}
