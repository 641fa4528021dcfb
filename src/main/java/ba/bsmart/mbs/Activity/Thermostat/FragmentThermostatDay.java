/*
 * Shows one day's heating program as 24 hour buttons, where lit means on and dimmed means off, and
 * lets the user toggle hours and send the program to the thermostat in focus. Day index 7 stands
 * for the whole week. A three-value state tracks the fragment: no edits, user edits, or waiting
 * for the device after a save. That state decides whether refreshHours redraws from the device or
 * keeps the user's toggles. While waiting, the fragment shows the hosting
 * ActivityThermostatCalendar's popup, and a 20-second timeout clears it with an error if no
 * refresh arrives.
 */
package ba.bsmart.mbs.Activity.Thermostat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

public class FragmentThermostatDay extends Fragment {
    private static final String ARG_PARAM_DAY = "day";
    final int SAVE_TIME_OUT=20000;

    /**
     * Values 0 to 6 select one row of the device program, and 7 means the whole week.
     */
    private int day = 0;

    TextView txtDayName;
    /**
     * A button's alpha is its on/off value: exactly 1 means on and 0.2 means off.
     */
    public Button[] buttons = new Button[24];
    public enum stanje {NO_CHANGE,USER_CHANGED,EXPECTING_RESPONSE};
    public stanje state = stanje.NO_CHANGE;
    Button btnSave;

    Runnable runnable;
    Handler handler;

    public FragmentThermostatDay() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_therm_monday, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        txtDayName = (TextView) getView().findViewById(R.id.txtThermotecDayName);
        // The day-name array is indexed by day, so it needs an entry at index 7 for the week
        // fragment.
        txtDayName.setText(getResources().getStringArray(R.array.dani)[day]);
        btnSave = (Button) getView().findViewById(R.id.btnThermotecDaySave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });
        for (int i = 0; i < 24; i++) {
            // Hour buttons are found by the tags "0" to "23"; a missing tag leaves null and
            // setOnClickListener then throws.
            buttons[i] = (Button) getView().findViewWithTag("" + i);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHourClicked(v);
                }
            });
        }
        refreshHours();

        runnable = new Runnable() {
            @Override
            public void run() {
                saveTimeOut(getContext());
            }
        };

        handler = new Handler();
    }

    /**
     * The day travels in the arguments bundle and is read back in onCreate.
     */
    public static FragmentThermostatDay newInstance(int day) {
        FragmentThermostatDay fragment = new FragmentThermostatDay();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            day = getArguments().getInt(ARG_PARAM_DAY);
        }
    }

    public void saveTimeOut(Context context){
        if(state == stanje.EXPECTING_RESPONSE){
            // Returning to USER_CHANGED keeps the unsaved toggles, because refreshHours skips
            // redrawing in that state.
            state = stanje.USER_CHANGED;
            ((ActivityThermostatCalendar) getActivity()).pleaseWaitPopup.dismiss();
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    public void onHourClicked(View v){
        Button btn = (Button) v;
        // Only an alpha of exactly 1 counts as on, so a lit button dims to 0.2 and any other value
        // lights to 1.
        boolean alphaJeJedan = btn.getAlpha() == 1;
        btn.setAlpha(alphaJeJedan ? 0.2f : 1f);
        btnSave.setVisibility(View.VISIBLE);
        state = stanje.USER_CHANGED;
    }

    public void onSaveClicked(View v){
        boolean b[] = new boolean[24];
        for(int i=0;i<24;i++){
            // Each hour's flag is taken from its button's alpha, so b[i] is true when hour i is
            // lit.
            b[i]=buttons[i].getAlpha() == 1;
        }

        if (((Thermostat) BocaStatic.deviceInFocus).sendProgram(day, b, getContext())) {
            // A whole-week save first asks the activity to reset every day's state, before this
            // fragment switches to EXPECTING_RESPONSE.
            if(day==7)
                ((ActivityThermostatCalendar)getActivity()).resetAllDaysToNoChange();
            state = stanje.EXPECTING_RESPONSE;
            ((ActivityThermostatCalendar)getActivity()).pleaseWaitPopup.showAtLocation(((ActivityThermostatCalendar)getActivity()).rootView, Gravity.CENTER,0,0);
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }
    }

    public void refreshHours(){
        // Pending user edits are not overwritten by device data.
        if(state == stanje.USER_CHANGED)
            return;
        else if(state == stanje.EXPECTING_RESPONSE){
            ((ActivityThermostatCalendar) getActivity()).pleaseWaitPopup.dismiss();
            // Reaching here means the awaited response arrived, so the popup and the timeout are
            // cleared before redrawing.
            state  = stanje.NO_CHANGE;
            handler.removeCallbacksAndMessages(null);
        }

        if(day < 7) {
            for(int i=0;i<24;i++){
                if(((Thermostat)BocaStatic.deviceInFocus).getProgram()[day][i])
                    buttons[i].setAlpha(1f);
                else
                    buttons[i].setAlpha(0.2f);
            }
            btnSave.setVisibility(View.INVISIBLE);
        }
        else if(day==7){
            // whole week: hours are shown only when every day has the same program
            boolean prvi[] = ((Thermostat) BocaStatic.deviceInFocus).getProgram()[1];
            boolean allSame =true;
            for(int i=0;i<7;i++) {
                for (int j = 0; j < 24; j++) {
                    if(((Thermostat)BocaStatic.deviceInFocus).getProgram()[i][j] != prvi[j]){
                        allSame = false;
                        break;
                    }
                }
                if(!allSame) break;
            }

            if(allSame){
                for(int j=0;j<24;j++){
                    // Once all days match, day 0's row equals day 1's, so either row draws the
                    // same hours.
                    if(((Thermostat)BocaStatic.deviceInFocus).getProgram()[0][j])
                        buttons[j].setAlpha(1f);
                    else
                        buttons[j].setAlpha(0.2f);
                }
            }
            else{
                for(int j=0;j<24;j++){
                    buttons[j].setAlpha(0.2f);
                }
            }
        }
    }

    /**
     * This clears pending edits and hides Save, so the next refreshHours redraws from the device.
     */
    public void resetToNoChange(){
        state = stanje.NO_CHANGE;
        btnSave.setVisibility(View.INVISIBLE);
    }

    public void showDialog(String title, String message){
        // The OK button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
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
