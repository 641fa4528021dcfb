/*
 * Shows a thermostat's weekly heating program as eight pager pages that cannot be swiped. There is
 * one FragmentFTWIFIDay per weekday at indexes 0 to 6, plus a whole-week page at index 7, all
 * created up front and held in fragments so the activity can read their state directly. On back
 * press it checks which pages the user changed and offers to save, sending either the whole week
 * through page 7 or only the changed days through FTWIFI.sendCertainDays. A save shows a
 * full-screen wait popup and ends either in refreshDeviceCalendar, called back by the device, or
 * in saveTimeOut after SAVE_TIME_OUT. The MQTT observer and the device refresh callback are
 * attached in onResume and detached in onPause.
 */
package ba.bsmart.mbs.Activity.FTWIFI;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.util.ArrayList;
import java.util.List;

public class ActivityFTWIFICalendar extends AppCompatActivity implements IDeviceRefresh,IMqttObserver {
    /**
     * Seven day pages plus one whole-week page; this also sizes the fragments array and the
     * adapter count.
     */
    private static final int NUM_PAGES = 8;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private FTWIFI ftwifi;
    public PopupWindow pleaseWaitPopup;
    Runnable runnable;
    Handler handler;
    /**
     * How long a save waits for the device to answer before saveTimeOut reports that the settings
     * were not taken.
     */
    final int SAVE_TIME_OUT = 7000; //miliseconds
    View rootView;
    /**
     * Set when the user confirms a save from the back-press dialog, so the next calendar refresh
     * from the device closes the screen; saveTimeOut clears it.
     */
    boolean gettingOut = false;
    /**
     * Built once in onCreate and returned by the adapter, so the same instances are both shown and
     * queried for their state and hours when saving.
     */
    private FragmentFTWIFIDay[] fragments = new FragmentFTWIFIDay[NUM_PAGES];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftwificalendar);
        // The device comes from the shared focus field and is assumed to be an FTWIFI; the cast
        // fails otherwise.
        ftwifi = (FTWIFI)BocaStatic.deviceInFocus;

        // Without a program there is nothing to show, so the activity is asked to finish, but the
        // rest of onCreate still runs.
        if(ftwifi.getProgram()==null)
            finish();

        for(int day = 0;day<NUM_PAGES;day++){    //0-6 for every day, 7 SyncProgram
            fragments[day] = FragmentFTWIFIDay.newInstance(day);
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeps all seven other pages alive, so every fragment stays attached when refreshHours is
        // called and when its state is read.
        mPager.setOffscreenPageLimit(NUM_PAGES - 1);


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabDotsFTWIFI);
        tabLayout.setupWithViewPager(mPager, true);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup customView = (ViewGroup)inflater.inflate(R.layout.faderegister, null);
        pleaseWaitPopup = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootView = findViewById(R.id.activity_ftwifi_calendar);

        // Posted with SAVE_TIME_OUT after a send is accepted, and removed when the device answers.
        runnable = new Runnable() {
            public void run() {
                saveTimeOut(getBaseContext());
            }
        };
        handler = new Handler();

        //Onemoguceno klizanje...
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        for(int i = 0; i<linearLayout.getChildCount();i++){
            View tabView = linearLayout.getChildAt(i);
            // Returning true consumes every touch on the tab dots, so tapping a dot cannot switch
            // pages.
            tabView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Leaves when the device is offline; the observers below are still attached and are later
        // detached in onPause.
        if(!DevicesFragment.checkIfOnlinePopup(false,this))
            finish();

        MyMqttClient.getInstance(this).attachObserver(this);
        BocaStatic.deviceInFocus.setiDeviceRefresh(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyMqttClient.getInstance(this).remove(this);
        // Clearing the callback stops the device from calling back into a paused activity.
        BocaStatic.deviceInFocus.setiDeviceRefresh(null);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands out the prebuilt instance for the position instead of creating a new fragment.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    @Override
    public void refreshDeviceInfo() {

    }

    @Override
    public void refreshDeviceCalendar() {
        // Any answer from the device cancels the pending save timeout.
        handler.removeCallbacksAndMessages(null);
        if(gettingOut){
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

        }
        // Each page redraws its hours from the device data just received.
        for(int day = 0;day<NUM_PAGES;day++){
            fragments[day].refreshHours();
        }


    }

    @Override
    public void onBackPressed() {
        //ako je animacija roletina aktivna ili je user vec dao command onda da se ne desava nista
        if(pleaseWaitPopup.isShowing()){
            return;
        }


        // The first flag is set when the whole-week page was edited, the second when any single
        // day was edited.
        boolean sve_se_promjenilo = false;
        boolean doslo_do_promjene = false;
        if(fragments[7].state== FragmentFTWIFIDay.stanje.USER_CHANGED )
            sve_se_promjenilo = true;
        // Once one day is found changed the flag stays true, so the loop ends true if any of days
        // 0 to 6 is USER_CHANGED.
        for(int day = 0;day<7;day++) {
            if(doslo_do_promjene==true || fragments[day].state == FragmentFTWIFIDay.stanje.USER_CHANGED){
                doslo_do_promjene = true;
            }
        }
        if(sve_se_promjenilo||doslo_do_promjene){
            //dialog da li zelite da sacuvate promjene
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pend_chang);
            builder.setMessage(R.string.warning_save);
            builder.setNegativeButton(R.string.no1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                }
            });
            builder.setNeutralButton(getText(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Copied into a final local so the click listener below can read it.
            final boolean finalSve_se_promjenilo = sve_se_promjenilo;
            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Marks a confirmed save as pending, so refreshDeviceCalendar finishes the
                    // activity when the device answers.
                    gettingOut = true;
                    pleaseWaitPopup.showAtLocation(rootView, Gravity.CENTER,0,0);
                    if(finalSve_se_promjenilo){ //"SVE" promjenjeno treba "SVE" da posaljem
                        // When the whole week changed, page 7 sends everything and individual day
                        // edits are ignored; a refused send runs the timeout path at once.
                        if(fragments[7].justSave())
                            handler.postDelayed(runnable, SAVE_TIME_OUT);
                        else
                            saveTimeOut(getBaseContext());
                    }else{ //SAMO POJEDINACNE promjene da posaljem
                        ArrayList<boolean[]> programs = new ArrayList<>();
                        List<Integer> dani = new ArrayList<Integer>();

                        // Collects the index and hours of each changed day in matching order. For
                        // example, if days 1 and 4 changed, arrayDani is {1, 4} and arrayPrograms
                        // has two rows.
                        for(int day = 0;day<7;day++){
                            if(fragments[day].state == FragmentFTWIFIDay.stanje.USER_CHANGED){
                                programs.add(fragments[day].getSavingHours());
                                dani.add(day);
                            }
                        }

                        //convert to regulaer array
                        Integer[] arrayDani = dani.toArray(new Integer[dani.size()]);
                        boolean[][] arrayPrograms = programs.toArray(new boolean[dani.size()][]);

                        // The timeout starts only when the send was accepted. Otherwise the
                        // timeout path runs at once: the popup closes and gettingOut is cleared.
                        if(ftwifi.sendCertainDays(getBaseContext(),arrayDani,arrayPrograms)){
                            handler.postDelayed(runnable, SAVE_TIME_OUT);
                        } else
                            saveTimeOut(getBaseContext());


                    }


                }
            });

            // Returns after showing the dialog; whether the screen closes then depends on the
            // button chosen.
            builder.show();

            return;
        }
        //pusti me kuci
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void onBackPressed(View v)
    {
        if(pleaseWaitPopup.isShowing())
            return;
        // The View overload lets a layout click handler reuse the same logic, and it is ignored
        // while a save is in progress.
        this.onBackPressed();

    }


    /**
     * Called both when the timeout fires and when a send is refused: it reports failure, hides the
     * wait popup and keeps the user on the screen.
     */
    public void saveTimeOut(Context baseContext) {
        Toast.makeText(baseContext,baseContext.getText(R.string.did_not_new_settings),Toast.LENGTH_LONG).show();
        if (pleaseWaitPopup!=null)
            if(pleaseWaitPopup.isShowing())
                pleaseWaitPopup.dismiss();
        // With this cleared, a later calendar refresh only redraws the pages instead of closing
        // the activity.
        gettingOut = false;
    }


    /**
     * Only days 0 to 6 are reset; the whole-week page at index 7 keeps its state.
     */
    public void resetAllDaysToNoChange(){
        for(int day = 0;day<7;day++){
            fragments[day].resetToNoChange();
        }
    }

    @Override
    public void mqttDisconnected() {
        // Cancels a pending timeout so saveTimeOut cannot run after the activity has finished.
        handler.removeCallbacksAndMessages(null);
        pleaseWaitPopup.dismiss();
        finish();
    }

    @Override
    public void mqttConnected() {

    }
}
