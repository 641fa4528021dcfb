/*
 * Collects name, surname, email, username and password, checks them on the device and, only if all
 * pass, sends a RegisterRequest through RQSingleton behind a full-screen fade overlay. onReg
 * checks every field in turn and sets or clears each field's error, so all problems show at once.
 * The response listener shows a success dialog whose OK opens ActivityLogin. The error listener
 * turns EMAIL_TAKEN and USERNAME_TAKEN in the error message into field errors and anything else
 * into an error dialog. While the overlay is showing, back is ignored.
 */
package ba.bsmart.mbs.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;
import ba.bsmart.mbs.api_acces_layer.RegisterRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ActivityRegister extends AppCompatActivity {

    EditText name;
    EditText surname;
    EditText email;
    EditText username;
    EditText password;
    EditText confirm_password;

    /**
     * Overlay shown while the request runs. It stays null until the first valid submit, which is
     * why onBackPressed checks for null.
     */
    PopupWindow fadePopup;

    /**
     * Time of the last accepted onReg click, in SystemClock.elapsedRealtime milliseconds.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //findiranje edittext-ova
        name = (EditText)this.findViewById(R.id.et_name);
        surname = (EditText)this.findViewById(R.id.et_surname);
        email = (EditText)this.findViewById(R.id.et_email);
        username = (EditText)this.findViewById(R.id.et_username);
        password = (EditText)this.findViewById(R.id.et_password);
        confirm_password = (EditText)this.findViewById(R.id.et_confirm_password);

    }

    //Used for hiding keyboard when clicking on background of Layout
    public void hideKeyboard(View view)
    {
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void onReg(View view) {


//TODO: EMAIL_TAKEN i USERNAME_TAKEN mora mo vratiti web servis


        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            // Clicks less than 1000 ms after the last accepted one are dropped. If a click was
            // accepted at 5000 ms, one at 5600 ms returns here and one at 6100 ms goes through, so
            // a double tap sends one request.
            return;
        }
        // The time is stored before validation, so a click with invalid input also starts the 1000
        // ms window.
        mLastClickTime = SystemClock.elapsedRealtime();



        // Cleared by any failing check. Every field is still checked so that each one gets its own
        // error.
        boolean everyThingValid = true;

        String name_string = name.getText().toString();
        String surname_string = surname.getText().toString();
        String email_string = email.getText().toString();
        String username_string = username.getText().toString();
        String password_string = password.getText().toString();
        String confirm_password_string = confirm_password.getText().toString();

        //-----------Validacija input Stringova--------------------------

        //Validacija imena
        if ((name_string.isEmpty() || name_string.length() < 3)) {
            // The name must be 3 to 15 ASCII letters. For example, "Ana" passes, "Al" fails here,
            // a 16-letter name fails on length and "Ana-Marija" fails isOnlyLetters.
            everyThingValid = false;
            name.setError(getResources().getString(R.string.at_least_3));
        } else {
            if (name_string.length()>15){
                everyThingValid = false;
                name.setError(getResources().getString(R.string.name_max_len));
            }else {
                if (!isOnlyLetters(name_string)) {
                    everyThingValid = false;
                    name.setError(getResources().getString(R.string.not_letters));
                } else {
                    name.setError(null);
                }
            }
        }

        //Validacija prezimena
        if ((surname_string.isEmpty() || surname_string.length() < 3)) {
            // The surname follows the same 3 to 15 ASCII-letter rules and messages as the name.
            everyThingValid = false;
            surname.setError(getResources().getString(R.string.at_least_3));
        } else {
            if (surname_string.length()>15){
                everyThingValid = false;
                surname.setError(getResources().getString(R.string.name_max_len));
            }else {
                if (!isOnlyLetters(surname_string)) {
                    everyThingValid = false;
                    surname.setError(getResources().getString(R.string.not_letters));
                } else {
                    surname.setError(null);
                }
            }
        }

        //Validacija e-maila
        if ((email_string.length() == 0
                || !android.util.Patterns.EMAIL_ADDRESS.matcher(email_string).matches())) {
            // Fails when the email is empty or does not match Patterns.EMAIL_ADDRESS.
            everyThingValid = false;
            email.setError(getResources().getString(R.string.valid_email_address));
        } else
            email.setError(null);

        //validacija username-a
        if ((username_string.isEmpty() || username_string.length() < 3)) {
            // The username needs at least 3 characters with no upper limit, only ASCII letters,
            // digits and underscores, and a letter first. For example, "ana_1" passes, while
            // "_ana" and "1ana" fail the last check.
            everyThingValid = false;
            username.setError(getResources().getString(R.string.at_least_3));
        } else {
            if (!isOnlyLettersNumbersUnderscores(username_string)) {
                everyThingValid = false;
                username.setError(getResources().getString(R.string.not_letters_numbers_underscores));
            } else {
                if (!startsWithLetter(username_string)) {
                    everyThingValid = false;
                    username.setError(getResources().getString(R.string.doesnt_start_with_letter));
                } else {
                    username.setError(null);
                }
            }
        }

        //Validacija passworda
        if (password_string.length() < 6 || password_string.length() > 20){
            // Accepted passwords are 6 to 20 characters long with no rule on content; "12345"
            // fails and "123456" passes.
            everyThingValid = false;
            password.setError(getResources().getString(R.string.between_4_10));
        } else
            password.setError(null);

        //validacija confirm passworda
        if (!confirm_password_string.equals(password_string)) {
            // Compared with equals, so case and trailing spaces count.
            everyThingValid = false;
            confirm_password.setError(getResources().getString(R.string.password_do_not_match));
        } else
            confirm_password.setError(null);


        // Everything below runs only with all fields valid, so the request is never sent while a
        // field error is showing.
        if (everyThingValid) {

            LayoutInflater layoutInflater
                    = (LayoutInflater) getApplicationContext()
                    .getSystemService(LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent and sized MATCH_PARENT by the PopupWindow so it covers
            // the screen; the false argument makes it non-focusable.
            ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);


            fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

            fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);


            View rootView = ActivityRegister.this.findViewById(R.id.activity_register);

            fadePopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);


            String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_register);

            // Field values are read again from the EditTexts. The URL is the server base plus the
            // register path.
            RegisterRequest register_request = new RegisterRequest(username.getText().toString(),
                    password.getText().toString(), name.getText().toString(),
                    surname.getText().toString(), email.getText().toString(), url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Dismissed before any outcome so that onBackPressed works again and
                            // the dialog or field errors are visible.
                            fadePopup.dismiss();

                            showPopup(getResources().getString(R.string.succesful_register_title),
                                    getString(R.string.succesful_registration), true);

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    fadePopup.dismiss();

                    // Matched by substring in the error message, and a null message goes straight
                    // to the generic dialog. EMAIL_TAKEN is checked first, so a message containing
                    // both marks only the email field.
                    if (error.getMessage() != null && error.getMessage().contains("EMAIL_TAKEN")) {
                        email.setError(getResources().getString(R.string.email_taken));
                    } else if (error.getMessage() != null && error.getMessage().contains("USERNAME_TAKEN")) {
                        username.setError(getResources().getString(R.string.username_taken));
                    } else {

                        showPopup(getResources().getString(R.string.error),
                                getResources().getString(R.string.unknown_taken), false);

                    }

                }
            });
            // Volley keeps no cached copy of this response.
            register_request.setShouldCache(false);
            RQSingleton.getInstance(this).
                    addToRequestQueue(register_request);

        }

    }

    public void OpenLogin(View view) {

        // Finishes without starting another activity, unlike onBackPressed, which also starts
        // ActivityLogin.
        finish();

        this.overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

//ako se klikne dugme na uredaju za cofcanje zatvara se aktivnost registracije i otvara login, osim dok je popup prikazan.
    @Override
    public void onBackPressed()
    {

        // Back is swallowed while the overlay is up, so the screen cannot be left mid-request.
        if (fadePopup!=null && fadePopup.isShowing()){
            //nista
        }else
        {
            this.finish();
            Intent intent = new Intent(this, ActivityLogin.class);
            startActivity(intent);

            this.overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
        return;
    }

    /**
     * ASCII only, so accented letters fail.
     */
    public boolean isOnlyLetters(String str) {
        return str.matches("[a-zA-Z]+");
    }

    public boolean isOnlyLettersNumbersUnderscores(String str){
        return str.matches("[a-zA-Z0-9_]+");
    }

    /**
     * Needs a non-empty string. onReg calls it only after the length and character checks, so
     * charAt(0) exists and is an ASCII letter, digit or underscore.
     */
    public boolean startsWithLetter(String str){
        return  Character.isLetter(str.charAt(0));
    }

    /**
     * This dialog can be cancelled. With succesfulRegistration true, OK starts ActivityLogin
     * without finishing this activity; with false, OK only closes the dialog and the alert icon is
     * added.
     */
    private void showPopup(String title, String message, boolean succesfulRegistration){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(title);
        builder1.setMessage(message);

        builder1.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(succesfulRegistration){
                            //Otvara ActivityLogin kada je user klikno OK na success poruku.
                            Intent intent = new Intent(getApplicationContext(),
                                    ActivityLogin.class);
                            startActivity(intent);
                            return;
                        }
                        //Za fail poruku nemre se nista narpaviti
                    }

                });

        if (!succesfulRegistration){
            builder1.setIcon(android.R.drawable.ic_dialog_alert);
        }

        AlertDialog alert1 = builder1.create();
        alert1.show();
    }
}
