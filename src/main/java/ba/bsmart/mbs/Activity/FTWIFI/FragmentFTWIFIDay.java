/*
 * Displays and edits one day's program of the focused FTWIFI device as 48 on/off interval buttons,
 * where full opacity means on and dimmed means off. Tapping a button flips it and marks the
 * fragment USER_CHANGED. Save sends the pattern with sendProgramForDay, shows the activity's wait
 * popup and arms a seven-second timeout. refreshHours repaints from the device program unless
 * edits are pending, and it treats a refresh during a save as the device's answer. Day index 7
 * edits one program shared by all seven days, and the host activity must be
 * ActivityFTWIFICalendar.
 */
package ba.bsmart.mbs.Activity.FTWIFI;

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

import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

public class FragmentFTWIFIDay extends Fragment {

    TextView txtDayName;
    Button btnSave;
    /**
     * Each button is found by its tag, "1" through "48", so the layout must hold exactly these
     * tags.
     */
    final int brojIntervala = 48;
    final int SAVE_TIME_OUT = 7000; //7sec
    private static final String ARG_PARAM_DAY = "day";

    private int day = 0;
    public Button[] buttons = new Button[brojIntervala];
    public stanje state = stanje.NO_CHANGE;
    /**
     * Snapshot of the pattern taken in onDestroyView. While it is non-null, getSavingHours and
     * justSave read it instead of the buttons, and refreshHours restores it when edits are
     * pending.
     */
    private boolean[] oldStanja = null;
    Runnable runnable;
    Handler handler;

