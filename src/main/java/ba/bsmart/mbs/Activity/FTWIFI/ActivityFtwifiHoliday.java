/*
 * Shows and edits a thermostat's holiday settings: whether holiday mode is enabled, the return
 * date and time, the holiday temperature, and the mode and temperature that apply after return.
 * Each edit is sent to the device straight away, after which the screen shows a full-screen wait
 * popup and posts a SAVE_TIME_OUT timeout. Only refreshDeviceInfo, called when the device reports
 * back, redraws the values through showValues and clears the popup, the timeout and any open
 * temperature dialog. If the timeout fires first, saveTimeOut reports failure and shows the
 * temperature dialog again. Callbacks are attached in onResume and removed, together with any
 * pending timeout, in onPause.
 */
package ba.bsmart.mbs.Activity.FTWIFI;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.CustomDialogs.EcoComDialog;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ActivityFtwifiHoliday extends AppCompatActivity implements IDeviceRefresh,IMqttObserver {

    FTWIFI ftwifi;
    View rootView;
    PopupWindow pleaseWaitPopup;
    TextView txtDate;
    Switch switchHolidayEnabled;
    TextView txtTemperature;
    TextView txtTime;
    TextView txtAfterReturn;

    /**
     * Both formats are applied to the same Date, built from the device's return time, which is
     * kept in seconds.
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    Handler handler;

    Runnable runnable;
    /**
     * How long a sent change waits for the device before saveTimeOut reports it as not taken.
     */
    private static final long SAVE_TIME_OUT = 7000; //miliseconds

    /**
     * The temperature dialog being edited; it is kept after a save so saveTimeOut can show it
     * again and refreshDeviceInfo can close it.
     */
    EcoComDialog currentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftwifi_holiday);

        ftwifi = (FTWIFI)BocaStatic.deviceInFocus;



        //pop up save while waiting
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup customView = (ViewGroup)inflater.inflate(R.layout.faderegister, null);
        pleaseWaitPopup = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);


        rootView = findViewById(R.id.layoutActFtHoliday);

        //handler, saveTimeOut
        runnable = new Runnable() {
            public void run() {
                saveTimeOut();
            }
        };
        handler = new Handler();


        txtDate = (TextView) findViewById(R.id.txtHolidayDate);
        switchHolidayEnabled = (Switch)findViewById(R.id.switchHolidayEnabeld);
        txtTemperature = (TextView) findViewById(R.id.txtHolidayTemperature);
        txtTime = (TextView) findViewById(R.id.txtHolidayTime);
        txtAfterReturn = (TextView)findViewById(R.id.txtAfterReturn);





        // Returning true for every event stops the Switch from handling touches itself; only the
        // finger lift sends a request.
        switchHolidayEnabled.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_UP){
                    //the switch itself only changes after the device answers
                    clickedOnSwitchHolidayEnabled();
                }
                return true;
            }
        });

        showValues();
    }

    /**
     * Asks the device to flip holiday mode to the opposite of what the switch shows. Turning it on
     * is refused locally, with a dialog for each case, when the device has no room temperature
     * sensor or the return time is not in the future.
     */
    private void clickedOnSwitchHolidayEnabled() {
        if(!switchHolidayEnabled.isChecked()) {
            if (!ftwifi.isSensorRoomTemperature()) {
                showDialog(getString(R.string.no_therm_holiday_title), getString(R.string.no_therm_holiday_msg));
                return;
            }
        }
        if(!switchHolidayEnabled.isChecked()) {
            // The return time is in seconds, so the current time is divided by 1000 before
            // comparing; a return time equal to now also counts as past.
            if (ftwifi.getHolidayReturnTime() <= Calendar.getInstance().getTimeInMillis()/1000) {
                showDialog(getString(R.string.error), getString(R.string.msg_past_return_time));

                return;
            }
        }

        // The switch is left untouched here; the popup and timeout wait for the device's reply,
        // which updates it.
        if(ftwifi.sendHolidayEnabled(!switchHolidayEnabled.isChecked(),getBaseContext())){
            pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY,0,0);
            handler.postDelayed(runnable, SAVE_TIME_OUT);
        }else{
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }

    }

    private void showValues(){

        // An offline device closes the screen instead of showing stale values.
        if(ftwifi.isOnline()){
            switchHolidayEnabled.setChecked(ftwifi.getHolidayEnabled());
            // The return time is stored in seconds, and Date takes milliseconds.
            Date date = new Date(ftwifi.getHolidayReturnTime()*1000);


            txtTime.setText(timeFormat.format(date));

            // Return times below this threshold show the date as not set, while the time field
            // still shows the formatted value.
            if( ftwifi.getHolidayReturnTime()<315532800){
                txtDate.setText(R.string.not_set);
            }
            else{
                txtDate.setText(dateFormat.format(date));
            }
            String tmp = "";
            // The after-return text is filled only when holiday mode is enabled; otherwise it is
            // cleared.
            if(ftwifi.getHolidayEnabled()){
                tmp = getReturnModeAndTemperature();
            }
            txtAfterReturn.setText(tmp);

            txtTemperature.setText(String.format("%3.1f °",ftwifi.getHolidayTemperature()));

        }else{
            finish();
        }

    }

    /**
     * Builds the after-return text from the device mode. In AUTO mode it looks up the program slot
     * at the return time and uses the comfort temperature if that slot is set, otherwise the eco
     * temperature. In any other mode it uses the manual temperature, and it returns an empty
     * string when AUTO mode has no program.
     */
    private String getReturnModeAndTemperature() {
        String returnInfo = "";
        float temperature;

        if(ftwifi.getMode()== FTWIFI.Mode.AUTO){
            //in program mode, comfort or eco depends on the program slot at the return time
            if(ftwifi.getProgram() == null) return "";
            boolean program[][] = ftwifi.getProgram();

            //calendar set to the return time
            Calendar cal = new GregorianCalendar();
            // The long literal keeps the seconds-to-milliseconds multiplication in long
            // arithmetic.
            cal.setTimeInMillis(ftwifi.getHolidayReturnTime()*1000L);
            int weekday = getCurrentWeekday(cal);
            // Each hour has two half-hour slots. A return at 14:45 gives 14*2 + 45/30 = 28 + 1 =
            // 29, and 23:59 gives the last index, 47.
            int slotIndex = (cal.get(Calendar.HOUR_OF_DAY)*2+cal.get(Calendar.MINUTE)/30);

            // Rows are indexed by the Monday-based weekday from getCurrentWeekday.
            boolean isComfort = program[weekday][slotIndex];
            if(isComfort)temperature = ftwifi.getComfortTemperature();
            else         temperature = ftwifi.getEcoTemperature();

            returnInfo = String.format(getString(R.string.return_info_holid_act_placeholder),temperature,getString(R.string.program));
        }else{
            temperature = ftwifi.getManualTemperature();
            returnInfo = String.format(getString(R.string.return_info_holid_act_placeholder),temperature,getString(R.string.manual1));
        }

        return returnInfo;
    }

    /**
     * Runs on the handler when the device has not answered in time. The toast shows only if a save
     * was still waiting, and the dialog hidden at save time is shown again so the user can retry.
     */
    public void saveTimeOut() {
        if(pleaseWaitPopup.isShowing()){
            pleaseWaitPopup.dismiss();
            Toast.makeText(this,getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
        }

        if (currentDialog!=null)
            currentDialog.show();

    }

    /**
     * Opens a date picker on the current return date; the picked date keeps the stored time of day
     * and is sent as the new return time.
     */
    public  void onDateLayoutClikced(View view){

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(ftwifi.getHolidayReturnTime() * 1000);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change; hour and minute stay those of the current
                // return time.
                cal.set(year,monthOfYear,dayOfMonth);
                if(ftwifi.sendHolidayReturnTime(cal.getTimeInMillis()/1000,getBaseContext())){
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                }else{
                    Toast.makeText(getBaseContext(),getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
                }

            }
        }, year, month, day);

        // One second before now, so today stays selectable while past days are blocked.
        dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dpd.show();
    }


    /**
     * Opens a 24-hour time picker on the current return time; the chosen hour and minute replace
     * those of the stored return date before sending.
     */
    public void onTimeClicked(View view){

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(ftwifi.getHolidayReturnTime() * 1000);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY,hourOfDay);
                cal.set(Calendar.MINUTE,minute);
                // Converted back to seconds, the unit the device methods use.
                long returnTime = cal.getTimeInMillis()/1000;
                if(ftwifi.sendHolidayReturnTime(returnTime,getBaseContext())){
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                }else{
                    Toast.makeText(getBaseContext(),getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
                }

            }
        }, hour, minute, true);

        tpd.show();
    }

    /**
     * Opens the holiday temperature dialog, whose Tip depends on the device type: FTWIFI32 gets
     * HOLIDAY_TEMP_5 and every other type gets HOLIDAY_TEMP_7.
     */
    public void onHolidayTempClicked(View view){

        final EcoComDialog dialog ;
        switch (ftwifi.getType()){
            case FTWIFI32:
                dialog = new EcoComDialog(this,ftwifi.getHolidayTemperature(), EcoComDialog.Tip.HOLIDAY_TEMP_5);
                break;
            default:
                dialog = new EcoComDialog(this,ftwifi.getHolidayTemperature(), EcoComDialog.Tip.HOLIDAY_TEMP_7);
        }
        currentDialog = dialog;

        dialog.show();
        dialog.setOnSaveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ftwifi.sendHolidayTemperature(dialog.getValue(),getBaseContext())){
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
                    handler.postDelayed(runnable, SAVE_TIME_OUT);
                    // Hidden rather than dismissed, so saveTimeOut can show it again;
                    // refreshDeviceInfo dismisses it once the device answers.
                    dialog.hide();//skrij ga
                }else{
                    Toast.makeText(getBaseContext(),getString(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setBtnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the reference stops saveTimeOut from reopening a cancelled dialog.
                dialog.dismiss();
                currentDialog = null;
            }
        });



    }

    /**
     * Called when the device reports new data. If a save was waiting, this counts as the answer:
     * the popup closes, the timeout is cancelled and the temperature dialog is closed; otherwise
     * the values are only redrawn.
     */
    @Override
    public void refreshDeviceInfo() {
        if(pleaseWaitPopup.isShowing()){
            pleaseWaitPopup.dismiss();
            showValues();

            handler.removeCallbacksAndMessages(null);
            if(currentDialog!=null){
                currentDialog.dismiss();
                currentDialog =null;
            }

        }else{
            showValues();
        }
    }

    @Override
    public void refreshDeviceCalendar() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // An offline device closes the screen without attaching observers.
        if(!DevicesFragment.checkIfOnlinePopup(false,this))
            finish();
        else{
            MyMqttClient.getInstance(this).attachObserver(this);
            ftwifi.setiDeviceRefresh(this);
            // A save still waiting when the screen was paused gets its timeout again.
            if(pleaseWaitPopup.isShowing())
                handler.postDelayed(runnable, SAVE_TIME_OUT);
        }
    }

    @Override
    protected void onPause() {
        // Detached before super.onPause, so no device or MQTT callback reaches the paused screen;
        // the removed timeout is posted again in onResume if the popup is still up.
        ftwifi.setiDeviceRefresh(null);
        MyMqttClient.getInstance(this).remove(this);
        handler.removeCallbacksAndMessages(null);//toglo ono na slucaj da me uhvati ovde onda da ne pokusa da sakrije ili da napravi error
        super.onPause();
    }

    /**
     * The View overload lets a layout click handler use the normal back behavior.
     */
    public void onBackPressed(View v)
    {
        this.onBackPressed();
    }

    /**
     * Shows a message with a single OK button that only closes it.
     */
    public void showDialog(String title,String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    //0-6 Mo-So
    int getCurrentWeekday(Calendar cal){
        // Maps Calendar.DAY_OF_WEEK to the program row order used in getReturnModeAndTemperature.
        switch (cal.get(Calendar.DAY_OF_WEEK)){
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
            // DAY_OF_WEEK only yields the seven days above, so this branch is not reached for a
            // valid calendar.
            default:
                return 0;
        }
    }

    /**
     * Losing the MQTT connection closes the screen; onPause then removes any pending timeout.
     */
    @Override
    public void mqttDisconnected() {
        finish();
    }

    @Override
    public void mqttConnected() {

    }
}
