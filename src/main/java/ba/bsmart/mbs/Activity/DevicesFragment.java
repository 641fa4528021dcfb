/*
 * Shows the user's devices in a list that a swipe gesture refreshes, plus a banner while the MQTT
 * client is disconnected. onViewCreated binds the views and the adapter. myUpdateOperation fetches
 * the device list over HTTP, stores it in BocaStatic.userAccount, refreshes the MQTT subscriptions
 * and redraws the list, and noDeviceCheck switches the placeholder shown for an empty list. The
 * fragment observes the MQTT client between onResume and onPause, and its connect and disconnect
 * callbacks toggle the banner.
 */
package ba.bsmart.mbs.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.MyCustomAdapter;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.UserAccount;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;
import ba.bsmart.mbs.api_acces_layer.GetDevicesRequest;
import ba.bsmart.mbs.api_acces_layer.RQSingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevicesFragment extends Fragment implements IMqttObserver {
    protected View mView;

    /**
     * Static so getmAdapter and noDeviceCheck work without an instance; they point at the views of
     * the most recently created instance, and btnNoDevice stays null until onViewCreated has run.
     */
    private static MyCustomAdapter mAdapter;
    private static ConstraintLayout btnNoDevice;
    private ListView listView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout mqttErrorLayout;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_devices, container, false);

        return mView;
    }

    @Override
    public void onResume(){
        super.onResume();
        serverStatusUpdate();
        // Checking the state first covers connection changes that happened while the fragment was
        // paused and not observing.
        MyMqttClient.getInstance(getContext()).attachObserver(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the attach in onResume, so the banner is not driven by connection events
        // while the fragment is paused.
        MyMqttClient.getInstance(getContext()).remove(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any failure while binding the views ends in one toast, and the steps after the failing
        // one are skipped.
        try {
            btnNoDevice = (ConstraintLayout) view.findViewById(R.id.btnNoDevice);

            //list view initialisation and adaption of custom adapter
            listView = (ListView) view.findViewById(R.id.listviewDevices);
            mAdapter = new MyCustomAdapter(getContext());
            listView.setAdapter(mAdapter);

            // The placeholder reflects the device list already held in userAccount, before any
            // refresh has run.
            if (BocaStatic.userAccount.getDeviceList().isEmpty()) {
                btnNoDevice.setVisibility(View.VISIBLE);
            } else {
                btnNoDevice.setVisibility(View.GONE);
            }

            //swiperefreshlayout
            swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    myUpdateOperation();
                }
            });


            mqttErrorLayout = (LinearLayout) view.findViewById(R.id.groupMqttConn);

        } catch (Exception e) {
            Toast.makeText(getContext(), getContext().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
        }

    }

    public void myUpdateOperation() {
        // stop the refresh if the MQTT client is not connected
        if (!checkIfOnlinePopup(false, getContext())) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The answer may come after the user has left the screen, when the fragment has no context.
        final Context context = getContext().getApplicationContext();
        String url = getContext().getResources().getString(R.string.debug_server_port_and_url) + getContext().getResources().getString(R.string.path_get_devices);
        GetDevicesRequest request = new GetDevicesRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Expects an object holding a devicesList array. A missing key or bad JSON
                    // throws before copyAllToDevicesMap runs, so the previously stored list stays.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray devicesJson = jsonObject.getJSONArray("devicesList");
                    BocaStatic.userAccount.copyAllToDevicesMap(UserAccount.readDevicesFromJson(devicesJson));
                    // Change all mqtt listeners to the new list of devices
                    MyMqttClient.getInstance(context).refreshSubscriptions();
                    mAdapter.setmData(BocaStatic.userAccount.getDeviceList());
                    mAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    noDeviceCheck();


                } catch (Exception e) { //if anything fails, show error
                    Toast.makeText(context, context.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, context.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
                BocaStatic.userAccount.copyAllToDevicesMap(new HashMap<>()); // If getting online devices fails, make the online list empty

                // Subscriptions follow the now empty map, and the list and placeholder then show
                // no devices.
                MyMqttClient.getInstance(context).refreshSubscriptions();

                mAdapter.setmData(BocaStatic.userAccount.getDeviceList());
                mAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                noDeviceCheck();
            }
        });
        RQSingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    public static MyCustomAdapter getmAdapter(){
        return mAdapter;
    }

    /**
     * Needs btnNoDevice from onViewCreated. An empty device list shows the placeholder, and a list
     * of one device hides it with GONE so it takes no space.
     */
    public static void noDeviceCheck(){
        if (BocaStatic.userAccount.getDeviceList().isEmpty()) {
            btnNoDevice.setVisibility(View.VISIBLE);
        } else {
            btnNoDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the client's current state once. It needs mqttErrorLayout from onViewCreated, whose
     * context supplies the application context.
     */
    public void serverStatusUpdate() {
        if (MyMqttClient.getInstance(mqttErrorLayout.getContext().getApplicationContext()).isConnected()) {
            hideMqttConnectionError();
        } else {
            showMqttConnectionError();
        }
    }

    public void showMqttConnectionError() {
        mqttErrorLayout.setVisibility(View.VISIBLE);
    }

    public void hideMqttConnectionError() {
        // INVISIBLE keeps the banner's space, so the list does not shift as the connection drops
        // and comes back.
        mqttErrorLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns whether the MQTT client is connected; with displayError true it also shows a
     * not-online toast when it is not.
     */
    public static boolean checkIfOnlinePopup(boolean displayError, Context context){
        if(!MyMqttClient.getInstance(context).isConnected()){

            if(displayError)
                Toast.makeText(context, context.getString(R.string.not_online), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Observer callbacks that arrive while this fragment is attached between onResume and onPause,
     * keeping the banner in step with the connection.
     */
    @Override
    public void mqttDisconnected() {
        showMqttConnectionError();
    }

    @Override
    public void mqttConnected() {
        hideMqttConnectionError();
    }
}
