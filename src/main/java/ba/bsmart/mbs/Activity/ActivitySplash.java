/*
 * Shows a splash screen that tries to log in again with a stored token while a 3-second timer
 * runs. onCreate starts the token login through login and schedules runnable on handler, and
 * whichever finishes first decides what happens next. A successful response removes the pending
 * timer and hands the response to UserAccount.loggedIn. If the timer fires first, any pending
 * request is cancelled, the stored token is cleared and the login screen opens. onDestroy stops
 * both paths, and forceLocale and readSavedLanguageAndSet apply a saved language code to the
 * resources.
 */
package ba.bsmart.mbs.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.LoginRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;
import ba.bsmart.mbs.notifications.MyNotificationManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Locale;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Milliseconds the splash stays up, which is also how long the token login has to answer
     * before it is given up.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3000;

    /**
     * Shared by onCreate, the login success listener and onDestroy, so each of them can remove the
     * same pending timeout.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Set while a token login is in flight or after it has succeeded. The timeout uses it to tell
     * whether an answer is still outstanding, and the error listener sets it back to null.
     */
    LoginRequest loginRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //---setting up notification and channel---
        MyNotificationManager.getInstance(getApplicationContext());

        String token = UserAccount.retrieveTokenFromMemory(this);
        // An absent or empty token skips the login, so only the timeout runs and it leads to the
        // login screen.
        if (token != null && !token.equals("")) {
            // PROBA LOGIN TOKENOM
            login(token);
        }

        // Runs once after SPLASH_DISPLAY_LENGTH unless it is removed first. A request still set
        // here has had no answer in time, so it is cancelled and the user is told before falling
        // through to the login screen.
        runnable = new Runnable() {
            @Override
            public void run() {
                if(loginRequest != null) {
                    loginRequest.cancel();
                    Toast.makeText(getApplicationContext(), "There was an error logging in. Please, log in again.", Toast.LENGTH_LONG).show();
                }

                waitTimePassed();
            }
        };

        // login was called above before handler was assigned. Volley delivers responses through
        // the main thread, so the success listener runs only after onCreate has set handler.
        handler = new Handler();
        handler.postDelayed(runnable, SPLASH_DISPLAY_LENGTH);

    }

    private void login(String token){
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_login_with_token);

        // Returning here, or below when there is no connection, leaves loginRequest null, so the
        // timeout opens the login screen without the error toast.
        if (token.isEmpty()) {
            return;
        }

        if (!BocaStatic.isOnline(this)) {
            return;
        }

        loginRequest = new LoginRequest(token, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    // Removing the timeout first keeps it from clearing the token and opening the
                    // login screen after a login that succeeded.
                    handler.removeCallbacks(runnable);
                    loggedIn(response, getApplicationContext());
                    finish();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // This clears only the saved username; the timeout runnable is still pending
                    // and will later clear the token and open the login screen. The request is
                    // over, so the timeout does not show this toast a second time.
                    UserAccount.saveUsernameToMemory(getApplicationContext(), "");
                    Toast.makeText(getApplicationContext(), "There was an error logging in. Please, log in again.", Toast.LENGTH_LONG).show();
                    loginRequest = null;
                }
            });

        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(loginRequest);

    }

    /**
     * Passes the raw server response to UserAccount.loggedIn and closes the splash; the success
     * listener calls finish again right after this.
     */
    public void loggedIn(String data, Context context){
        UserAccount.loggedIn(data, context);
        finish();
    }


    /**
     * When the user leaves the splash first, neither the timeout nor the login goes on to open a
     * screen or clear the token.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(runnable);
        if (loginRequest != null)
            loginRequest.cancel();
        super.onDestroy();
    }

    /**
     * Reached only from the timeout. Clearing the token means the next launch skips the token
     * login until a new token is saved.
     */
    private void waitTimePassed() {
        UserAccount.saveTokenToMemory(getApplicationContext(), "");


        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();

    }


    /**
     * Writes "de" as the saved language the first time through. It then applies the saved code to
     * the application resources through forceLocale, and also to this activity's base context
     * resources.
     */
    public void readSavedLanguageAndSet() {
        if(!PreferenceManager.getDefaultSharedPreferences(this).contains("bocaLocale"))
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("bocaLocale", "de").apply();
        Configuration config = getBaseContext().getResources().getConfiguration();

        String bocaLocale = PreferenceManager.getDefaultSharedPreferences(this).getString("bocaLocale", "de");

        Locale loc = new Locale(bocaLocale);
        forceLocale(this, bocaLocale);
        final Configuration configuration = new Configuration(config);

        configuration.setLocale(loc);
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());


    }


    /**
     * Lowercases the code, so "DE" and "de" give the same Locale, and then writes that locale into
     * the application resources' configuration.
     */
    public static void forceLocale(Context context, String locale) {

        locale = locale.toLowerCase();
        final Resources res = context.getApplicationContext().getResources();
        final Configuration conf = res.getConfiguration();

        final Locale newLocale = new Locale(locale);
        // setLocale exists from API 17 on; older versions only have the public locale field.
        if (Build.VERSION.SDK_INT >= 17) {
            conf.setLocale(newLocale);
        } else {
            conf.locale = newLocale;
        }
        // On API 24 and above, the context returned by createConfigurationContext is discarded, so
        // the application resources are updated with the new locale as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.getApplicationContext().createConfigurationContext(conf);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        } else {
            res.updateConfiguration(conf, null);
        }
    }


}
