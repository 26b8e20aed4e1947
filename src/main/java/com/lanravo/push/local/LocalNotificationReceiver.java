/*
 * Each alarm broadcast builds and posts one high-importance notification; tapping it opens
 * DeepLinkDispatcherActivity with the local-notification extra set. The fixed notification id
 * means a new reminder replaces an older one still showing instead of stacking.
 */
package com.lanravo.push.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.util.LanravoConstants;

/**
 * Fired by the alarm that LanravoControlCenter cancels (request code 7): shows the reminder that a
 * game is unfinished. Tapping it opens the SDK.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final int NOTIFICATION_ID = 7;
    private static final String CHANNEL_ID = "lanravoNotification";
    private static final String CHANNEL_NAME = "lanravo notifications";
    private static final String REMINDER_TEXT = "You have an unfinished game. Tap to finish it.";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and above require a channel; creating an existing channel again does not
            // add a second one, so this runs on every broadcast without piling up channels.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }

        Intent open = new Intent(context, DeepLinkDispatcherActivity.class);
        open.putExtra(LanravoConstants.LANRAVO_LOCAL_NOTIFICATION, true);
        // NEW_TASK is needed because a receiver context has no activity task; SINGLE_TOP reuses
        // the dispatcher if it is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code, and FLAG_IMMUTABLE is required when targeting Android 12 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An app with no icon set falls back to a system drawable, because a notification without
        // a small icon is rejected.
        int icon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(REMINDER_TEXT)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_more)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
