/*
 * Dispatches deep-link intents according to the app's current state and then always finishes
 * itself. onCreate builds a Dagger subcomponent before super.onCreate to inject mDeepLinkUtil, and
 * ignores the intent while a match is in progress, either with no HomeActivity or in a Unity
 * project. An intent carrying EXTRA_DEEP_LINK only records the link's host on DeepLinkUtil, and
 * only once the match-stream tutorial has been seen. An intent with data or the local-notification
 * flag is processed at once when HomeActivity exists. Without HomeActivity it is stored as
 * pendingDeepLinkIntent and, unless LoadingActivity is already running, the game activity or
 * Lanravo is launched.
 */
package com.lanravo.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.BindsInstance;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Inject;
import javax.inject.Scope;

/**
 * A trampoline activity for deep links into Lanravo.
 */
public class DeepLinkDispatcherActivity extends PassThroughActivity implements LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DeepLinkDispatcherActivity> {

    /**
     * Extra key; when present next to EXTRA_DEEP_LINK, an event telling the home screen to end ad
     * display is emitted first.
     */
    public static final String FROM_MOPUB = ".from_mopub";
    private static final String TERMINATE_AD_DISPLAY = "LanravoTerminateAdDisplay";
    public static final String EXTRA_DEEP_LINK = ".lanravo_deep_link";
    /**
     * Substring looked for in the data string; before the tutorial has been seen, only links
     * containing it are processed.
     */
    private static final String SKZ_DEEP_LINK_SKIP_FTUE = "skipFTUE";

    private static final String TAG = "DeepLinkDispatcherActivity";

    /**
     * Filled by inject in onCreate; every use below comes after that call.
     */
    @Inject @NonNull DeepLinkUtil mDeepLinkUtil;

    private LanravoUserPreferences mPrefs;
    private LanravoPreferences preferences;

    private DeepLinkDispatcherActivity.Component mDeepLinkDispatcherActivityComponent;

