/*
 * Main screen after login: a FragmentTabHost with a DEVICES tab at index 0 and a PROFILE tab,
 * where the selected tab's indicator icon is tinted and its label coloured. On create and on
 * resume it makes sure the MQTT client is connected and its subscriptions are refreshed. Button
 * handlers open the add-device screen, change the password, log out or edit the name. Each handler
 * first calls DevicesFragment.checkIfOnlinePopup and stops if it returns false. Server calls go
 * through RQSingleton with a full-screen wait popup, which both the success and the error listener
 * dismiss.
 */
package ba.bsmart.mbs.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.ChangePasswordRequest;
import ba.bsmart.mbs.api_acces_layer.EditPersonalInfoRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityCentral extends FragmentActivity {
    private FragmentTabHost mTabHost;
    View rootView;
    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press within that
     * window leaves to the home screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * One SRC_ATOP filter in the indicOn colour, shared by both tab icons to mark the selected
     * one.
     */
    PorterDuffColorFilter porterDuffColorFilter;
    /**
     * Full-screen, non-focusable overlay shown while a request is pending; onBackPressed ignores
     * back while it is showing.
     */
    PopupWindow pleaseWaitPopup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_central);

        mTabHost = findViewById(R.id.tabHost);
        // setup must run before addTab, and R.id.realtabcontent is the container where the tab
        // fragments are placed.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);



        View tabIndic = LayoutInflater.from(this).inflate(R.layout.indicator_devices, null);
        mTabHost.addTab(mTabHost.newTabSpec("DEVICES").setIndicator(tabIndic), DevicesFragment.class, null);



        tabIndic = LayoutInflater.from(this).inflate(R.layout.indicator_profile, null);

        mTabHost.addTab(mTabHost.newTabSpec("PROFILE").setIndicator(tabIndic),ProfileFragment.class, null);

        // The change listener is registered only after the tabs are added, so the tint for the
        // initially selected DEVICES tab is applied by hand here.
        porterDuffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.indicOn), PorterDuff.Mode.SRC_ATOP);
        View group = mTabHost.getTabWidget().getChildAt(0);
        ImageView imageView = group.findViewById(R.id.imgIndic);
        imageView.setColorFilter(porterDuffColorFilter);


        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Tab tags are compared by their literal strings, so they must match the names
                // given to newTabSpec above.
                if(s.equals("DEVICES")){

                    View group = mTabHost.getTabWidget().getChildAt(0);
                    ImageView imageView = group.findViewById(R.id.imgIndic);
                    imageView.setColorFilter(porterDuffColorFilter);

                    // The profile icon and both labels are looked up by ids unique to each
                    // indicator layout, while the devices icon is reached through tab child 0.
                    ImageView profileImageView = mTabHost.findViewById(R.id.imgIndicProf);
                    profileImageView.setColorFilter(null);

                    TextView devicesTextView = mTabHost.findViewById(R.id.textViewIndicDev);
                    devicesTextView.setTextColor(getResources().getColor(R.color.indicOn));
                    TextView profileTextView = mTabHost.findViewById(R.id.textViewIndicProf);
                    profileTextView.setTextColor(getResources().getColor(R.color.indicOff));


                }else if(s.equals("PROFILE")){
                    View group = mTabHost.getTabWidget().getChildAt(0);
                    ImageView imageView = group.findViewById(R.id.imgIndic);
                    imageView.setColorFilter(null);

                    ImageView profileImageView = mTabHost.findViewById(R.id.imgIndicProf);
                    profileImageView.setColorFilter(porterDuffColorFilter);

                    TextView devicesTextView = mTabHost.findViewById(R.id.textViewIndicDev);
                    devicesTextView.setTextColor(getResources().getColor(R.color.indicOff));
                    TextView profileTextView = mTabHost.findViewById(R.id.textViewIndicProf);
                    profileTextView.setTextColor(getResources().getColor(R.color.indicOn));

                }
            }
        });

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        // Built once and reused by every request; the last argument false makes it non-focusable.
        pleaseWaitPopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);

        rootView = findViewById(R.id.activity_central_1);
        // Connect comes before refreshSubscriptions so subscriptions are set up on the client that
        // was just connected.
        MyMqttClient.getInstance(getApplicationContext()).myConnect();
        MyMqttClient.getInstance(getApplicationContext()).refreshSubscriptions();

    }

    @Override
    public void onBackPressed() {

        // Back is swallowed while a request is running, so the user cannot leave mid-request.
        if(pleaseWaitPopup.isShowing()){
            return;
        }

        // From any tab other than DEVICES, back first returns to tab 0 instead of counting toward
        // exit.
        if(mTabHost.getCurrentTab() > 0){
            mTabHost.setCurrentTab(0);

            return;
        }

        if (doubleBackToExitPressedOnce) {
            // Sends the user to the launcher instead of finishing, so this activity and its MQTT
            // connection stay in the task.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            return;
        }
        doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.click_again), Toast.LENGTH_SHORT).show();

        // The handler is bound to the main thread's looper, so the reset runs on the UI thread
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);

    }

    @Override
    protected void onResume() {
        super.onResume();


        // Reconnects only when the client reports it is disconnected, which avoids a duplicate
        // connection on every resume.
        if(!MyMqttClient.getInstance(getApplicationContext()).isConnected()){
            MyMqttClient.getInstance(getApplicationContext()).myConnect();
            MyMqttClient.getInstance(getApplicationContext()).refreshSubscriptions();

        }

    }

    public void onAddDevice(View view) {
        /*First, check if user is online*/
        if(!DevicesFragment.checkIfOnlinePopup(true, this))
            return;



        Intent in = new Intent(ActivityCentral.this, ActivityAddDeviceOptions.class);
        startActivity(in);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onChangePassword(View view) {
        /*First, check if user is online*/
        if(!DevicesFragment.checkIfOnlinePopup(true, this))
            return;




        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(ActivityCentral.this);
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_change_password, null);
        final EditText userInputOld = mView.findViewById(R.id.changePassOld);
        final EditText userInputNew = mView.findViewById(R.id.changePassNew);
        final EditText userInputNewRetype = mView.findViewById(R.id.changePassNewRet);

        // The buttons get null listeners and the positive one is replaced after show(), because
        // getButton returns a button only once the dialog is shown. It also stops the dialog from
        // closing automatically when the input is invalid.
        final AlertDialog alertD = new AlertDialog.Builder(ActivityCentral.this).setView(mView)
                .setTitle(R.string.change_pass)
                .setPositiveButton(getString(R.string.save),  null)
                .setNegativeButton(getString(R.string.canel),  null).show();

        alertD.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields are checked every time, so each bad field shows its own error
                // at once rather than one per tap.
                boolean is_valid = true;
                String oldP = userInputOld.getText().toString();
                String newP = userInputNew.getText().toString();
                String newRetP = userInputNewRetype.getText().toString();



                // For example, an old password "abc12" (5 characters) fails here, and "abc123"
                // passes.
                if(oldP.length() < 6){
                    is_valid = false;
                    userInputOld.setError(getResources().getString(R.string.oldpass));
                }
                else{
                    userInputOld.setError(null);
                }

                // The new password must be 6 to 20 characters long; for example, 21 characters
                // fails.
                if(newP.length() < 6 || newP.length() > 20){
                    is_valid = false;
                    userInputNew.setError(getResources().getString(R.string.between_4_10));
                }
                else{
                    userInputNew.setError(null);
                }

                if(!newRetP.equals(newP)){
                    is_valid = false;
                    userInputNewRetype.setError(getResources().getString(R.string.password_do_not_match));
                }
                else{
                    userInputNewRetype.setError(null);
                }

                // The dialog closes before the request starts; on failure the user sees an error
                // dialog and must reopen this one.
                if(is_valid){
                    alertD.dismiss();
                    setNewPassword(oldP, newP);
                }



            }
        });

    }

    public void onLogOut(View view) {
        /*First, check if user is online*/
        if(!DevicesFragment.checkIfOnlinePopup(true, this))
            return;


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityCentral.this);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getText(R.string.log_out));
        alertDialog.setMessage(R.string.check_log_out);
        alertDialog.setPositiveButton(getResources().getText(R.string.log_out), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The account is dropped, MQTT disconnected and the stored token overwritten with
                // "" before the login screen starts, so nothing from the old session is reused.
                BocaStatic.userAccount = null;
                MyMqttClient.getInstance(getApplicationContext()).disconnect();
                UserAccount.saveTokenToMemory(getApplicationContext(), "");
                Intent intent = new Intent(ActivityCentral.this.getApplicationContext(), ActivityLogin.class);
                startActivity(intent);
                // Finishing removes the central screen so back from login does not return to it.
                finish();
            }
        });
        alertDialog.setNegativeButton(getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog al = alertDialog.create();

        // show it
        al.show();


    }

    public void onPersonalEdit(View view) {
        /*First, check if user is online*/
        if(!DevicesFragment.checkIfOnlinePopup(true, this))
            return;


        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(ActivityCentral.this);
        View mView = layoutInflaterAndroid.inflate(R.layout.dialog_edit_personal_info, null);
        final EditText nameInput = mView.findViewById(R.id.editTextPersonalName);
        final EditText surnameInput = mView.findViewById(R.id.editTextPersonalSurname);

        // BocaStatic.userAccount must be non-null here, because the current name and surname are
        // read from it to prefill the fields.
        nameInput.setText(BocaStatic.userAccount.getName(), TextView.BufferType.EDITABLE);
        surnameInput.setText(BocaStatic.userAccount.getSurname(), TextView.BufferType.EDITABLE);


        final AlertDialog alertD = new AlertDialog.Builder(ActivityCentral.this).setView(mView)
                .setTitle(R.string.edit_info)
                .setPositiveButton(getText(R.string.save),  null)
                .setNegativeButton(android.R.string.cancel,  null).show();

        alertD.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameInput.getText().toString();
                String surname = surnameInput.getText().toString();


                boolean is_valid_name, is_valid_surname;
                /**
                 * Validation of name
                 */

                if (name.isEmpty() || name.length() < 3) {
                    is_valid_name = false;
                    nameInput.setError(getResources().getString(R.string.at_least_3));
                } else {
                    if(name.length() > 15){
                        is_valid_name = false;
                        nameInput.setError(getResources().getString(R.string.name_max_len));
                    }
                    else{
                        if(isOnlyLetters(name)){
                            is_valid_name = true;
                            nameInput.setError(null);
                        }
                        else{
                            is_valid_name = false;
                            nameInput.setError(getResources().getString(R.string.not_letters));
                        }

                    }
                }

                /**
                 * Validation of surname
                 */
                if (surname.isEmpty() || surname.length() < 3) {
                    surnameInput.setError(getResources().getString(R.string.at_least_3));
                    is_valid_surname = false;
                } else {
                    if(surname.length() > 15){
                        is_valid_surname = false;
                        surnameInput.setError(getResources().getString(R.string.name_max_len));
                    }
                    else {
                        if (isOnlyLetters(surname)) {
                            is_valid_surname = true;
                            surnameInput.setError(null);
                        } else {
                            is_valid_surname = false;
                            surnameInput.setError(getResources().getString(R.string.not_letters));

                        }
                    }
                }

                // Dismissed only when both fields are valid; otherwise the dialog stays open with
                // the errors set above.
                if(is_valid_name && is_valid_surname){
                    setNewNameAndSurname(name,surname);
                    alertD.dismiss();
                }
            }
        });
    }

    /**
     * Sends the new name and surname to the server. The local account copy and the profile view
     * are updated only after a successful response, so a failed request leaves the old values in
     * place.
     */
    private void setNewNameAndSurname(final String newName, final String newSurname){
        pleaseWaitPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        // The endpoint is the base server string from resources followed by the edit-info path
        // string.
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_edit_info);

        EditPersonalInfoRequest editPersonalInfoRequest = new EditPersonalInfoRequest(newName, newSurname, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                BocaStatic.userAccount.setName(newName);
                BocaStatic.userAccount.setSurname(newSurname);
                ProfileFragment.refreshNameAndUsername();
                pleaseWaitPopup.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDialog(getResources().getString(R.string.error), getResources().getString(R.string.unknown_taken));
                pleaseWaitPopup.dismiss();

            }
        });
        RQSingleton.getInstance(ActivityCentral.this).addToRequestQueue(editPersonalInfoRequest);

    }

    /**
     * Sends the old and new password for verification and change; the user is shown a success or
     * error dialog once the wait popup is dismissed.
     */
    private void setNewPassword(final String oldPass,final String newPass){
        pleaseWaitPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_change_password);

        ChangePasswordRequest changePasswordRequest = new ChangePasswordRequest(oldPass, newPass, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pleaseWaitPopup.dismiss();
                showDialog(getString(R.string.success), getString(R.string.password_changed));

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pleaseWaitPopup.dismiss();
                showDialog(getResources().getString(R.string.error), getString(R.string.change_password_error));

            }
        });
        RQSingleton.getInstance(ActivityCentral.this).addToRequestQueue(changePasswordRequest);
    }


    /**
     * Only A–Z and a–z count, so letters with diacritics make the result false, and "+" makes the
     * empty string false too.
     */
    public boolean isOnlyLetters(String str) {
        return str.matches("[a-zA-Z]+");
    }


    /**
     * Same one-button alert as on the add-device screen; OK only closes the dialog.
     */
    public void showDialog(String title, String message){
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

}
