package com.lanravo.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import java.util.Map;

/**
 * This service is the entry point for all push notifications intended for Lanravo and the game.
 * It extends FirebaseMessagingService to receive all push messages.
 * <p>
 * To route Lanravo pushes, we check whether the sender in the data starts with "lanravo";
 * we also make sure the gameId stored in the local preferences matches the gameId for that
 * push before routing it. Pushes that are not from Lanravo are broadcast so the developer can
 * handle them.
 */

public class PushListenerService extends FirebaseMessagingService {

    public static final String TAG = "PUSH_LISTENER_SERVICE";
    public static final String LANRAVO = "lanravo";
    public static final String GAME_ID = "gameId";
    public static final String SENDER = "sender";
    private static final String PUSH_ACTION = "com.lanravo.sdk.PUSH_MESSAGE";


    /////////////////
    // Lifecycle Methods
    /////////////////

    /**
     * Called when a new registration token is generated; the token is registered again.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        ContraUtils.log(PushListenerService.class.getSimpleName(), "i", "Token refreshed...");

        // The new token is registered every time Firebase refreshes it.
        PushRegistrationService.register(this, token);
    }

    /**
     * Receive push notifications from Firebase Cloud Messaging.
     *
     * @param remoteMessage wrapper for the received push data
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LanravoUserPreferences userPreferences = LanravoUserPreferences.instance(this);

        // When logged out or when push is disabled, every push is dropped, including non-Lanravo
        // pushes that would otherwise be broadcast.
        if (userPreferences.getUser() == null) {
            return; // ignore all push notifications if we're not logged in
        }

        LanravoPreferences preferences = LanravoPreferences.instance(this);

        // check the push notification preferences here...
        if (!preferences.isPushEnabled()) {
            return; // if push notifications are not enabled, ignore all pushes
        }

        handleMessageReceived(remoteMessage.getFrom(), remoteMessage.getData());
    }

    /////////////////
    // Internal Methods
    /////////////////

    /**
     * Main logic for processing push messages; if the sender is Lanravo, the push is handed to
     * {@link #handleLanravoPush}; if not, we broadcast the push to PUSH_ACTION so the developer
     * can handle it in a standard BroadcastReceiver.
     *
     * @param sender  the sender of the message
     * @param payload the payload data of the message
     */
    private void handleMessageReceived(String sender, Map<String, String> payload) {

        ContraUtils.log(PushListenerService.class.getSimpleName(), "d", String.format("Message from :%s", sender));

        // if this isn't from Lanravo, we let the developer handle the push
        String payloadSender = payload.get(SENDER);
        // The prefix match is case-sensitive. A missing sender sends the push to the developer
        // broadcast.
        if (payloadSender != null && payloadSender.startsWith(LANRAVO)) {
            contraLog(payload);

            handleLanravoPush(this, payload);
        } else {
            broadcast(payload);
        }
    }

    /**
     * This broadcasts the push notification to the string PUSH_ACTION, allowing the developer
     * to listen to standard push notifications in their own BroadcastReceiver.
     *
     * @param payload the payload data of the message
     */
    private void broadcast(Map<String, String> payload) {
        // Every payload entry becomes a String extra on an intent with this action.
        Intent intent = new Intent(PUSH_ACTION);

        for (String key : payload.keySet()) {
            intent.putExtra(key, payload.get(key));
        }

        sendBroadcast(intent);
    }

    ////////////////////////
    // Helper Methods
    ////////////////////////

    /**
     * A helper method for logging every entry of the payload.
     *
     * @param payload the payload data of the message
     */
    private void contraLog(Map<String, String> payload) {
        for (String key : payload.keySet()) {
            ContraUtils.log(PushListenerService.class.getSimpleName(), "d", String.format("%s: %s", key, payload.get(key)));
        }
    }

    /**
     * This is a helper for reading the gameId from the push payload; it is returned only if it
     * matches the stored gameId, as we need to check if the push is intended for the game or for another app.
     *
     * @param context the Context instance
     * @param payload the messages payload
     * @return null if we can't get a matching gameId, otherwise the gameId
     */
    private static String getGameId(@NonNull Context context, @NonNull Map<String, String> payload) {
        String gameId = "";
        LanravoPreferences preferences = LanravoPreferences.instance(context);

        try {
            gameId = payload.get(GAME_ID);

            // The gameId must be present and equal to the stored one. On mismatch, the throw goes
            // to the local catch, which logs both ids and returns null.
            if (gameId != null && gameId.equals(preferences.getGameId())) {
                return gameId;
            } else
                throw new IllegalStateException("Wrong gameId: " + gameId);
        } catch (Exception e) {
            ContraUtils.log("PushListenerService", "w", String.format("Push received for wrong game: %s != %s", gameId, preferences.getGameId()));
            return null;
        }
    }

    /**
     * For Lanravo pushes, this parses the message into a usable object and then passes that information
     * to the {@link PushRouter}.
     *
     * @param context the Context instance
     * @param payload the messages payload
     */
    public static void handleLanravoPush(Context context, Map<String, String> payload) {
        if (context == null) {
            return;
        }

        if (payload == null) {
            return;
        }

        if (getGameId(context, payload) == null) {
            return;
        }

        PushMessage message = PushMessage.parsePush(context,payload);

        // The title must be filled before the check below, because this call may supply it from
        // the app label.
        handlePushTitle(context, message);
        handlePushIcon(context, message);

        if(message.title != null) {
            // route all notifications - including visual notifications to the PushRouter
            startPushRouting(context, message);
        }
    }


    /**
     * This ensures that there will always be an icon available; if the push message has none,
     * the app's icon is used.
     *
     * @param context the Context instance
     */
    private static void handlePushIcon(Context context, PushMessage message) {
        // An icon of 0 means no resource id. Both the large and small icons then fall back to the
        // app icon.
        if (message.icon == 0) {
            message.icon = context.getApplicationInfo().icon;
            message.smallIcon = context.getApplicationInfo().icon;
        }
    }

    /**
     * This ensures that there will always be a display title available, even if the push message
     * does not contain the display text -- in that case, we fill in with the game's name
     *
     * @param context the Context instance
     */
    private static void handlePushTitle(Context context, PushMessage message) {
        if (message.title == null || message.title.length() == 0) {
            if (message.message != null) {
                ContraUtils.log("PushListenerService", "d", "No title found, using app name");

                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                }

                // Falls back to "" when the package lookup fails. "" is non-null, so the push is
                // still routed.
                message.title = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
            } else {
                ContraUtils.log("PushListenerService", "w", "No notification title or message, " +
                        String.format("ignoring this push: %s", message));
                message.title = null;
            }
        }
    }


    /**
     * This hands a valid PushMessage to a new {@link PushRouter}, which decides how to best
     * display it to the user, or send data to the app.
     *
     * @param context    the Context instance
     * @param lanravoPush the PushMessage wrapper
     */
    private static void startPushRouting(Context context, PushMessage lanravoPush) {
        if (lanravoPush == null) {
            return; // we shouldn't end up here, but just in case
        }
        ContraUtils.log(TAG, "d", "startPushRouting: handling Lanravo Push: " + lanravoPush.toString());

        // A new router is built per push; its channel and preferences are per instance.
        PushRouter pushRouter = new PushRouter(context);
        pushRouter.routePushMessage(lanravoPush);
    }
}
