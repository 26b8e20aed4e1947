/*
 * Wraps the engine player's static API: sending a message to a scene object and reading the
 * player's current activity, plus the name of the SDK's own game activity.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;

import com.lanravo.activity.UnityGameActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Messages to, and the activity of, a game built on the engine player.
 */
public final class UnityUtils {

    private static final String TAG = "ENGINE_UTILS";

    private UnityUtils() {
    }

    /**
     * The SDK's own engine game activity, used when the game stores no activity name.
     */
    public static String getUnityActivityName(Context context) {
        // Always the same class name; the context does not change it.
        return UnityGameActivity.class.getName();
    }

    /**
     * Sends a message to a game object's method in the engine's scene. The activity may be null.
     */
    public static void sendUnityMessage(Activity activity, String gameObject, String method, String message) {
        ContraUtils.log(TAG, "d", String.format("Engine message %s.%s(%s)", gameObject, method, message));
        try {
            // Catching Throwable also covers errors raised when the player's classes or native
            // library are absent, and the message is then only logged.
            UnityPlayer.UnitySendMessage(gameObject, method, message);
        } catch (Throwable t) {
            ContraUtils.log(TAG, "e", t, "Could not send the engine message " + method);
        }
    }

    /**
     * The activity running the engine player, or null.
     */
    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }
}
