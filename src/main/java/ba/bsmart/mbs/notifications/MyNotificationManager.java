/*
 * Posts device alerts for FTWIFI units as Android notifications through one lazily created shared
 * instance. getInstance builds that instance from the first context it receives and registers the
 * notification channel at the same time. Each notifyFTWIFI method picks a string resource and a
 * fixed id, and sendNotificationAboutDevice builds the notification and posts it tagged with the
 * device's ID. isRunning is a separate static check of the app's running tasks.
 */
package ba.bsmart.mbs.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ba.bsmart.mbs.Activity.EmptyHolderActivity;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.R;

public class MyNotificationManager {
    /**
     * Used both when registering the channel and when building each notification, so on API 26+
     * the notifications are posted to that channel.
     */
    private static final String CHANNEL_ID = "InngensoChanel"; // The id of the
    // channel. Must
    // be unique per
    // package. The
    // value may be
    // truncated if
    // too long

    static MyNotificationManager instance;
    /**
     * Holds the context from the first getInstance call; contexts passed to later calls are
     * ignored.
     */
    Context _context;

    NotificationManagerCompat notificationManager;

    private MyNotificationManager(Context context) {
        _context = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Returns null until getInstance has run once, because it never creates the instance.
     */
    public static MyNotificationManager getInstanceUnsafe() {
        return instance;
    }

    public static MyNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyNotificationManager(context);
            instance.createNotificationChannel();
        }
        return instance;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
            CharSequence name = _context.getString(R.string.channel_name);
            String description = _context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // On API 26 and above the channel's sound and visibility settings decide how its
            // notifications alert, rather than the settings on each notification.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setDescription(description);
            channel.setSound(soundUri, audioAttributes);

            NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendNotificationAboutDevice(Device device, String text, int notificationID) {
        if (MyNotificationManager.instance != null) {
        Intent sender = new Intent(instance._context, EmptyHolderActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, so tapping any of them opens EmptyHolderActivity; setAutoCancel then
        // removes the tapped notification.
        PendingIntent contentIntent = PendingIntent.getActivity(MyNotificationManager.instance._context, 0, sender, PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce means that reposting a notification that is still shown, with the same
        // tag and id, updates it without sounding again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyNotificationManager.instance._context, CHANNEL_ID).setSmallIcon(R.drawable.ftwifi)
                .setContentTitle(device.getName()).setContentText(text).setPriority(NotificationCompat.PRIORITY_DEFAULT).setOnlyAlertOnce(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent).setAutoCancel(true);
        }
        Notification noti = builder.build();
        // The default sound set here applies on devices below API 26, where settings on each
        // notification are still honoured.
        noti.defaults |= Notification.DEFAULT_SOUND;
        noti.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The device ID is the tag, so each device keeps its own notification per id, and a new
        // alert with the same tag and id replaces the previous one.
        MyNotificationManager.instance.notificationManager.notify(device.getID(), notificationID, noti);
    }
    }

    public void notifyFTWIFIAboutBattery(FTWIFI autoPilotFTWIFIDevice) {
        sendNotificationAboutDevice(autoPilotFTWIFIDevice,
                _context.getString(R.string.bat_low), 1);
    }

    public void notifyFTWIFIAboutOverheat(FTWIFI autoPilotFTWIFIDevice) {
        sendNotificationAboutDevice(autoPilotFTWIFIDevice,
                _context.getString(R.string.notif_overheat_alert), 2);
    }

    public void notifyFTWIFIAboutOverheatSensorError(FTWIFI autoPilotFTWIFIDevice) {
        // Shares id 2 with the overheat alert, so for the same device the one posted last is the
        // one shown.
        sendNotificationAboutDevice(autoPilotFTWIFIDevice,
                _context.getString(R.string.notif_overhear_sensor_error), 2);
    }

    public void notifyFTWIFIAboutThermostatError(FTWIFI autoPilotFTWIFIDevice) {
        sendNotificationAboutDevice(autoPilotFTWIFIDevice,
                _context.getString(R.string.notif_therm_con_lost), 3);
    }

    public void notifyFTWIFIAboutFreezingProtection(FTWIFI autoPilotFTWIFIDevice) {
        sendNotificationAboutDevice(autoPilotFTWIFIDevice,
                _context.getString(R.string.notif_frost_act), 4);
    }


    public void notifyFTWIFIAboutWindowOpen(FTWIFI autoPilotFTWIFIDevice) {
        // Shares id 4 with the freezing protection alert, so the later of the two replaces the
        // earlier one for that device.
        sendNotificationAboutDevice(autoPilotFTWIFIDevice,
                _context.getString(R.string.notif_open_window), 4);
    }

    /**
     * Returns true as soon as any running task's base activity belongs to this package, compared
     * case-insensitively, and returns false if none does.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo appProcess : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (context.getPackageName().equalsIgnoreCase(appProcess.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
