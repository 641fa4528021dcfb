/*
 * Lets the user choose how to add a device: scanning a QR code, or smart config, which needs the
 * phone to be on Wi-Fi. Each choice starts the matching screen with a slide-left animation and
 * then finishes this one, so going back from there does not return here. Leaving by back slides to
 * the right.
 */
package ba.bsmart.mbs.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import ba.bsmart.mbs.R;
import ba.bsmart.mbs.esptouch.demo_activity.EspWifiAdminSimple;

public class ActivityAddDeviceOptions extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_options);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Does the same as the system back button, for a button in the layout.
     */
    public void onBack(View view){
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void onAddDeviceByQR(View view) {

        Intent intent = new Intent(this, ActivityScanQR.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // Finishing after starting the scanner removes this screen from the back stack.
        finish();
    }

    public void onAddDeviceBySmartConfig(View view) {

        EspWifiAdminSimple espWifiAdminSimple = new EspWifiAdminSimple(this);
        espWifiAdminSimple.getWifiConnectedSsid();
        // TextUtils.isEmpty treats both a null SSID and an empty one as "no Wi-Fi", so smart
        // config is refused in either case.
        if (TextUtils.isEmpty(espWifiAdminSimple.getWifiConnectedSsid())) {
            showDialog(getResources().getString(R.string.error), getString(R.string.no_wifi_smart_error));
        } else{
            Intent intent = new Intent(this, ActivitySmartConfig.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }

    }

    /**
     * Shows an alert with a single OK button, which only closes the dialog.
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
