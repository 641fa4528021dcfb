package ba.bsmart.mbs.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ba.bsmart.mbs.notifications.MyNotificationManager;

/**
 * Target of the device notifications: starts the app from its splash when it is not running,
 * then closes itself.
 */
public class EmptyHolderActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyNotificationManager.isRunning(getApplicationContext())) {
            startActivity(new Intent(this, ActivitySplash.class));
        }
        finish();
    }
}
