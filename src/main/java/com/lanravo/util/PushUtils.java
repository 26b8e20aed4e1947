/*
 * Turns a PushMessage into a system notification whose tap opens the given activity with the
 * message packed in a bundle.
 */
package com.lanravo.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRouter;

/**
 * Helpers for showing Lanravo push messages.
 */
public class PushUtils {

    private PushUtils() {
    }

    /**
     * Builds the system notification for a push message: title, text (expandable from 45
     * characters), icons, auto-cancel, and a tap that opens activityClass with the message.
     */
    public static Notification buildNotification(Context context, PushMessage pushMessage, Class<?> activityClass,
                                                 int requestCode, String channelId) {
        // The icon fields are resource ids; the large one is decoded into a bitmap on every call.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(pushMessage.title)
                .setContentText(pushMessage.message)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), pushMessage.icon))
                .setSmallIcon(pushMessage.smallIcon)
                .setAutoCancel(true)
                .setChannelId(channelId);

        // Example: a 44-character message shows as one collapsed line, while at 45 characters or
        // more it can be expanded to the full text.
        if (pushMessage.message != null && pushMessage.message.length() >= 45) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage.message));
        }

        Intent intent = new Intent(context, activityClass);
        intent.putExtra(LanravoConstants.LANRAVO_LOCAL_NOTIFICATION, true);
        intent.putExtra(PushRouter.EXTRA_PUSH_MSG_BUNDLE, pushMessage.wrapInBundle());
        // NEW_TASK lets a non-activity context start it; SINGLE_TOP delivers to an existing top
        // instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Android 12 and later require the mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For an equal intent with the same requestCode, FLAG_UPDATE_CURRENT overwrites the
        // existing PendingIntent's extras, so an older notification's tap would open the newer
        // message.
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }
}
