package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.activity.UnityGameActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Messages to, and the activity of, a Unity game.
 */
public final class UnityUtils {

    private static final String TAG = "UnityUtils";

    private UnityUtils() {
    }

    /**
     * The SDK's own Unity game activity, used when the game stores no activity name.
     */
    public static String getUnityActivityName(Context context) {
        return UnityGameActivity.class.getName();
    }

    /**
     * Sends a message to a game object's method in the Unity scene. The activity may be null.
     */
    public static void sendUnityMessage(Activity activity, String gameObject, String method, String message) {
        ContraUtils.log(TAG, "d", String.format("Unity message %s.%s(%s)", gameObject, method, message));
        try {
            UnityPlayer.UnitySendMessage(gameObject, method, message);
        } catch (Throwable t) {
            ContraUtils.log(TAG, "e", t, "Could not send the Unity message " + method);
        }
    }

    /**
     * The activity running the Unity player, or null.
     */
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }
}
