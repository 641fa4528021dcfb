/*
 * Runs the screen that puts new devices on the Wi-Fi network and registers them. After the
 * location and Wi-Fi checks it asks for the network password, then an EsptouchAsyncTask sends the
 * credentials out while each device that answers is asked over HTTP for its type and collected in
 * foundDevices. The search ends when the background task returns, or earlier once SC_TIMEOUT
 * passes after the latest reported device. The found devices are then added strictly one at a
 * time. Each one is created on the backend, gets its ID and MQTT settings over its own HTTP
 * endpoint, must confirm through refreshDeviceInfo, and is then activated; any failure or an
 * expired MQTT_CONNECT_TIMEOUT rolls it back and moves on, and a summary dialog ends the run.
 */
package ba.bsmart.mbs.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import ba.bsmart.mbs.CustomDialogs.RequestPasswordDialog;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.DeviceBuilder;
import ba.bsmart.mbs.Devices.DeviceTypes;
import ba.bsmart.mbs.Devices.IDeviceRefresh;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.ActivateDeviceInDatabase;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.CreateDeviceSMRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;
import ba.bsmart.mbs.api_acces_layer.SendIDToDeviceRequest;
import ba.bsmart.mbs.esptouch.EsptouchTask;
import ba.bsmart.mbs.esptouch.IEsptouchListener;
import ba.bsmart.mbs.esptouch.IEsptouchResult;
import ba.bsmart.mbs.esptouch.IEsptouchTask;
import ba.bsmart.mbs.esptouch.demo_activity.EspWifiAdminSimple;
import ba.bsmart.mbs.helper.URLConvertor;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the IDeviceRefresh listener of the device currently being added, so refreshDeviceInfo is
 * how its MQTT confirmation comes back here; only one device is attached at a time.
 */
public class ActivitySmartConfig extends AppCompatActivity implements IDeviceRefresh {

    public final ActivitySmartConfig thisActivity = this;
    private static final String TAG = "BOCA";
    private EspWifiAdminSimple mWifiAdmin;
    private ProgressDialog mProgressDialog;
    private Button btnStart;
    /**
     * Milliseconds after the latest search result before the search is stopped. The timer is armed
     * only when a result arrives, so with no result the search runs until the background task
     * returns.
     */
    public final int SC_TIMEOUT = 10000;
    /**
     * Milliseconds to wait for the new device's first MQTT update after its ID was sent; when it
     * expires the device is rolled back.
     */
    public final int MQTT_CONNECT_TIMEOUT = 60000;
    /**
     * Passed to EsptouchTask as the search length in milliseconds, 180000 being three minutes.
     */
    public final int SMART_CONFIG_LENGTH_MILIS = 180000;
    private String mWifiPassword = "";
    /**
     * Created anew on the UI thread for each search. It carries both runnableSCTimeout and
     * runnable, so every removeCallbacksAndMessages(null) cancels whichever of the two is pending.
     */
    Handler handler;
    Runnable runnableSCTimeout, runnable;

    /**
     * Makes refreshDeviceInfo act only once per device; it is reset before each device starts
     * waiting and after each one finishes.
     */
    boolean mqttMessageRecieved = false;
    boolean foundAtLeastOne = false;
    /**
     * Count shown in the final summary; raised only after backend activation succeeds.
     */
    int succesfullAdded = 0;
    View rootView;
    final Context _context = this;

    /**
     * The device between backend creation and activation; null between devices, which
     * errorCreatingDevice handles through its catch.
     */
    Device device;
    /**
     * Position in foundDevices.values().toArray(); set to -1 before the first addNextUredjaj so
     * the first increment gives 0.
     */
    int indexOfCurrentlyAddingDevice;
    /**
     * Found devices keyed by the BSSID string from the search, so a device reported twice keeps
     * one entry holding its latest type and IP.
     */
    HashMap<String, SmartConfiguredDevice> foundDevices;

    /**
     * Full-screen overlay shown while a device is being created; dismissed on errors and in
     * finishedAllAddings, and it blocks back presses while showing.
     */
    PopupWindow pleaseWaitPopup;

