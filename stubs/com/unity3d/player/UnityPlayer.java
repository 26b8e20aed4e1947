// Stand-in for the game engine's player (com.unity3d.player.UnityPlayer): keeps the current
// activity and records the messages sent to the engine.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's player. Messages sent to the engine's objects are logged and kept (the last 50).
 */
public class UnityPlayer {

    private static final String TAG = "EnginePlayer";
    private static final int MAX_MESSAGES = 50;

    /** The activity running the player, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    private static final List<String[]> sMessages = new ArrayList<>();

    /**
     * Sends a message to a method of an object in the engine; here it is logged and kept.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "message to " + gameObject + "." + method + "(" + message + ")");
        synchronized (sMessages) {
            if (sMessages.size() == MAX_MESSAGES) {
                sMessages.remove(0);
            }
            sMessages.add(new String[] {gameObject, method, message});
        }
    }

    /**
     * @return the recorded messages, oldest first, each as {gameObject, method, message}
     */
    public static List<String[]> getSentMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }
}
