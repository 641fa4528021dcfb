package ba.bsmart.mbs.Activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import ba.bsmart.mbs.MQTT.MyMqttClient;
import ba.bsmart.mbs.Observer.IMqttObserver;
import ba.bsmart.mbs.R;

import net.glxn.qrgen.android.QRCode;

/**
 * Shows a device id as a QR code for another phone to scan, and closes itself when the MQTT
 * connection drops.
 */
public class ActivityShareDeviceQR extends AppCompatActivity  implements IMqttObserver {

    ImageView myImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device_qr);

        myImage = (ImageView)this.findViewById(R.id.imageViewQRCode);

        //id uredjaja
        String id = this.getIntent().getStringExtra("id");

        showQR(id);
    }

    void showQR(String id){

        // Produces {"code":"<id>"}, the format ActivityScanQR expects; the id is inserted as is,
        // so a quote in it would break the JSON.
        Bitmap myBitmap = QRCode.from("{\"code\":\"" + id + "\"}").bitmap();

        myImage.setImageBitmap(myBitmap);

    }

    public void Back(View view) {

        // Animation is set after onBackPressed has already finished the activity, so the
        // slide-right transition is used.
        onBackPressed();

        this.overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    //----------- MQTT observer ----------------------

    @Override
    public void mqttConnected() {

    }

    /**
     * Sharing needs a live connection, so the screen closes as soon as the client reports a
     * disconnect.
     */
    @Override
    public void mqttDisconnected() {

        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each activity that wants to get notified when mqtt connection is removed
        // or connected, must register itself as an observer on the Mqtt Client.
        MyMqttClient.getInstance(this).attachObserver(this);
    }

    // MQTT Observer
    @Override
    protected void onPause() {
        // Observer is removed on pause and added again on resume, so only the visible activity
        // gets connection events.
        super.onPause();

        //MQTT Observer. - It is important to free up the resources, therefore remove the current activity
        // from the observer list
        MyMqttClient.getInstance(this).remove(this);
    }

}
