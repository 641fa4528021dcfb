/*
 * Lets the user edit the comfort temperature, eco temperature and hysteresis of the thermostat in
 * focus, using seek bars in half-degree steps, and send the changed values to the device. A save
 * covers the screen with a please-wait popup and posts a 20-second timeout. The popup is dismissed
 * either when the device reports back through refreshDeviceInfo or when the timeout shows an
 * error. While the popup is showing, a save is pending, and that state decides how refreshes, the
 * timeout, resuming and the back key behave.
 */
package ba.bsmart.mbs.Activity.Thermostat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

public class ActivityThermostatOptions extends AppCompatActivity implements IDeviceRefresh {

    /**
     * Each seek bar holds its value in half degrees, so progress equals degrees times two.
     */
    SeekBar seekBarCom;
    SeekBar seekBarEco;
    SeekBar seekBarHysteresis;
    View rootView;
    /**
     * This popup fills the screen while a save waits for the device; whether it is showing is the
     * only "save pending" flag this activity keeps.
     */
    PopupWindow pleaseWaitPopup;
    /**
     * The timeout is in milliseconds, so 20 seconds.
     */
    final int SAVE_TIME_OUT=20000;

    Thermostat thermostat;

    TextView txtComTemp;
    TextView txtEcoTemp;
    TextView txtHis;

    Handler handler;
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermostat_options);

        txtComTemp = (TextView) findViewById(R.id.txtThermotecCom);
        txtEcoTemp = (TextView) findViewById(R.id.txtThermotecEco);
        txtHis = (TextView) findViewById(R.id.txtThermotecHis);

        seekBarHysteresis = (SeekBar) findViewById(R.id.seekBarThermotecHys);
        seekBarHysteresis.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 43 shows as "21.5 C". This also fires when showValues calls setProgress
                // and replaces its %3.1f text whenever the progress actually changes.
                txtHis.setText(progress / 2.0f + " C");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarEco = (SeekBar) findViewById(R.id.seekBarThermotecEco);
        seekBarEco.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtEcoTemp.setText(progress / 2.0f + " C");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarCom = (SeekBar) findViewById(R.id.seekBarThermotecCom);
        seekBarCom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                txtComTemp.setText(progress/2.0f + " C");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The cast throws ClassCastException if the device in focus is not a Thermostat.
        thermostat = (Thermostat) BocaStatic.deviceInFocus;

        // This must run after all three seek bars and labels are assigned, because it writes to
        // every one of them.
        showValues();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container =  (ViewGroup) inflater.inflate(R.layout.faderegister, null);
        pleaseWaitPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootView = findViewById(R.id.activity_thermostat_options);

        // Both saveParameters and onResume post this runnable, and refreshDeviceInfo and onPause
        // cancel it.
        runnable = new Runnable() {
            @Override
            public void run() {
                saveTimeOut(getApplicationContext());
            }
        };

        handler = new Handler();
    }

    private void showValues(){
        // If the thermostat is offline, the labels and seek bars keep whatever the layout starts
        // them with.
        if(thermostat.isOnline()){
            txtComTemp.setText(String.format("%3.1f C",thermostat.getComfortTemperature()));
            txtEcoTemp.setText(String.format("%3.1f C",thermostat.getEcoTemperature()));
            txtHis.setText(String.format("%3.1f C",thermostat.getHysteresis()));

            // The int cast truncates, so a hysteresis of 1.3 gives 2.6, which becomes progress 2;
            // saving then sends 1.0 C.
            seekBarHysteresis.setProgress((int)(thermostat.getHysteresis() * 2));
            seekBarEco.setProgress((int) (thermostat.getEcoTemperature() * 2));
            seekBarCom.setProgress((int) (thermostat.getComfortTemperature() * 2));
        }
    }

    public void onCalendarClicked(View v){
        Intent intent = new Intent(this,ActivityThermostatCalendar.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    /**
     * This only has an effect if the popup is still up, which means no device refresh arrived
     * within SAVE_TIME_OUT.
     */
    public void saveTimeOut(Context context) {
        if (pleaseWaitPopup.isShowing()) {
            pleaseWaitPopup.dismiss();
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    public void saveParameters(View v){
        // The progress is converted back to degrees, so progress 43 becomes 21.5.
        Float com = seekBarCom.getProgress() / 2.0f;
        Float eco = seekBarEco.getProgress() / 2.0f;
        Float his = seekBarHysteresis.getProgress() / 2.0f;

        // unchanged values are not sent
        if(com==thermostat.getComfortTemperature())
            com = null;
        if(eco==thermostat.getEcoTemperature())
            eco = null;
        if(his==thermostat.getHysteresis())
            his = null;

        // If nothing changed, nothing is sent and no popup or timeout is started.
        if(com == null && eco == null && his == null)
            return;

        // A false result means the request was not sent, so the error is shown at once instead of
        // waiting for the timeout.
        if(thermostat.sendComEcoHis(this,com,eco,his)){
            pleaseWaitPopup.showAtLocation(rootView, Gravity.NO_GRAVITY,0,0);
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }
        else{
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here lets device updates reach refreshDeviceInfo only while this screen is
        // in the foreground.
        thermostat.setiDeviceRefresh(this);
        // A save still waiting when the screen was paused gets its timeout again.
        if(pleaseWaitPopup.isShowing())
            handler.postDelayed(runnable,SAVE_TIME_OUT);
    }

    @Override
    protected void onPause() {
        thermostat.setiDeviceRefresh(null);
        // This cancels any pending timeout; onResume posts a fresh full 20 seconds if the popup is
        // still showing.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void refreshDeviceInfo() {
        // A showing popup means this refresh answers our own save, so the new device values are
        // loaded into the controls.
        if(pleaseWaitPopup.isShowing()){
            pleaseWaitPopup.dismiss();
            showValues();
            handler.removeCallbacksAndMessages(null);
        }
        else{
            // When no save is pending, the change came from elsewhere, and the controls keep the
            // user's current positions instead of reloading.
            Toast.makeText(this,getString(R.string.someone_else_updated),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void refreshDeviceCalendar() {

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a save is pending, so the screen can't close before the response
        // or the timeout.
        if(pleaseWaitPopup.isShowing())
            return;

        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    }

    /**
     * This is a click handler for a layout button and behaves like the system back key.
     */
    public void onBackPressed(View v){
        onBackPressed();
    }

    public void showDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button only closes the dialog.
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
