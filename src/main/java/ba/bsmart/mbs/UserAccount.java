/*
 * Holds the logged-in user's profile and a map of devices keyed by device ID; the active instance
 * lives in BocaStatic.userAccount. loggedIn builds that instance from the login JSON, stores the
 * token and username in the "userAccount" SharedPreferences, and starts the central screen.
 * refreshDevices fetches the device list again, merges it in with copyAllToDevicesMap, gives a
 * fresh list to the devices adapter and refreshes the MQTT subscriptions. readDevicesFromJson and
 * attachDevice turn JSON entries into Device objects through DeviceBuilder.
 */
package ba.bsmart.mbs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import ba.bsmart.mbs.Activity.ActivityCentral;
import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.DeviceBuilder;
import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.GetDevicesRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAccount {

    private String username;
    private String name;
    private String surname;
    private String email;
    private String token;
    /**
     * Set to true by the constructor.
     */
    private boolean isLogged;

    private HashMap<String, Device> devices = new HashMap<>();



    public UserAccount(String username, String token, String name, String surname, String email, HashMap<String, Device> hashMap) {
        this.username = username;
        this.token = token;
        this.name = name;
        this.surname = surname;
        this.email = email;
        isLogged = true;

        // Runs while devices is still empty, so the focused-device branch in copyAllToDevicesMap
        // cannot apply here.
        copyAllToDevicesMap(hashMap);
    }

    public String getUsername() {
        return username;
    }



    public String getToken() {
        return token;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
    public String getEmail() {
        return email;
    }

    public List<Device> getDeviceList(){
        // Returns a new list on each call, in HashMap order rather than server order, so adding to
        // it or clearing it does not change the map.
        return new ArrayList<Device>(devices.values());
    }

    public HashMap<String, Device> getDevicesMap() {
        // Returns the live map, so changes made by callers change this account's devices.
        return devices;
    }
    public void copyAllToDevicesMap(HashMap<String, Device> map) {
        // The device in focus keeps its object, which the screen showing it holds, so that screen
        // goes on getting the device's MQTT updates; it takes the name from the new list.
        Device focused = BocaStatic.deviceInFocus;
        // The focused device is kept only if it is in both the old and the new list, and the
        // passed map is changed in place. Devices missing from the new list are dropped by the
        // clear below.
        if (focused != null && devices.containsKey(focused.getID()) && map.containsKey(focused.getID())) {
            focused.setNewName(map.get(focused.getID()).getName());
            map.put(focused.getID(), focused);
        }
        devices.clear();
        devices.putAll(map);
    }

    public static void loggedIn(String jsonResponse, Context context) {
        try {
            JSONObject jsonResponseObj = new JSONObject(jsonResponse);

            // Every key read here must be present; a missing key or malformed JSON throws and ends
            // in the catch below.
            BocaStatic.userAccount = new UserAccount(jsonResponseObj.getString("username"), jsonResponseObj.getString("token"),
                    jsonResponseObj.getString("firstName"), jsonResponseObj.getString("lastName"),
                    jsonResponseObj.getString("email"), readDevicesFromJson(jsonResponseObj.getJSONArray("devicesList")));

            UserAccount.saveTokenToMemory(context, jsonResponseObj.getString("token"));
            UserAccount.saveUsernameToMemory(context, jsonResponseObj.getString("username"));
            Intent in = new Intent(context, ActivityCentral.class);
            // NEW_TASK is needed because the passed context may not be an activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);

        }
        catch (Exception e){
            // On any failure the account is reset to null, so no half-built account stays in
            // BocaStatic.
            BocaStatic.userAccount = null;
            Toast.makeText(context, "There was an error logging in. Please, log in again.", Toast.LENGTH_LONG).show();
        }
    }

    public static void refreshDevices(final Context context){


        String url = context.getResources().getString(R.string.debug_server_port_and_url) + context.getResources().getString(R.string.path_get_devices);

        GetDevicesRequest getDevicesRequest = new GetDevicesRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {


                    JSONObject object = new JSONObject(response);

                    JSONArray devicesJSONArray = object.getJSONArray("devicesList");
                    // The merge runs before the adapter gets its list, so the rows show the
                    // updated map and the focused device keeps its object.
                    BocaStatic.userAccount.copyAllToDevicesMap(UserAccount.readDevicesFromJson(devicesJSONArray));
                    DevicesFragment.getmAdapter().setmData(BocaStatic.userAccount.getDeviceList());
                    DevicesFragment.getmAdapter().notifyDataSetChanged();
                    // Subscriptions are refreshed after the map is replaced, so they follow the
                    // new device set.
                    MyMqttClient.getInstance(context).refreshSubscriptions();


                        // Runs last so the empty-list check sees the data just shown.
                        DevicesFragment.noDeviceCheck();

                }
                catch (Exception e){
                    Toast.makeText(context,context.getString(R.string.unexpected_error),Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BocaStatic.userAccount.getDeviceList().clear();
                DevicesFragment.getmAdapter().setmData(BocaStatic.userAccount.getDeviceList());
                DevicesFragment.getmAdapter().notifyDataSetChanged();
                MyMqttClient.getInstance(context).refreshSubscriptions();
            }
        });
        RQSingleton.getInstance(context).addToRequestQueue(getDevicesRequest);
    }

    public static HashMap<String, Device> readDevicesFromJson(JSONArray jsonArray) throws Exception {
        HashMap<String, Device> deviceHashMap = new HashMap<>();
        // Entries are added in order, so if two share a deviceID the later one replaces the
        // earlier; a bad entry throws and aborts the whole list.
        for(int i = 0; i< jsonArray.length(); i++){
            JSONObject deviceInfo = jsonArray.getJSONObject(i);
            UserAccount.attachDevice(deviceInfo, deviceHashMap);
        }
        TestClass.createTestDevices(deviceHashMap);

        return deviceHashMap;
    }


    public static void attachDevice(JSONObject jsonObject, HashMap<String, Device> deviceHashMap) throws Exception {

        // Needs deviceID, mac, name and an integer deviceType; a missing key throws to the caller.
        String deviceID = jsonObject.getString("deviceID");
        String mac = jsonObject.getString("mac");
        String deviceName = jsonObject.getString("name");
        int deviceType = jsonObject.getInt("deviceType");

        Device device = DeviceBuilder.createDevice(deviceID, mac, deviceName, deviceType);

        // When DeviceBuilder returns null, the entry is dropped without error.
        if(device != null){
            deviceHashMap.put(deviceID, device);
        }

    }

    public Device getDeviceWithID(String deviceID){
        return devices.get(deviceID);
    }

    public static void saveTokenToMemory(Context context, String token){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply writes in the background, so the value may not be on disk yet when this method
        // returns.
        editor.putString("token", token).apply();
    }

    public static void saveUsernameToMemory(Context context, String username){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", username).apply();
    }

    public static String retrieveTokenFromMemory(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        // Gives null if no token was ever saved, but "" after logout, which saves an empty token.
        return sharedPreferences.getString("token", null);
    }
    public static String retrieveUsernameFromMemory(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("userAccount", Context.MODE_PRIVATE);
        // Gives "" when no username has been saved.
        return sharedPreferences.getString("username", "");
    }



}
