/*
 * Moves the player between host screens and the game activity when a match starts, when the
 * progression room is entered and on exit. It handles three kinds of host: Unity games, Cordova
 * apps and plain Android activities, chosen by flags in LanravoPreferences. Each transition builds
 * a ComponentName from the stored game package and a class name resolved by modifyPackage, starts
 * that activity, and finishes or backgrounds the current one. It then notifies the game side:
 * Unity through UnityUtils messages, Cordova by reflective calls on a delegate object. A static
 * semaphore links match start to game readiness: startGame clears its permits, gameIsReady adds
 * one, and waitForGame blocks until one can be taken.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.context.LanravoContext;
import com.lanravo.progression.client.ProgressionClient;
import com.lanravo.storage.LanravoPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class GameUtils {

    /**
     * Starts with zero permits, so waitForGame blocks until gameIsReady has been called after the
     * most recent startGame drained it; each release lets one waiter through.
     */
    private static Semaphore sSemaphore = new Semaphore(0);
    /**
     * This fallback class name is what modifyPackage returns when it is given a null or empty
     * class name.
     */
    private static final String defaultUnityPlayerActivity = "com.unity3d.player.UnityPlayerActivity";

    /**
     * Checks whether the current class loader can load the named class. A null name returns false
     * before Class.forName is called, since Class.forName throws on null.
     */
    private static boolean classExists(String name) {
        if (name == null) {
            return false;
        }
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Clears the foreground flag, then sends exit notices to Unity and to Cordova according to
     * each preference flag, so both can fire. With a non-null activity, it launches the configured
     * exit activity with an EXIT_MATCH extra when a class name is set, and then leaves the screen.
     */
    public static void exitLanravo(Activity currentActivity) {
        ContraUtils.log("GameUtils", "i", "Exiting game in ExitLanravo");
        Lanravo.mIsLanravoActivityInForeground = false;
        LanravoPreferences preferences = LanravoPreferences.instance(currentActivity);
        if (preferences.isUnity()) {
            // Notify unity that we are exiting
            notifyUnityForExit(currentActivity);
        }
        if (preferences.isCordova()) {
            notifyCordovaForExit(preferences);
        }
        if (currentActivity != null) {
            /* If a exit activity is defined, let's start it */
            if (preferences.getExitActivityClassName() != null && !"".equals(preferences.getExitActivityClassName())) {
                Intent intent = new Intent();
                intent.putExtra("com.lanravo.sdk.EXIT_MATCH", true);
                intent.setComponent(new ComponentName(preferences.getGameActivityPackageName(),
                        modifyPackage(preferences.getGameActivityPackageName(), preferences.getExitActivityClassName())));
                currentActivity.startActivity(intent);
            }

            // A Unity host that disallows exit has its task moved to the back, so the game process
            // keeps running; every other case finishes the current activity.
            if (preferences.isUnity() && !preferences.isExitAllowed()) {
                currentActivity.moveTaskToBack(true);
            } else {
                currentActivity.finish();
            }
        }
    }

    public static void exitLanravoWithDelay(final Activity currentActivity, int delay) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread; the delay is in milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitLanravo(currentActivity);
            }
        }, delay);
    }

    public static void gameIsReady() {
        sSemaphore.release();
    }

    public static String getGameActivityClassName(final Context c) {
       return getGameActivityComponent(c).getClassName();
    }

    /**
     * In Unity mode an empty stored class name is replaced by the one UnityUtils discovers.
     * Otherwise the stored name goes straight to modifyPackage, which substitutes the Unity player
     * activity for an empty name.
     */
    public static ComponentName getGameActivityComponent(Context c) {
        LanravoPreferences preferences = LanravoPreferences.instance(c);
        if (preferences.isUnity()) {
            String activityName = preferences.getGameActivityClassName();
            if (activityName == null || "".equals(activityName)) {
                activityName = UnityUtils.getUnityActivityName(c);
            }
            return new ComponentName(preferences.getGameActivityPackageName(),
                    modifyPackage(preferences.getGameActivityPackageName(), activityName));
        } else {
            String activityName = preferences.getGameActivityClassName();
            return new ComponentName(preferences.getGameActivityPackageName(),
                    modifyPackage(preferences.getGameActivityPackageName(), activityName));
        }
    }

    /**
     * Resolves a class name against a package. A name that loads as given is returned unchanged. A
     * name starting with a dot is prefixed directly with the package when that result loads. Any
     * other name becomes package, dot, name. For package com.game: ".Main" gives com.game.Main if
     * that class loads, and an unloadable "Main" also gives com.game.Main.
     */
    public static String modifyPackage(String packageName, String className) {
        String result;

        if (className != null && !className.isEmpty()) {
            if (classExists(className)) {
                return className;
            } else {
                if (className != null && className.length() > 0 && className.charAt(0) == '.' && classExists(packageName + className)) {
                    return packageName + className;
                } else {
                    return packageName + "." + className;
                }
            }
        } else {
            result = defaultUnityPlayerActivity;
        }

        return result;
    }

    // Notify Cordova of exit via delegate
    private static void notifyCordovaForExit(LanravoPreferences preferences) {
        // The preference returns the delegate instance itself; its runtime class is searched for a
        // public no-argument onLanravoWillExit. The null parameter array selects that no-argument
        // overload. A missing or throwing method is only printed, so exit continues.
        Object cordovaDelegateObject = preferences.getCordovaDelegateClass();

        Class[] params = null;
        Class cordovaClass = cordovaDelegateObject.getClass();
        try {
            Method method = cordovaClass.getMethod("onLanravoWillExit", params);
            method.invoke(cordovaDelegateObject);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    // Notify Unity of exit
    private static void notifyUnityForExit(Activity currentActivity) {
        // The two messages go to the LanravoDelegate object in this order, both with empty
        // payloads.
        UnityUtils.sendUnityMessage(currentActivity, "LanravoDelegate", "OnLanravoWillExit", "");
        // Send a redundant exit message
        UnityUtils.sendUnityMessage(currentActivity, "LanravoDelegate", "LanravoExited", "");
    }

    /**
     * Turns on ProgressionClient test mode before either branch. Unity hosts finish the current
     * activity, relaunch the Unity activity and then send OnProgressionRoomEnter. Other hosts
     * start the configured progression activity with the landscape presentation flag, then finish.
     */
    public static void showProgressionRoom(Activity activity) {
      LanravoPreferences p = LanravoPreferences.instance(activity);

      ProgressionClient.setTestMode(true);
      if (p.isUnity()) {
        ContraUtils.log("GameUtils", "d", "onProgressionRoomEnter, is Unity, finish activity");
        activity.finish();
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        startUnityActivity(activity);
        UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnProgressionRoomEnter", "");
      } else{
        // Starting game activity with an extra
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(p.getGameActivityPackageName(), modifyPackage(p.getGameActivityPackageName(), p.getProgressionActivityClassName())));
        intent.putExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", p.hasLandscapeGamePresentationOrientation());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        activity.finish();
      }
   }

    public static void startGame(Activity activity) {
      LanravoPreferences p = LanravoPreferences.instance(activity);

        // Draining first means a gameIsReady left over from an earlier match cannot release
        // waitForGame for this one.
        sSemaphore.drainPermits();

        startLanravoAbortSentinelService(activity);

        if (p.isUnity()) {
            ContraUtils.log("GameUtils", "i", "startGame, is Unity, finish activity");
            activity.finish();
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            ContraUtils.log("GameUtils", "d", "startGame, call startMatch to start replay");
            ContraUtils.log("GameUtils", "d", "startGame, startActivity with Intent");
            // startUnityActivity starts replay recording itself when it is enabled, so this branch
            // does not call ReplayUtil directly.
            startUnityActivity(activity);
            // OnMatchWillBegin carries the match info as JSON and is sent before
            // LanravoMatchStarted.
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "OnMatchWillBegin", new Gson().toJson(Lanravo.getMatchInfo(activity)));
            UnityUtils.sendUnityMessage(activity, "LanravoDelegate", "LanravoMatchStarted", "");
        } else {
            String activityName = p.getGameActivityClassName();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(p.getGameActivityPackageName(), modifyPackage(p.getGameActivityPackageName(), activityName)));
            intent.putExtra("com.lanravo.sdk.START_MATCH", true);
            intent.putExtra("com.lanravo.sdk.TRANSIENT_ACTIVITY_FLAG", true);
            intent.putExtra("com.lanravo.sdk.MATCH_DATA", LanravoContext.getCurrentMatch());
            intent.putExtra("com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION", p.hasLandscapeGamePresentationOrientation());
            // Replay starts before the game activity is launched, using the current match and
            // tournament from LanravoContext.
            ReplayUtil.startReplay(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            activity.finish();
            // Cordova hosts also receive the match info as JSON through a reflective
            // onMatchWillBegin(String) call on the delegate; failures are printed and the start
            // proceeds.
            if (p.isCordova()) {
                String matchDetails = new Gson().toJson(Lanravo.getMatchInfo(activity));
                Object cordovaDelegateObject = p.getCordovaDelegateClass();

                Class cordovaClass = cordovaDelegateObject.getClass();
                try {
                    Method method = cordovaClass.getMethod("onMatchWillBegin", String.class);
                    method.invoke(cordovaDelegateObject, matchDetails);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void startLanravoAbortSentinelService(Context context) {
        Intent intent = new Intent(context, LanravoTerminateService.class);
        // From Android O, a service started while the app may be in the background must go through
        // startForegroundService. The started service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Falls back to the discovered Unity activity name when none is stored. It decides replay
     * recording once, so the RECORD_REPLAY extra and the later startReplay call agree. Replay is
     * started on the activity from UnityUtils.getUnityActivity, not on the caller.
     */
    public static void startUnityActivity(Activity activity) {
        LanravoPreferences p = LanravoPreferences.instance(activity);

        String activityName = p.getGameActivityClassName();
        if (activityName == null || "".equals(activityName)) {
            activityName = UnityUtils.getUnityActivityName(activity);
        }
        ComponentName componentName = new ComponentName(p.getGameActivityPackageName(), modifyPackage(p.getGameActivityPackageName(), activityName));
        ContraUtils.log("GameUtils", "d", String.format("startGame for Unity, setComponent on intent %s", componentName.toString()));
        Intent intent = new Intent();

        boolean isRecording = ReplayUtil.isReplayRecordingEnabled(activity, LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());

        intent.putExtra("com.lanravo.sdk.RECORD_REPLAY", isRecording);
        intent.setComponent(componentName);
        intent.putExtra("com.lanravo.sdk.START_MATCH", true);
        intent.putExtra("com.lanravo.sdk.MATCH_DATA", LanravoContext.getCurrentMatch());
        activity.startActivity(intent);
        if (isRecording) {
            ReplayUtil.startReplay(UnityUtils.getUnityActivity(), LanravoContext.getCurrentMatch(), LanravoContext.getCurrentTournament());
        }
    }

    public static void waitForGame() {
        // Blocks the calling thread, ignoring interrupts, until gameIsReady supplies a permit, and
        // consumes that permit.
        sSemaphore.acquireUninterruptibly();
    }

}