    public FragmentFTWIFIDay() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_ftwifiday, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtDayName = (TextView) getView().findViewById(R.id.txtFTWIFIDayName);
        txtDayName.setText(getResources().getStringArray(R.array.dani)[day]);
        btnSave = (Button)getView().findViewById(R.id.btnFTWIFIDaySave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });

        // Tags are 1-based, so tag "1" goes into buttons[0]. A missing tag returns null, and
        // setOnClickListener would then throw.
        for (int i=1; i<(brojIntervala+1); i++){
            buttons[i-1] = ((Button)getView().findViewWithTag(""+i));
            buttons[i-1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHourClicked(v);
                }
            });
        }
        refreshHours();
        runnable= new Runnable() {
            public void run() {
                saveTimeOut(getContext());
            }
        };
        handler= new Handler();
    }

    public static FragmentFTWIFIDay newInstance(int day) {
        FragmentFTWIFIDay fragment = new FragmentFTWIFIDay();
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

    @Override
    public void onDestroyView() {
        // The pattern is captured before the views go away so that unsaved edits can be repainted
        // when the view is rebuilt.
        oldStanja = getSavingHours();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A save timeout still pending must not run against a fragment that is gone.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs SAVE_TIME_OUT ms after a send succeeds. If no refresh has moved the state out of
     * EXPECTING_RESPONSE, it sets the state back to USER_CHANGED so the edits stay pending, and it
     * reports the failure.
     */
    public void saveTimeOut(Context context) {
        if (state == stanje.EXPECTING_RESPONSE) {
            state = stanje.USER_CHANGED;
            ((ActivityFTWIFICalendar)getActivity()).pleaseWaitPopup.dismiss();
            showDialog(getString(R.string.error),getString(R.string.did_not_new_settings));
        }
    }

    public void onHourClicked(View v) {
        Button btn = ((Button)v);
        // Alpha is the only place an interval's value is kept. Any alpha other than exactly 1
        // counts as off and toggles to 1.
        btn.setAlpha((btn.getAlpha() == 1f)?0.2f:1f);
        btnSave.setVisibility(View.VISIBLE);
        state = stanje.USER_CHANGED;
    }

    public void onSaveClicked(View v) {
        boolean[] hours = new boolean[brojIntervala];
        for(int i=0;i<brojIntervala;i++){
            hours[i] = buttons[i].getAlpha() == 1f;
        }
        // The wait and the timeout start only when the send reports success. On false, the state
        // stays USER_CHANGED and the Save button stays visible.
        if (((FTWIFI)BocaStatic.deviceInFocus).sendProgramForDay(getContext(),day,hours)){
            // A day 7 save overwrites every day, so the activity clears each day's pending state.
            if (day == 7){
                ((ActivityFTWIFICalendar)getActivity()).resetAllDaysToNoChange();
            }
            state = stanje.EXPECTING_RESPONSE;
            ((ActivityFTWIFICalendar)getActivity()).pleaseWaitPopup.showAtLocation(((ActivityFTWIFICalendar)getActivity()).rootView, Gravity.CENTER, 0, 0);
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }

    }

    public boolean[] getSavingHours() {

        // A non-null snapshot takes priority over the live buttons. justSave uses the same choice.
        boolean[] hours = oldStanja;

        if (hours == null){
            hours = new boolean[brojIntervala];
            for(int i=0;i<brojIntervala;i++){
                hours[i] = buttons[i].getAlpha() == 1f;
            }
        }
        return hours;
    }

    /**
     * Sends without the popup, the timeout or a state change, and returns only the send result.
     */
    public boolean justSave() { // no check if saved properly
        boolean[] hours = oldStanja;

        if (hours == null){
            hours = new boolean[brojIntervala];
            for(int i=0;i<brojIntervala;i++){
                hours[i] = buttons[i].getAlpha() == 1f;
            }
        }
        return ((FTWIFI)BocaStatic.deviceInFocus).sendProgramForDay(getContext(),day,hours);
    }

    public void refreshHours() {

        // Pending edits win over device data. The snapshot is restored once and then cleared, and
        // the device program is not read.
        if (state == stanje.USER_CHANGED) {
            if (oldStanja != null){
                for(int i=0;i<brojIntervala;i++){
                    if (oldStanja[i]){
                        buttons[i].setAlpha(1f);
                    } else {
                        buttons[i].setAlpha(0.2f);
                    }
                }
                btnSave.setVisibility(View.VISIBLE);
                oldStanja = null;
            }
            return;
        }
        // The buttons are repainted from the device below, so an older snapshot no longer applies.
        oldStanja = null;
        // A refresh that arrives while a save is pending ends the wait and cancels the timeout
        // before the new data is drawn.
        if (state == stanje.EXPECTING_RESPONSE){
            ((ActivityFTWIFICalendar)getActivity()).pleaseWaitPopup.dismiss();
            state = stanje.NO_CHANGE;
            handler.removeCallbacksAndMessages(null);
        }

        // Days 0 to 6 map directly to rows of getProgram().
        if (day < 7) {
            for (int i = 0; i<brojIntervala; i++){
                if (((FTWIFI)BocaStatic.deviceInFocus).getProgram()[day][i]){
                    buttons[i].setAlpha(1f);
                } else {
                    buttons[i].setAlpha(0.2f);
                }
            }
            btnSave.setVisibility(View.INVISIBLE);
        } else if (day == 7){
            // Every row 0 to 6 is compared with row 1, and the loops stop at the first mismatch.
            // For example, if row 3 differs at interval 10, both loops break and all 48 buttons
            // are dimmed.
            boolean isProgramedForAll = true;
            //Checking if is Same Program Selected Every Day
            boolean[] lastProgrammedDay = ((FTWIFI)BocaStatic.deviceInFocus).getProgram()[1] ;
            for (int dan=0; dan <7; dan++){
                for (int sat=0; sat<brojIntervala; sat++){
                    if (((FTWIFI)BocaStatic.deviceInFocus).getProgram()[dan][sat] != lastProgrammedDay[sat]){
                        isProgramedForAll = false;
                        break;
                    }
                }
                if (!isProgramedForAll){
                    break;
                }
            }
            if (isProgramedForAll){
                for (int i = 0; i<brojIntervala; i++){
                    // Every row equals row 1 here, so reading row 0 gives the same pattern.
                    if (((FTWIFI)BocaStatic.deviceInFocus).getProgram()[0][i] == true) {
                        buttons[i].setAlpha(1f);
                    } else {
                        buttons[i].setAlpha(0.2f);
                    }
                }
            } else { //Not Same Hours For All Days
                for (int i = 0; i<brojIntervala; i++){
                    buttons[i].setAlpha(0.2f);
                }
            }
        }
    }

    /**
     * Called by the activity after a day 7 save, and it hides Save without repainting.
     */
    public void resetToNoChange() {
        state = stanje.NO_CHANGE;
        btnSave.setVisibility(View.INVISIBLE);
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * NO_CHANGE shows device data, USER_CHANGED holds unsaved edits, and EXPECTING_RESPONSE waits
     * for refreshHours or the timeout.
     */
    public enum stanje {
        NO_CHANGE, USER_CHANGED, EXPECTING_RESPONSE
    }
}