    private IEsptouchListener myListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };
    /**
     * Devices activated in this run; each is sent the finishedAdding message at the end.
     */
    private List<Device> succesfullDevices = new ArrayList<>();

    EsptouchAsyncTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_config);
        btnStart = (Button) findViewById(R.id.btnStartSmartConfiguration);
        mWifiAdmin = new EspWifiAdminSimple(this);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.faderegister, null);
        // Inflated once and reused for every device; the last argument makes the window
        // non-focusable.
        pleaseWaitPopup = new PopupWindow(container, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, false);
        pleaseWaitPopup.setAnimationStyle(R.style.PauseDialogAnimation);
        rootView = findViewById(R.id.activity_smart_config);

        // runnable fires deviceCreationTimeout and runnableSCTimeout fires SCTimeout; both are
        // posted through the shared handler.
        runnable = new Runnable() {
            @Override
            public void run() {
                deviceCreationTimeout();
            }
        };

        runnableSCTimeout = new Runnable() {
            @Override
            public void run() {
                SCTimeout();
            }
        };
    }

    /**
     * Starts each search, whether from the button, the try-again button or a granted permission.
     * Each failing guard shows its own prompt and stops; only a granted permission calls back in
     * here by itself.
     */
    private void requestPassword() {
        if (!checkLocationPermission())
            return;
        if (!checkLocationEnabled())
            return;
        // A missing connection can show as null or as the text "null", so both count as offline.
        if (mWifiAdmin.getWifiConnectedSsid() == null || "null".equals(mWifiAdmin.getWifiConnectedSsid())) {
            Toast.makeText(this, getString(R.string.not_online), Toast.LENGTH_LONG).show();
            return;
        }
        final RequestPasswordDialog dialog = new RequestPasswordDialog(ActivitySmartConfig.this, mWifiAdmin.getWifiConnectedSsid());
        dialog.show();
        dialog.setBtnConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checked again on click because Wi-Fi may drop while the dialog is open.
                if (mWifiAdmin.getWifiConnectedSsid() == null || "null".equals(mWifiAdmin.getWifiConnectedSsid())) {
                    Toast.makeText(dialog.getContext(), dialog.getContext().getString(R.string.not_online), Toast.LENGTH_LONG).show();
                    return;
                }

                mWifiPassword = dialog.getPassword();

                String mSSID = mWifiAdmin.getWifiConnectedSsid();
                String mBSSID = mWifiAdmin.getWifiConnectedBssid();
                dialog.dismiss();
                // A new map, handler and task for each search, since an AsyncTask instance can be
                // executed only once.
                foundDevices = new HashMap<>();
                handler = new Handler();
                task = new EsptouchAsyncTask();
                // The values arrive in doInBackground as params[0], params[1] and params[2] in
                // this order.
                task.execute(mSSID, mBSSID, mWifiPassword);
            }
        });
    }

    /**
     * Runs on the UI thread from onPreExecute before the search starts. It resets all per-run
     * counters and shows a progress dialog that cannot be dismissed by touch or back, with try
     * again hidden until a search fails.
     */
    private void startingSC() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        foundDevices.clear();
        succesfullDevices.clear();
        succesfullAdded = 0;
        foundAtLeastOne = false;
        mProgressDialog = new ProgressDialog(ActivitySmartConfig.this);
        mProgressDialog.setTitle(getString(R.string.src_for_dev));
        mProgressDialog.setMessage(getString(R.string.found_devices) + foundDevices.size());
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Try again restarts the whole flow, including the permission, location and Wi-Fi checks.
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                requestPassword();
            }
        });
        // Cancel stops the search and clears any pending timeout; the dialog itself closes through
        // the default behavior of dialog buttons.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The search task may not be built yet when cancel comes right away.
                if (task.mEsptouchTask != null)
                    task.mEsptouchTask.interrupt();
                task.cancel(true);
                handler.removeCallbacksAndMessages(null);
            }
        });
        mProgressDialog.show();
        // The buttons exist only after show(), so their state is set afterwards.
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
    }

    /**
     * Runs when SC_TIMEOUT passes after the latest result. A cancelled AsyncTask does not reach
     * onPostExecute, so finishedSmartConfig is called directly here instead.
     */
    private void SCTimeout() {
        //zaustavi AsyncTask
        task.mEsptouchTask.interrupt();
        task.cancel(true);
        finishedSmartConfig();
    }

    /**
     * Reached from onPostExecute or from SCTimeout. Clearing the handler first drops a pending
     * search timeout. With devices found, adding begins and cancel is disabled; with none, the
     * dialog becomes a failure message and try again is shown.
     */
    private void finishedSmartConfig() {
        handler.removeCallbacksAndMessages(null);
        if (foundDevices.values().size() > 0) {
            indexOfCurrentlyAddingDevice = -1;
            mProgressDialog.setMessage(getString(R.string.trying_to_add_dev));
            addNextUredjaj();
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        } else {
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            mProgressDialog.setTitle(getString(R.string.sc_failed));
            mProgressDialog.setMessage(getString(R.string.smartconfig_failed));
        }
    }

    /**
     * Advances one device per call and is called again from finishedAddingDevice after each
     * success or failure, which keeps the additions sequential. Example: with 2 found devices the
     * calls see index 0, then 1, then 2, which leads to finishedAllAddings.
     */
    private void addNextUredjaj() {

        indexOfCurrentlyAddingDevice++;

        if (indexOfCurrentlyAddingDevice < foundDevices.size()) {

            mProgressDialog.setMessage(getString(R.string.creating) + " " + (indexOfCurrentlyAddingDevice + 1) + getString(R.string.devices_with_dot));
            // The array is rebuilt on each call; its order matches earlier calls only while the
            // map is unchanged, which is why late type replies are not stored during this phase.
            dodajUredjaj((SmartConfiguredDevice) foundDevices.values().toArray()[indexOfCurrentlyAddingDevice]);

        } else {
            finishedAllAddings();
        }
    }

    /**
     * Three asynchronous steps: create the device on the backend, send the new ID to the device
     * over HTTP, then wait for its MQTT update. Every failure path ends in errorCreatingDevice,
     * which moves on to the next device.
     */
    private void dodajUredjaj(SmartConfiguredDevice smartConfiguredDevice) {

        final String macAdress = smartConfiguredDevice.MAC;
        final String ipAdress = smartConfiguredDevice.IP;
        final DeviceTypes type = smartConfiguredDevice.type;

        if (ipAdress != null && !ipAdress.isEmpty()) {

            pleaseWaitPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            // Backend base address joined with the create-device path.
            String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString((R.string.path_create_device));

            CreateDeviceSMRequest volleyRequest = new CreateDeviceSMRequest(macAdress, type, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        // A reply lacking deviceID, name or deviceType throws here, and the outer
                        // catch turns that into errorCreatingDevice.
                        JSONObject jObject = new JSONObject(response);
                        final String id = jObject.getString("deviceID");
                        final String name = jObject.getString("name");
                        final int tipUredjaja = jObject.getInt("deviceType");
                        //get date
                        Date date = Calendar.getInstance().getTime();

                        // The Z pattern gives an offset such as +0200; keeping the first three
                        // characters leaves sign and hours, so +0200 becomes +02 and -0530 becomes
                        // -05, dropping the minutes.
                        SimpleDateFormat sdf = new SimpleDateFormat("Z");
                        String strTimezone = sdf.format(date);
                        String timezoneSubstring = strTimezone.substring(0, 3);

                        // The device's own HTTP endpoint receives its new ID, the hour offset and
                        // the MQTT broker address, port and fingerprint as query parameters.
                        String configURL = "http://" + ipAdress + "/config?id=" + id + "&time=" + timezoneSubstring + "&server=" + _context.getString(R.string.mqtt_server_URL) + "&port=" + _context.getString(R.string.mqtt_server_PORT) + "&fingerprint=" + _context.getString(R.string.mqtt_server_FINGERPRINT);
                        // The certificate is added in URL-safe form together with its byte length,
                        // both taken from URLConvertor.
                        String parameterCustomLenghtCert = "&cert=" + URLConvertor.getUrlSafeCert(_context) + "&certlen=" + URLConvertor.getCertByteLenght(_context);
                        configURL += parameterCustomLenghtCert;

                        SendIDToDeviceRequest volleyRequest = new SendIDToDeviceRequest(id, configURL, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                // Reset so refreshDeviceInfo accepts the first update from this
                                // new device.
                                mqttMessageRecieved = false;

                                //kreiraj uredjaj
                                device = DeviceBuilder.createDevice(id, macAdress, name, tipUredjaja);
                                // The listener is attached before the subscription starts, so the
                                // first MQTT update for this device reaches refreshDeviceInfo.
                                device.setiDeviceRefresh(thisActivity);


                                // Put into the account's map now; errorCreatingDevice removes it
                                // again by ID if the device never confirms, and the MQTT timeout
                                // is armed right after.
                                BocaStatic.userAccount.getDevicesMap().put(device.getID(), device);

                                //pokreni timeout za MQTT konekciju
                                handler.postDelayed(runnable, MQTT_CONNECT_TIMEOUT);

                                //ispali mqtt requestove
                                try {
                                    // A subscription failure is handled like any other creation
                                    // failure and rolls the device back.
                                    MyMqttClient.getInstance(getApplicationContext()).addTemporarySubscription(device);
                                } catch (Exception e) {
                                    errorCreatingDevice();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                Log.d(TAG, "Error while sendong ID to device: " + error.getLocalizedMessage());

                                errorCreatingDevice();
                            }
                        });

                        RQSingleton.getInstance(getApplicationContext()).addToRequestQueue(volleyRequest);

                    } catch (Exception e) {
                        errorCreatingDevice();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d(TAG, "Error while creating device on backend: " + error.getLocalizedMessage());

                    errorCreatingDevice();
                }
            });
            RQSingleton.getInstance(this).addToRequestQueue(volleyRequest);
        }
    }

    /**
     * Common end of each device attempt: clears the MQTT timeout, detaches this activity so later
     * updates from the device are not taken as confirmations, resets the state and goes on to the
     * next device.
     */
    private void finishedAddingDevice() {
        handler.removeCallbacksAndMessages(null);
        if (device != null) {
            device.setiDeviceRefresh(null);
        }
        device = null;
        mqttMessageRecieved = false;
        addNextUredjaj();
    }

    /**
     * Runs once the index passes the last found device. The summary dialog cannot be cancelled, so
     * its OK button, which refreshes the device list and closes the activity, is the way out.
     */
    private void finishedAllAddings() {

        pleaseWaitPopup.dismiss();
        mProgressDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setCancelable(false);

        builder.setTitle(getString(R.string.success)).setPositiveButton(android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UserAccount.refreshDevices(getApplicationContext());
                        finish();
                    }
                });

        // Example: 2 successes give the plural text, 1 the singular text and 0 the no-success
        // text.
        if (succesfullAdded > 1)
            builder.setMessage(getString(R.string.suc_add) + " " + succesfullAdded + " " + getString(R.string.devices_mul) + "!");
        else if (succesfullAdded == 1)
            builder.setMessage(getString(R.string.suc_add) + " " + succesfullAdded + " " + getString(R.string.device1) + "!");
        else {
            builder.setMessage(R.string.no_suc_add);
        }

        // Each activated device is told over MQTT that adding is done; a send failure is only
        // logged and the remaining devices still get their message.
        for (Device d : succesfullDevices)
            try {
                MyMqttClient.getInstance(getApplicationContext()).sendMessageToDevice(d, "{\"finishedAdding\":true}");
            } catch (Exception e) {
                e.printStackTrace();
            }

        builder.show();
    }

    /**
     * Rolls back the device being added. If device is still null because the failure came before
     * it was built, the call throws and the catch still advances, so every path ends in
     * finishedAddingDevice.
     */
    private void errorCreatingDevice() {
        try {
            pleaseWaitPopup.dismiss();
            device.setiDeviceRefresh(null);
            //ukloni dodani uređaj u slučaju errora
            BocaStatic.userAccount.getDevicesMap().remove(device.getID());
            finishedAddingDevice();
        } catch (Exception e) {
            finishedAddingDevice();
        }
    }

    private void requestDeviceTypeFromIP(final String ip, final String MAC) {
        String url = "http://" + ip + "/getConfirm";
        Log.d(TAG, "Sending http get confirm request to " + url);

        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, "Device is: " + response);

                        final DeviceTypes type = DeviceTypes.deviceTypeFromName(response);

                        // A reply that comes after the search has ended is dropped, so the devices
                        // being added keep their order.
                        if (type != null && task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) {
                            Log.d(TAG, "Adding temporary: " + type.getName());
                            foundDevices.put(MAC, new SmartConfiguredDevice(type, MAC, ip));

                            if (mProgressDialog != null)
                                mProgressDialog.setMessage(getString(R.string.found_devices) + foundDevices.size());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "Error 386 =" + error.getMessage());
            }
        });

        // A 3000 ms timeout with up to 20 retries and the default backoff multiplier gives the
        // device repeated chances to answer.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 20, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        RQSingleton.getInstance(ActivitySmartConfig.this).addToRequestQueue(stringRequest);
    }

    /**
     * Runs when no MQTT update arrives within MQTT_CONNECT_TIMEOUT, and the device counts as not
     * added.
     */
    private void deviceCreationTimeout() {

        //ako timeout nastupi, za device kažemo da nije dodan!
        errorCreatingDevice();
    }

    /**
     * Called by the device being added when it receives an update, which is taken as proof that it
     * reached the broker. The flag keeps repeat updates from sending more activation requests, and
     * clearing the handler cancels the MQTT timeout; success counts only once the backend confirms
     * activation.
     */
    @Override
    public void refreshDeviceInfo() {


        if (mqttMessageRecieved) return;
        Log.d(TAG, "390");
        mqttMessageRecieved = true;

        handler.removeCallbacksAndMessages(null);
        String url = getResources().getString(R.string.debug_server_port_and_url) + getResources().getString(R.string.path_activate_device);
        ActivateDeviceInDatabase activationVolleyRequest = new ActivateDeviceInDatabase(device.getID(), url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                succesfullDevices.add(device);
                succesfullAdded++;
                finishedAddingDevice();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorCreatingDevice();
            }
        });

        RQSingleton.getInstance(this.getApplicationContext()).addToRequestQueue(activationVolleyRequest);
    }

    @Override
    public void refreshDeviceCalendar() {
        Log.d(TAG, "418");

    }

    public void onSmartConfigButtonClick(View view) {
        requestPassword();
    }

    /**
     * Re-evaluated on each resume so the start button follows the current Wi-Fi connection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String apSsid = mWifiAdmin.getWifiConnectedSsid();
        boolean isApSsidEmpty = TextUtils.isEmpty(apSsid);
        btnStart.setEnabled(!isApSsidEmpty);
    }


    /**
     * Runs for every device the search reports. Each result restarts the SC_TIMEOUT countdown, so
     * the search ends 10 seconds after the latest device, and cancel is disabled from the first
     * result on through runOnUiThread so the dialog is touched on the main thread.
     */
    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {

        // The BSSID string becomes the map key and the IP is used for the type request.
        requestDeviceTypeFromIP(result.getInetAddress().getHostAddress(), "" + result.getBssid());

        if (!foundAtLeastOne) {
            //prvi uspjesno dodani
            foundAtLeastOne = true;
        }
        //ponovo pokreni timer
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnableSCTimeout, SC_TIMEOUT);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
            }
        });
    }

    public void Back(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress dialog or the wait overlay is showing.
        if (mProgressDialog != null && (mProgressDialog.isShowing() || pleaseWaitPopup.isShowing()))
            return;
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Checks only the GPS provider. When it is off, it offers the location settings and returns
     * false; nothing resumes on return, so the user starts the search again.
     */
    public boolean checkLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.loc_stat)
                    .setMessage(R.string.loc_set1)
                    .setPositiveButton(R.string.settings1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getBaseContext().startActivity(myIntent);
                        }
                    })
                    .setNegativeButton(getText(R.string.cancel), null)
                    .show();
            return false;

        }
        return true;
    }

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Returns false whenever the permission is missing, after asking directly or after an
     * explanation dialog; the answer arrives in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {


            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {


                new AlertDialog.Builder(this)
                        .setTitle(R.string.loc_perm1)
                        .setMessage(R.string.loc_perm)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(ActivitySmartConfig.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * A grant for MY_PERMISSIONS_REQUEST_LOCATION restarts requestPassword; a denial does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    requestPassword();

                }
            }

        }
    }


    /**
     * One found device: its type from getConfirm, the BSSID string used as its MAC, and its IP.
     */
    private class SmartConfiguredDevice {

        DeviceTypes type;
        String MAC;
        String IP;

        public SmartConfiguredDevice(DeviceTypes type, String MAC, String IP) {
            this.type = type;
            this.MAC = MAC;
            this.IP = IP;
        }
    }

    /**
     * Runs the search off the UI thread; onPreExecute and onPostExecute wrap it on the UI thread.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private final Object mLock = new Object();
        private IEsptouchTask mEsptouchTask;


        @Override
        protected void onPreExecute() {
            startingSC();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            synchronized (mLock) {
                Log.d(TAG, "[SC] doInBackground mLock part");
                // mWifiAdmin converts the shown SSID; the BSSID and password pass through
                // unchanged.
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);

                String apBssid = params[1];
                String apPassword = params[2];

                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                        SMART_CONFIG_LENGTH_MILIS, ActivitySmartConfig.this);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            return mEsptouchTask.executeForResults(15);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            finishedSmartConfig();
        }
    }
}
