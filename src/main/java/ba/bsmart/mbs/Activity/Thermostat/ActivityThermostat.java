/*
 * Shows one thermostat taken from BocaStatic.deviceInFocus and turns taps into commands sent
 * through the Thermostat object: power, wanted temperature in 0.5 °C steps and mode changes, plus
 * rename, share, settings and detach from the menu. Each accepted command shows the full-screen
 * pleaseWaitPopup and posts a timeout on the shared handler. When the device reports back through
 * refreshDeviceInfo, refreshShowingValues redraws the views, dismisses the popup and removes the
 * pending timeouts. Temperature taps collect in temporaryWantedTemp and are sent only after a
 * one-second pause. The activity is the thermostat's refresh listener from onResume until onPause.
 */
package ba.bsmart.mbs.Activity.Thermostat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.mbs.Activity.ActivityShareDeviceQR;
import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.DeattachDeviceRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;
import ba.bsmart.mbs.api_acces_layer.RenameDeviceRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityThermostat extends AppCompatActivity implements IDeviceRefresh {

    protected SwipeRefreshLayout swipeRefreshLayout;

    TextView textViewThermostatName;
    TextView textViewWantedTemp;
    TextView textViewCurrentTemp;
    MenuItem settingsItem;

    ImageButton btnModeManual;
    ImageButton btnModeProgram;

    /**
     * One overlay shared by the mode, temperature and refresh flows; while it shows, back presses
     * are ignored and onResume does not redraw.
     */
    PopupWindow pleaseWaitPopup;
    View rootView;
    /**
     * Every timeout and the delayed temperature send run on this handler, so one
     * removeCallbacksAndMessages(null) in refreshShowingValues cancels them all together.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Milliseconds after a refresh or mode request before sendingTimeOut runs if the device has
     * not answered.
     */
    final int SAVE_TIME_OUT=20000;

    Thermostat thermostat;

    /**
     * TEMP_TIME_OUT is the wait after a temperature send before tempSendTimeout redraws; TEMP_SEND
     * is the pause after the last tap before the value goes out.
     */
    final int TEMP_TIME_OUT=20000;
    final int TEMP_SEND=1000;
    Runnable runnableTempTimeout;
    Runnable runnableWaitBeforeSendingTemp;
    /**
     * -100f is a sentinel for no pending edit; any other value is a target the user has tapped to
     * but that has not been sent yet.
     */
    float temporaryWantedTemp = -100f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thermostat);

        textViewThermostatName = (TextView) findViewById(R.id.textViewThermostatName);
        textViewWantedTemp = (TextView) findViewById(R.id.txtThermotecWantedTemp);
        textViewCurrentTemp = (TextView) findViewById(R.id.txtThermCurrentTemp);
        btnModeManual = (ImageButton) findViewById(R.id.btnThermotecModeManual);
        btnModeProgram = (ImageButton) findViewById(R.id.btnThermotecModeProgram);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);

        pleaseWaitPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootView = findViewById(R.id.activity_thermostat);

        // Timeout for refresh requests and mode changes; it ends in sendingTimeOut.
        runnable = new Runnable() {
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

        handler = new Handler();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarThermostat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.colorPrimaryWhite), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayoutTherm);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myUpdateOperation();
            }
        });
    }

    /**
     * Picks enableThermostat or disableThermostat from isEnabled; any exception from the send is
     * caught and dropped with no message to the user.
     */
    public void onPowerClick(View v) {
        if (thermostat.isOnline()) {
            try {
                if (thermostat.isEnabled())
                    thermostat.disableThermostat(this);
                else
                    thermostat.enableThermostat(this);
            } catch (Exception e) {}

        } else toastNotOnline();
    }

    public void onIncreaseClick(View v) {
        if (thermostat.isOnline()) {
        try {
        // The first tap starts from the device's wanted temperature; later taps build on the
        // pending value, so three quick taps from 21.0 give 22.5.
        temporaryWantedTemp =temporaryWantedTemp!=-100f?temporaryWantedTemp:thermostat.getWantedTemperature();
        // Steps up only while below 30.0, so 29.5 becomes 30.0 and further taps leave it at 30.0.
        temporaryWantedTemp=temporaryWantedTemp<30.0f?temporaryWantedTemp+0.5f:temporaryWantedTemp;
        textViewWantedTemp.setText(String.format("%3.1f °C",temporaryWantedTemp));
        // Let's wait a bit and send new temp
        if(handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp)){handler.removeCallbacks(runnableWaitBeforeSendingTemp);}
        // The line above queues the send at the front and then removes every queued copy of it, so
        // an earlier pending send is dropped; this post restarts the one-second wait, so a run of
        // taps ends in one send.
        handler.postDelayed(runnableWaitBeforeSendingTemp,TEMP_SEND);
        } catch (Exception e) {}
        }
        else toastNotOnline();
    }

    public void onDecreaseClick(View v) {
        if (thermostat.isOnline()) {
           try{
        temporaryWantedTemp =temporaryWantedTemp!=-100f?temporaryWantedTemp:thermostat.getWantedTemperature();
        // Steps down only while above 10.0, so 10.5 becomes 10.0 and it then stays there.
        temporaryWantedTemp=temporaryWantedTemp >10.0f?temporaryWantedTemp-0.5f:temporaryWantedTemp;
        textViewWantedTemp.setText(String.format("%3.1f °C",temporaryWantedTemp));
        // Let's wait a bit and send new temp
        if(handler.postAtFrontOfQueue(runnableWaitBeforeSendingTemp)){handler.removeCallbacks(runnableWaitBeforeSendingTemp);}
        // Same restart of the one-second wait as in onIncreaseClick.
        handler.postDelayed(runnableWaitBeforeSendingTemp,TEMP_SEND);} catch (Exception e) {}
        }

        else toastNotOnline();
    }

    public void onManualClick(View v) {
        if (thermostat.isOnline()) {
            // Mapping: MANUAL and SEMI_AUTO go to AUTO, AUTO goes to SEMI_AUTO.
            Thermostat.Mode mode= Thermostat.Mode.AUTO;
            switch (thermostat.getMode()){
                case MANUAL:mode= Thermostat.Mode.AUTO;break;
                case SEMI_AUTO:mode= Thermostat.Mode.AUTO;  break;
                case AUTO:mode= Thermostat.Mode.SEMI_AUTO; break;
            }
            // The popup and the 20 s timeout start only when sendNewMode reports the request as
            // sent; the device's reply then clears both through refreshShowingValues.
            if(thermostat.sendNewMode(this,mode)){
                handler.postDelayed(runnable, SAVE_TIME_OUT);
                pleaseWaitPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
        } else toastNotOnline();
    }

    public void onProgramClick(View v) {
        if (thermostat.isOnline()) {
            Thermostat.Mode mode = Thermostat.Mode.AUTO;
            // Mapping: MANUAL goes to SEMI_AUTO, SEMI_AUTO and AUTO go to MANUAL.
            switch (thermostat.getMode()){
                case MANUAL:mode= Thermostat.Mode.SEMI_AUTO;break;
                case SEMI_AUTO:mode= Thermostat.Mode.MANUAL;break;
                case AUTO:mode= Thermostat.Mode.MANUAL; break;
            }
            if(thermostat.sendNewMode(this,mode)){
                handler.postDelayed(runnable, SAVE_TIME_OUT);
                pleaseWaitPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
        } else toastNotOnline();
    }

    /**
     * Runs TEMP_TIME_OUT after a temperature send with no reply; the redraw shows the device's
     * last known wanted value rather than the tapped one.
     */
    private void tempSendTimeout(){
        refreshShowingValues();
        if(pleaseWaitPopup.isShowing()){
            pleaseWaitPopup.dismiss();
        }
    }

    private void sendNewTemp() {
       try{
        float temp;
        // Takes the pending value, then clears the sentinel before comparing, so the next tap
        // starts again from the device value.
        if(temporaryWantedTemp!=-100f) temp=temporaryWantedTemp;
        else temp=thermostat.getWantedTemperature();
        temporaryWantedTemp=-100f;
        // Nothing is sent when the taps came back to the current target, e.g. 21.0 up to 21.5 and
        // down to 21.0.
        if(thermostat.getWantedTemperature()==temp) return;
        // On a send reported as successful the overlay covers the screen until a reply or the 20 s
        // timeout.
        if(thermostat.sendNewWantedTemperature(this,temp)){
            pleaseWaitPopup.showAtLocation(rootView,Gravity.NO_GRAVITY , 0, 0);
            handler.postDelayed(runnableTempTimeout,TEMP_TIME_OUT);
        }
       } catch (Exception e) {}
    }

    private void refreshShowingValues(){
        // Takes the current deviceInFocus again, so the values drawn come from the latest
        // Thermostat object.
        if(BocaStatic.deviceInFocus instanceof Thermostat)
            thermostat= (Thermostat) BocaStatic.deviceInFocus;
        else {
            // When the focused device is no longer a thermostat, the device list is reloaded and
            // the activity closes.
            UserAccount.refreshDevices(getApplicationContext());
            finish();
        }
        if ( swipeRefreshLayout.isRefreshing() )
            swipeRefreshLayout.setRefreshing(false);

        if(pleaseWaitPopup.isShowing())
            pleaseWaitPopup.dismiss();
        // Clears every timeout, since a fresh reply makes them moot; a tapped value still waiting
        // for its one-second pause is sent as planned.
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnableTempTimeout);

        // Settings is allowed only while online; settingsItem is null until the menu has been
        // created.
        if (thermostat.isOnline()) {
            if(settingsItem!=null)settingsItem.setEnabled(true);
            textViewCurrentTemp.setText(String.format("%3.1f °C", thermostat.getCurrentTemperature()));
            // AUTO lights only the program button, MANUAL only the manual button, SEMI_AUTO both;
            // dimmed buttons use 0.2 alpha.
            if (thermostat.getMode() == Thermostat.Mode.AUTO) {
                btnModeProgram.setAlpha(1f);
                btnModeManual.setAlpha(0.2f);
            } else if (thermostat.getMode() == Thermostat.Mode.SEMI_AUTO) {
                btnModeProgram.setAlpha(1f);
                btnModeManual.setAlpha(1f);
            } else if (thermostat.getMode() == Thermostat.Mode.MANUAL) {
                btnModeProgram.setAlpha(0.2f);
                btnModeManual.setAlpha(1f);
            }

            if (thermostat.isEnabled()) {
                textViewWantedTemp.setText(String.format("%3.1f °C", thermostat.getWantedTemperature()));
            } else
                textViewWantedTemp.setText("OFF");

        } else {
            if(settingsItem!=null)settingsItem.setEnabled(false);
            textViewWantedTemp.setText("OFF");
            textViewCurrentTemp.setText("--.- °C");
            // Offline, both mode buttons are shown at full alpha and the temperatures are blanked.
            btnModeProgram.setAlpha(1f);
            btnModeManual.setAlpha(1f);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_thermostat, menu);
        // Keeps the settings item so refreshShowingValues can enable or disable it; redrawing here
        // applies that state as soon as the menu exists.
        settingsItem=menu.findItem(R.id.settingsTermostatMenuItem);
        refreshShowingValues();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.settingsTermostatMenuItem:
                openSettingsOfThisDevice();
                return true;
            case R.id.shareTermostatMenuItem:
                shareThisDevice();
                return true;
            case R.id.deleteTermostatMenuItem:
                onDeattach();
                return true;
            case R.id.renameThermostatMenuItem:
                onRenameDeviceClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a command waits for its reply, so the activity cannot close before
        // the timeout or answer.
        if (pleaseWaitPopup.isShowing())
            return;
        finish();
    }

    @Override
    protected void onPause() {
        // Stops device updates from calling into this activity while it is not in front.
        if (thermostat != null)
            thermostat.setiDeviceRefresh(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // thermostat is filled only on the first resume; later resumes keep the same object until
        // refreshShowingValues replaces it.
        if (thermostat == null) {
            if (BocaStatic.deviceInFocus instanceof Thermostat) {
                thermostat = (Thermostat) BocaStatic.deviceInFocus;
            } else {
                finish();
                UserAccount.refreshDevices(getApplicationContext());
                return;
            }
        }

        textViewThermostatName.setText(thermostat.getName());

        thermostat.setiDeviceRefresh(this);
        // Skips the redraw while a command is pending, because the redraw would dismiss the
        // overlay and cancel its timeout.
        if(!pleaseWaitPopup.isShowing()) refreshShowingValues();
    }

    private void myUpdateOperation() {
        // If the refresh request is not sent, the timeout path runs at once; otherwise it waits
        // SAVE_TIME_OUT for a reply.
        if ( ! thermostat.sendRefreshRequest(this) ) {
            sendingTimeOut(this);// sending timed out
        }else  {
            handler.postDelayed(runnable,SAVE_TIME_OUT);
        }
    }

    @Override
    public void refreshDeviceCalendar() {
    }

    /**
     * Two cases. A swipe refresh with no answer marks the device as disconnected, updates the
     * device list and redraws. A pending mode or temperature command with no answer dismisses the
     * overlay, shows the error and starts a new refresh, which arms this timeout again.
     */
    public void sendingTimeOut(Context context) {
        if ( swipeRefreshLayout.isRefreshing() ){
            swipeRefreshLayout.setRefreshing(false);
            showDialog(getString(R.string.error), getString(R.string.dev_not_respond));
            thermostat.connectionLostDueToMqttDisconnect();
            DevicesFragment.getmAdapter().notifyDataSetChanged();
            refreshShowingValues();
        }
        if(pleaseWaitPopup.isShowing()) {
            pleaseWaitPopup.dismiss();
            showDialog(getString(R.string.error), getString(R.string.dev_not_respond));
            swipeRefreshLayout.setRefreshing(true);
            myUpdateOperation();
        }
    }

    public void shareThisDevice() {
        Intent share = new Intent(this, ActivityShareDeviceQR.class);
        // The activity receives the device by its ID under the key "id".
        share.putExtra("id", thermostat.getID());
        startActivity(share);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void openSettingsOfThisDevice() {
        if (thermostat.isOnline()) {
            // The options activity gets no extras, so it has to find the device on its own.
            Intent myIntent = new Intent(this, ActivityThermostatOptions.class);
            startActivity(myIntent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else toastNotOnline();
    }

    public void onRenameDeviceClicked(){
        final EditText nameEditText = new EditText(this);
        nameEditText.setText(thermostat.getName());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(thermostat.getName())
                .setMessage(getResources().getString(R.string.rename_dev))
                .setView(nameEditText)
                .setPositiveButton(getResources().getString(R.string.rename), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = String.valueOf(nameEditText.getText());
                        // Names must be 6 to 15 letters, digits or underscores and start with a
                        // letter: "room_1" passes, "abc" is too short, "1room_" fails the letter
                        // check.
                        if (newName.length() < 6 || newName.length() > 15 || !isOnlyLettersNumbersUnderscores(newName)) {
                            showDialog(getResources().getString(R.string.error), getString(R.string.dev_name_short));
                        }
                        else if (!startsWithLetter(newName)){
                            showDialog(getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.start_with_letter));
                        }
                        else
                            renameDevice(newName);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.canel), null)
                .create();
        dialog.show();
    }

    private void renameDevice(final String newName) {
        // The endpoint is the server base from resources plus the rename path.
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_rename_device);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        final PopupWindow popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.setAnimationStyle(R.style.PauseDialogAnimation);
        // A separate overlay for the rename, dismissed on success or error; it is not
        // pleaseWaitPopup, so back presses are not blocked.
        popupWindow.showAtLocation((View) findViewById(R.id.activity_thermostat), Gravity.NO_GRAVITY, 0, 0);

        RenameDeviceRequest renameDeviceRequest = new RenameDeviceRequest(thermostat.getID(), newName, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dev_name_changed), Toast.LENGTH_LONG).show();
                // The local name changes only after the server accepts it; the list is notified so
                // it shows the new name.
                thermostat.rename(newName);
                DevicesFragment.getmAdapter().notifyDataSetChanged();
                popupWindow.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.dev_name_error), Toast.LENGTH_LONG).show();
                popupWindow.dismiss();
            }
        });
        RQSingleton.getInstance(this).addToRequestQueue(renameDeviceRequest);
    }

    @Override
    public void refreshDeviceInfo() {
        Toast.makeText(this, " ", Toast.LENGTH_SHORT).show();
        refreshShowingValues();
    }

    public void showDialog(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
    /**
     * Success and failure both reload the device list and close the screen; only success also
     * clears deviceInFocus.
     */
    private void removeDevice() {
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_deattach_device);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        final PopupWindow popupWindow =  new PopupWindow(container,  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupWindow.setAnimationStyle(R.style.PauseDialogAnimation);
        popupWindow.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        DeattachDeviceRequest request = new DeattachDeviceRequest(thermostat.getID(), url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                popupWindow.dismiss();
                BocaStatic.deviceInFocus = null;
                UserAccount.refreshDevices(getApplicationContext());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                popupWindow.dismiss();
                UserAccount.refreshDevices(getApplicationContext());
                finish();
            }
        });
        RQSingleton.getInstance(this).addToRequestQueue(request);
    }
    public void onDeattach() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Removal starts only from the positive button; cancel and dismiss do nothing.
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
                //Do nothing.
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void toastNotOnline() {
        Toast.makeText(this, getString(R.string.dev_not_online), Toast.LENGTH_LONG).show();
    }


    /**
     * ASCII letters, digits and underscores only; an empty string fails because the pattern needs
     * at least one character.
     */
    public boolean isOnlyLettersNumbersUnderscores(String name) {
        String regex = "[a-zA-Z0-9_]+";
        return name.matches(regex);
    }
    /**
     * Needs a non-empty name; in the rename dialog it runs only after the length check has passed.
     */
    public boolean startsWithLetter(String name) {
        return Character.isLetter(name.charAt(0));
    }

}
