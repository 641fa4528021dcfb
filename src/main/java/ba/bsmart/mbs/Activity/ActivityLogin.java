/*
 * Reads both fields and stops when either is empty. Otherwise it covers the screen with a
 * full-size popup while a LoginRequest waits on the shared Volley queue. Each of the two listeners
 * dismisses that popup, so it goes away whether the login succeeds or fails.
 */
package ba.bsmart.mbs.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.LoginRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Login with username and password; on success the account is stored and ActivityCentral opened,
 * as the splash does with a token.
 */
public class ActivityLogin extends AppCompatActivity {

    EditText username;
    EditText password;

    PopupWindow fadePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        username = (EditText) this.findViewById(R.id.et_username);
        password = (EditText) this.findViewById(R.id.et_password);
    }

    public void onLogin(View view) {
        String username_string = username.getText().toString();
        String password_string = password.getText().toString();

        // Errors are set or cleared on both fields before returning, so a field fixed since the
        // last try loses its old error.
        username.setError(username_string.isEmpty() ? getResources().getString(R.string.field_required) : null);
        password.setError(password_string.isEmpty() ? getResources().getString(R.string.field_required) : null);
        if (username_string.isEmpty() || password_string.isEmpty()) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);
        // Not focusable (false), so it only shows the faded cover. A new popup is made on each
        // attempt and kept in fadePopup so both listeners can dismiss it.
        fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);
        View rootView = findViewById(R.id.activity_login);
        fadePopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);

        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_login);

        LoginRequest loginRequest = new LoginRequest(username_string, password_string, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                fadePopup.dismiss();
                // The response body is handed to UserAccount as it is, and finish() takes the
                // login screen off the back stack.
                UserAccount.loggedIn(response, getApplicationContext());
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, a network failure included, shows the same wrong-login alert.
                // ActivityLogin.this is needed because this inside the listener is the listener
                // itself.
                fadePopup.dismiss();
                new AlertDialog.Builder(ActivityLogin.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.wrong_login)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        RQSingleton.getInstance(this).addToRequestQueue(loginRequest);
    }

    public void openRegister(View view) {
        Intent intent = new Intent(this, ActivityRegister.class);
        startActivity(intent);
        // Called right after startActivity so the slide-left animation replaces the default
        // transition.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
