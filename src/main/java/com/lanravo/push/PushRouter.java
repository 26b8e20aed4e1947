package com.lanravo.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanravo.Lanravo;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ApplicationBadgeManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.PushUtils;
import com.squareup.otto.Bus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is instantiated when PushListenerService receives a Lanravo push message; it
 * routes the message based on the state of the game (if a match is in progress, if any
 * Activity instances are visible, if the Lanravo home scene is showing).
 */

public class PushRouter {

    public static final String EXTRA_PUSH_MSG_BUNDLE = "pushMessageBundle";
    private static final String DID_RECEIVE_NOTIFICATION_OTA = "DidReceiveNotification";
    private static final String TAG = "PushRouter";
    private static final String CHANNEL_ID = "lanravoNotification";
    private static final String CHANNEL_NAME = "lanravo notifications";

    /**
     * Static, so every router reads the same activity state. It only sees activities after
     * registerLifeCycleMonitor runs.
     */
    private static final ActivityLifecycleMonitor LIFECYCLE_MONITOR = new ActivityLifecycleMonitor();
    /**
     * Ids for pre-O notifications. They start at 0 in each process.
     */
    private static final AtomicInteger IDS = new AtomicInteger(0);

    public static final Bus PUSH_MESSAGE_BUS = new Bus();
    /**
     * Each notification gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite the
     * extras of an earlier pending notification.
     */
    private static int UNIQUE_REQUEST_CODE = 0;

    private LanravoPreferences mPrefs;
    private final Context context;
    private NotificationChannel mChannel;


    public PushRouter(final Context context) {
        this.context = context;
        mPrefs = LanravoPreferences.instance(context);
    }

    ////////////////
    // Public Methods
    ////////////////

    /**
     * Sends the push message to the home scene while a match is in progress or the home scene
     * is showing; otherwise shows a system notification.
     *
     * @param pushMessage the PushMessage to handle
     */
    void routePushMessage(PushMessage pushMessage) {
        try {
            // Order matters: a match in progress sends the push to the home scene even when no
            // activity is active.
            if (Lanravo.isMatchInProgress()) {
                processNotificationOTA(pushMessage);
            } else if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {    // no life cycles are active
                displayNotification(pushMessage);
            } else if (LIFECYCLE_MONITOR.isHomeActive()) {    // lanravo home scene is showing
                // send data to OTA if notification is received in Home Scene
                processNotificationOTA(pushMessage);
            } else {
                // Save the message to the shared pref. to be fetched further ahead
                mPrefs.savePushMessage(pushMessage);

                // Lanravo home scene is not showing, should display notification
                displayNotification(pushMessage);

            }
        } catch (Exception e) {
            ContraUtils.log(TAG, "e", e, "Error on routePushMessage");
        }
    } // end routePushMessage

    ////////////////
    // Utility Methods
    ////////////////

    private void displayNotification(PushMessage pushMessage) {
        updateHomeScreenBadge(pushMessage);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            systemNotification(pushMessage);
        } else {
            systemNotificationWithChannelId(pushMessage);
        }
    }

    private int getUniqueInt() {
        // Keeps the low 28 bits of the clock, always a non-negative int. Values repeat every 2^28
        // ms, about 74.6 hours.
        return (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    private NotificationManager initializeNotificationChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android keeps an existing channel with the same id, so repeating this in each new
            // router does not duplicate it.
            if (mChannel == null) {
                mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(mChannel);
            }
        }
        return manager;
    }

    private void processNotificationOTA(PushMessage pushMessage) {
        if (pushMessage != null)
            HomeActivity.emitRCTDeviceEvent(DID_RECEIVE_NOTIFICATION_OTA, pushMessage.toStringForOTA());
    }

    public static void registerLifeCycleMonitor(Context context) {
        // Unregistering first keeps repeated calls from adding the monitor twice.
        try {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (final Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to unregister lifecycle callbacks!");
        }

        try {
            ((Application) context.getApplicationContext()).
                    registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
        } catch (final Exception e) {
            ContraUtils.log(TAG, "e", e, "Failed to register lifecycle callbacks!");
        }
    }

    public static boolean shouldInteractWithLanravoInterface() {
        // With no active activity this returns false, whatever the last known home state was.
        if (LIFECYCLE_MONITOR.getActiveActivityCount() == 0) {
            return false;
        }

        return LIFECYCLE_MONITOR.isHomeActive();
    }

    private void systemNotification(PushMessage pushMessage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(pushMessage.title)
                .setContentText(pushMessage.message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), pushMessage.icon))
                .setSmallIcon(pushMessage.smallIcon)
                .setAutoCancel(true)
                .setChannelId(CHANNEL_ID);

        // Messages of 45 or more characters get BigTextStyle so they can expand to full text.
        if (pushMessage.message.length() >= 45) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage.message));
        }

        ContraUtils.log(TAG, "d", String.format("Notification details -> Icon: %s | Small Icon: %s | Title: %s | Text: %s",
                pushMessage.icon,
                pushMessage.smallIcon,
                pushMessage.title,
                pushMessage.message));

        Intent intent = new Intent(context, DeepLinkDispatcherActivity.class);
        intent.putExtra(LanravoConstants.LANRAVO_LOCAL_NOTIFICATION, true);
        intent.putExtra(PushRouter.EXTRA_PUSH_MSG_BUNDLE, pushMessage.wrapInBundle());
        // SINGLE_TOP reuses a dispatcher already on top. NEW_TASK is needed because this may start
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Notice that instead of using one single PendingIntent when more than 1 push arrives,
        // we should create unique pending Intents so they don't override each other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                UNIQUE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Incremented after use, so the next notification gets a distinct PendingIntent.
        UNIQUE_REQUEST_CODE++;

        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat.from(context).notify(IDS.getAndIncrement(), builder.build());
    } // end systemNotification

    /**
     * Builds the notification for the Lanravo notification channel and shows it through the
     * NotificationManager, creating the channel if needed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void systemNotificationWithChannelId(PushMessage pushMessage) {
        int notificationId = getUniqueInt();
        // Adds 1, so 0x0fffffff becomes 0x10000000, which is still positive.
        ++notificationId;
        Notification notification = PushUtils.buildNotification(context,
                pushMessage, DeepLinkDispatcherActivity.class, UNIQUE_REQUEST_CODE, CHANNEL_ID);
        UNIQUE_REQUEST_CODE++;

        initializeNotificationChannel().notify(notificationId, notification);
    }

    private void updateHomeScreenBadge(PushMessage pushMessage) {
        // A negative count leaves the badge unchanged.
        if (pushMessage.badgeCount >= 0) {
            ApplicationBadgeManager.setAppBadgeCount(context.getApplicationContext(), pushMessage.badgeCount);
        }
    }
}
