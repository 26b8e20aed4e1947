/*
 * Handles two account actions: checking whether the user may withdraw, and logging out. Logout
 * runs in two phases: notifyLogOut clears the progression cache, tells the game and chat about the
 * logout and shows a progress modal, then about a second later clearUserData wipes the database,
 * preferences and Firebase instance id and either exits or relaunches. The manager keeps no
 * fields; all state it touches lives in preferences, the database and static singletons.
 */
package com.lanravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.RelaunchActivity;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.db.LanravoDBHelper;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.progression.client.ProgressionCache;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope with an injectable no-arg constructor lets the injector hand out one shared
 * instance.
 */
@Singleton
public class LanravoActionManager {
    @Inject
    public LanravoActionManager() {
    }

    private boolean isUserEmailVerified(Context context) {
        User user = LanravoUserPreferences.instance(context).getUser();
        ContraUtils.log(LanravoActionManager.class.getSimpleName(), "d", String.format("User: %s", user));
        // Throws NullPointerException when no user is stored, and canWithdraw passes that through.
        return user.isEmailVerified();
    }

    private void clearUserDataDelayed(HomeActivity homeActivity) {
        // new Handler() binds to the calling thread's Looper, so logOut must run on a thread that
        // has one, such as the main thread; the wipe runs one second after logOut returns.
        new Handler().postDelayed(() -> this.clearUserData(homeActivity), 1000L);
    }

    private void clearUserData(HomeActivity homeActivity) {
        LanravoInternalActivity context = homeActivity != null ? homeActivity : LoadingActivity.getInstance();
        LanravoDBHelper.getInstance(context).clearDB();
        LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(context);
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(context);
        try {
            // deleteInstanceId can throw; the failure is only logged and the wipe carries on.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
            ContraUtils.log(LanravoActionManager.class.getSimpleName(), "d", "Cannot delete instance ID");
        }

        lanravoPreferences.clearPrefs();
        // The tutorial-seen flags are set after clearPrefs, so the wipe does not reset them to
        // unseen.
        lanravoUserPreferences.setSeenFTUE(true);
        lanravoUserPreferences.setSeenStoreTutorial(true);
        lanravoUserPreferences.setSeenMainTutorial(true);
        lanravoUserPreferences.setSeenCashTutorial(true);

        if (homeActivity != null) {
            ProgressModalDialog.show(homeActivity.getHomeFragmentManager());
        }

        exitOrRelaunch(context);
    }


    public boolean canWithdraw(Context context) {
        ContraUtils.log(LanravoActionManager.class.getSimpleName(), "d", String.format("trackEventForUser: %s", "MENU_ACCOUNT_WITHDRAW"));
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_ACCOUNT_WITHDRAW");

        // The tracking event is sent whether or not the check passes; eligibility depends only on
        // the email-verified flag.
        return isUserEmailVerified(context);
    }

    public void logOut() {
        HomeActivity homeActivity = HomeActivity.getHomeActivity();
        notifyLogOut(homeActivity);
        clearUserDataDelayed(homeActivity);
    }

    private void notifyLogOut(HomeActivity homeActivity) {
        ProgressionCache.clear();
        // notify game
        LanravoModule.sendUserLogOutCancelSyncMatchmaking();

        // show progress modal
        if (homeActivity != null) {
            ProgressModalDialog.show(homeActivity.getHomeFragmentManager());
        }

        LanravoModule.sendUserLogOutEvent();

        LanravoModule.disconnectChat();
    }

    private void exitOrRelaunch(Activity activity) {
        // if exit allowed, exit Lanravo
        if (LanravoPreferences.instance(activity).isExitAllowed()) {
            GameUtils.exitLanravo(activity);
        } else {
            // otherwise start the relaunch activity
            Intent relaunch = new Intent(activity, RelaunchActivity.class);
            // Start the relaunch screen before finishing, so the task still has an activity when
            // this one closes.
            activity.startActivity(relaunch);

            // finish the current activity
            activity.finish();
        }
    }

}
