// Stand-in for the game engine's player (com.unity3d.player.UnityPlayer): keeps the current
// activity and logs the messages sent to the engine.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * The engine's player. Messages sent to the engine's objects are logged.
 */
public class UnityPlayer {

    private static final String TAG = "EnginePlayer";

    /** The activity running the player, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /**
     * Sends a message to a method of an object in the engine; here it is logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logged here; Unity calls the named method on that object.
        Log.d(TAG, "message to " + gameObject + "." + method + "(" + message + ")");
    }
}
