/*
 * Finishes attaching a device whose id arrives in the "id" intent extra. Once the layout is
 * attached, it shows a full-screen fade overlay and queues an AttachDeviceRequest through
 * RQSingleton. The success and error listeners dismiss the overlay and pass a title and message to
 * showPopup. That dialog cannot be cancelled, its OK button finishes the activity, and back is
 * disabled, so every outcome ends with the user tapping OK.
 */
package ba.bsmart.mbs.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.AttachDeviceRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ActivityQRFinishing extends AppCompatActivity {

    /**
     * Holds the pending attach request. It is assigned before being added to the queue, so the
     * success listener can read it to cancel it.
     */
    AttachDeviceRequest request = null;
    private String id;

    /**
     * Left empty, so back never leaves this screen; only the OK button in showPopup finishes it.
     */
    @Override
    public void onBackPressed() {
        //Nema back dugme u ovoj aktivtiy
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrfinishing);

        id = this.getIntent().getStringExtra("id");

        final View rootView = findViewById(R.id.activity_qr_finished);



            // Deferred with post so the PopupWindow is shown only after rootView is attached and
            // has a window token, which showAtLocation needs.
            rootView.post(new Runnable() {
                public void run() {
                    LayoutInflater layoutInflater
                            = (LayoutInflater) getApplicationContext()
                            .getSystemService(LAYOUT_INFLATER_SERVICE);

                    ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.faderegister, null);


                    final PopupWindow fadePopup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                    fadePopup.setAnimationStyle(R.style.PauseDialogAnimation);

                    fadePopup.showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);

                    String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_attach_device);

                    // Taken only when a request object is already held. The user then gets the
                    // generic error, the field is cleared and no new request is sent.
                    if (request!=null){
                        //ako je vec poslan zahtjev
                        showPopup( getApplicationContext().getResources().getString(R.string.error), getString(R.string.unknown_err_later), true);
                        request = null;
                    }else {
                        request =  new AttachDeviceRequest(id, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                fadePopup.dismiss();

                                try {
                                    // The parsed object is never read; parsing only checks that
                                    // the body is JSON, and a non-JSON body throws into the catch
                                    // below and shows the generic error instead of success.
                                    JSONObject obj = new JSONObject(response);

                                    // Marks the answered request cancelled through the field
                                    // before the device list is refreshed and success is shown.
                                    request.cancel();
                                    UserAccount.refreshDevices(getApplicationContext());
                                    showPopup(getString(R.string.congratulations), getString(R.string.device_added), false);

                                } catch (Exception e) {
                                    showPopup(getApplicationContext().getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.unknown_err_later), true);
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Dismissed first in both listeners so the overlay never stays
                                // over the result dialog. A null error message goes to the generic
                                // error branch, as does any message without the already-attached
                                // text.
                                fadePopup.dismiss();

                                //Ako error sadrzi ovo onda je vec dodan taj device
                                if (error.getMessage() != null && error.getMessage().contains(getString(R.string.already_attached)))
                                    showPopup(getApplicationContext().getResources().getString(R.string.error), getString(R.string.already_attached_mess), true);
                                else
                                    showPopup(getApplicationContext().getResources().getString(R.string.error), getApplicationContext().getResources().getString(R.string.unknown_err_later), true);

                            }
                        });
                        RQSingleton.getInstance(getApplicationContext()).
                                addToRequestQueue(request);
                        }

                }
            });


    }

    /**
     * Builds a dialog that cannot be cancelled and whose only button finishes the activity.
     * isFailed adds the alert icon, so errors pass true and the success message passes false.
     */
    private void showPopup(String title, String message, boolean isFailed){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(title);
        builder1.setMessage(message);
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        if (isFailed){
            builder1.setIcon(android.R.drawable.ic_dialog_alert);
        }

        AlertDialog alert1 = builder1.create();
        alert1.show();
    }

}