    /**
     * Custom scope for Deep Link Dispatcher Activity injections
     */
    @Documented
    @Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface DeepLinkDispatcherActivityScope {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Injection runs before super.onCreate so mDeepLinkUtil is set before any base-class code
        // and before the dispatch below.
        LanravoApplicationDelegate.initDagger(this);
        inject(LanravoApplicationDelegate.getComponent(), this);

        super.onCreate(savedInstanceState);

        mPrefs = LanravoUserPreferences.instance(this);
        preferences = LanravoPreferences.instance(this);

        try {

            Intent intent = getIntent();
            ContraUtils.log(TAG, "d", "Is Match In Progress?: " + Lanravo.isMatchInProgress());
            // Returning here drops the link entirely; the finally block still finishes the
            // activity.
            if (HomeActivity.getHomeActivity() == null && Lanravo.isMatchInProgress()) {
                ContraUtils.log(TAG, "d", "Home Activity is null and Lanravo Match is in Progress");
                return;
            }

            ContraUtils.log(TAG, "d", "Unity project?: " + preferences.isUnity());
            if (preferences.isUnity() && Lanravo.isMatchInProgress()) {
                ContraUtils.log(TAG, "d", "isUnity and Lanravo Match is in Progress");
                return;
            }

            // EXTRA_DEEP_LINK is checked first, so an intent that also has data is handled only by
            // this branch.
            if (intent != null && intent.hasExtra(EXTRA_DEEP_LINK)) {

                if (intent.hasExtra(FROM_MOPUB)) {
                    HomeActivity.emitRCTDeviceEvent(TERMINATE_AD_DISPLAY);
                }

                // Before the tutorial has been seen, nothing is recorded for this kind of intent.
                if (mPrefs.hasSeenMatchStreamTutorial()) {
                    String deepLink = intent.getExtras().getString(EXTRA_DEEP_LINK);
                    // A null link string makes Uri.parse throw, and the catch below logs it.
                    Uri uri = Uri.parse(deepLink);
                    mDeepLinkUtil.pendingDeepLinkHost = uri.getHost();
                }

            } else if (intent != null && (intent.getData() != null || intent.getBooleanExtra(LanravoConstants.LANRAVO_LOCAL_NOTIFICATION, false))) {

                // A live HomeActivity means the link can be processed now rather than stored.
                if (HomeActivity.getHomeActivity() != null) {

                    if(!mPrefs.hasSeenMatchStreamTutorial()) {
                        ContraUtils.log(TAG, "d", "Home Activity is not null and user has not yet seen match stream tutorial");

                        String dataString = intent.getDataString();
                        // Links without the skip marker are discarded while the tutorial is
                        // unseen.
                        if (dataString.contains(SKZ_DEEP_LINK_SKIP_FTUE)) {
                            mDeepLinkUtil.processDeepLinkIntent(intent);
                        }

                    } else{
                        ContraUtils.log(TAG, "d", "Deep Link Helper process deep link intent");
                        mDeepLinkUtil.processDeepLinkIntent(intent);
                    }

                } else {
                    // Stored only for a signed-in user; without a user the link is not kept,
                    // though an app launch can still follow.
                    if (mPrefs.getUser() != null) {
                        ContraUtils.log(TAG, "d", "Home Activity is null. Store pending deep link intent");
                        mDeepLinkUtil.pendingDeepLinkIntent = intent;
                    }

                    // A running LoadingActivity means a launch is already under way, so no second
                    // launch is started.
                    if (LoadingActivity.getInstance() == null) {

                        if (preferences.isUnity()) {
                            ComponentName componentName = GameUtils.getGameActivityComponent(this);
                            // CLEAR_TOP together with MAIN and LAUNCHER starts the game's activity
                            // the way a launcher tap would, reusing an existing instance from the
                            // task.
                            Intent gameActivityIntent = new Intent().setComponent(componentName)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .setAction(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_LAUNCHER);
                            ContextCompat.startActivity(this, gameActivityIntent, null);
                            ContraUtils.log(TAG, "d", "Game splash in progress, deeplink will navigate after completion");
                        } else {
                            ContraUtils.log(TAG, "d", "Home and Loading Activity are null. Launch Lanravo");
                            Lanravo.launch(this);
                        }

                    } else {
                        ContraUtils.log(TAG, "d", "Loading activity in progress, deeplink will navigate after completion");
                    }
                }
            }

        } catch (Exception e) {
            // Any exception while dispatching is only logged; the finally block still closes the
            // activity.
            Log.e("Deep links", "Invalid Intent", e);
        } finally {
            // This activity only dispatches, so it always closes itself
            finish();
        }

    }


    /* ** DAGGER STUFF BELOW ** */

    @Override
    public void inject(LanravoApplicationDelegate.AppComponent appComponent, DeepLinkDispatcherActivity deepLinkDispatcherActivity) {
        // Binds this activity instance and an empty module into the subcomponent, then injects
        // this activity's fields from it.
        mDeepLinkDispatcherActivityComponent = appComponent.deepLinkActivityBuilder()
                .deepLinkActivity(deepLinkDispatcherActivity)
                .activityModule(new ActivityModule())
                .build();
        mDeepLinkDispatcherActivityComponent.inject(this);
    }

    /**
     * Module that provides dependencies to {@link DeepLinkDispatcherActivity}
     * Should contain all providers related to the Activity
     */
    @dagger.Module
    public class ActivityModule {

    }

    /**
     * Subcomponent scoped to this activity; its Builder needs the activity instance and the module
     * before build.
     */
    @DeepLinkDispatcherActivityScope
    @Subcomponent(modules = ActivityModule.class)
    public interface Component {

        void inject(DeepLinkDispatcherActivity deepLinkDispatcherActivity);

        @Subcomponent.Builder
        interface Builder {

            @BindsInstance
            Builder deepLinkActivity(DeepLinkDispatcherActivity deepLinkDispatcherActivity);

            Builder activityModule(ActivityModule activityModule);

            Component build();
        }
    }
}
