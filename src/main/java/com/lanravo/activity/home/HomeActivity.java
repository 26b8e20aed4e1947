/*
 * Hosts the SDK's home screen. ReactHomeFragment sits in home_container, and native destinations
 * are stacked in home_destination_container on the back stack under their destination name.
 * onCreate first makes sure the Dagger graph exists, then registers the screen in a static field
 * and with the React controller, which holds device events until React is live. Deep links are
 * handled in two places: an intent saved before home existed runs at creation, and a pending host
 * runs on each resume. Back is offered first to the visible fragment, then pops the stack, and
 * leaves the SDK when nothing is stacked.
 */
package com.lanravo.activity.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.DebugMenuFragment;
import com.lanravo.fragment.FAQFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.ReplayBetaFragment;
import com.lanravo.fragment.ShoutoutsFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.PermissionUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;

/**
 * The SDK's home screen. It hosts ReactHomeFragment, opens the native screens (help, trophies,
 * shoutouts, replay settings, debug menu) above it, and sends device events to the React side.
 */
public class HomeActivity extends LanravoInternalActivity {

    private static final String TAG = "HomeActivity";
    private static final String HOME_FRAGMENT_TAG = "SKZ_REACT_HOME_FRAGMENT";

    /**
     * Static activity reference, cleared in onDestroy only while it still points at this instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static HomeActivity sHomeActivity;

    /**
     * The live home screen, or null when none exists.
     */
    public static HomeActivity getHomeActivity() {
        return sHomeActivity;
    }

    /**
     * Sends a payload-less device event to the React side; the React controller keeps it until
     * home's React context is live.
     */
    public static void emitRCTDeviceEvent(String eventName) {
        LanravoApplicationDelegate.getReactController().emit(eventName);
    }

    /**
     * Sends a device event with a string payload to the React side; the React controller keeps it
     * until home's React context is live.
     */
    public static void emitRCTDeviceEvent(String eventName, String data) {
        LanravoApplicationDelegate.getReactController().emit(eventName, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the graph and the current activity are in place before
        // the fragments that super restores need them; getComponent below also relies on it.
        LanravoApplicationDelegate.initDagger(this);
        super.onCreate(savedInstanceState);
        sHomeActivity = this;
        LanravoApplicationDelegate.getReactController().attachHome(this);
        setContentView(R.layout.activity_home);

        // Only on a fresh start: after recreation the fragment manager restores ReactHomeFragment
        // itself, and the launch extras were already acted on.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.home_container, new ReactHomeFragment(), HOME_FRAGMENT_TAG)
                    .commit();
            handleLaunchExtras(getIntent());
        }
        // A deep link that arrived before home existed is opened now.
        DeepLinkUtil deepLinks = LanravoApplicationDelegate.getComponent().deepLinkUtil();
        // Runs on every creation, including recreation, so a deep link that arrived while no home
        // screen existed is still opened.
        if (deepLinks.pendingDeepLinkIntent != null) {
            deepLinks.processDeepLinkIntent(deepLinks.pendingDeepLinkIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a pending deep link host that was set while home was in the
        // background is handled when home returns to the front.
        LanravoApplicationDelegate.getComponent().deepLinkUtil().processPendingDeepLinkHost(this);
    }

    /**
     * Hands permission results to the permission helper, which calls the waiting observers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LanravoApplicationDelegate.getPermissionUtils().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The app settings screen that the permission prompt opened has closed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to super, which passes them on to the fragments.
        if (requestCode == PermissionUtils.SETTINGS_REQUEST_CODE) {
            LanravoApplicationDelegate.getPermissionUtils().onReturnFromSettings();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sHomeActivity == this) {
            sHomeActivity = null;
        }
    }

    /**
     * Acts on the extras set by whoever opened home. Match results after a score report are sent
     * to the React side by LanravoControlCenter, so nothing is emitted for them here.
     */
    private void handleLaunchExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        // Each flag is checked on its own, so an intent carrying both sends BEGIN_FTUE_MATCH first
        // and then USER_DID_LOGIN.
        if (intent.getBooleanExtra(LanravoConstants.BEGIN_FTUE_MATCH, false)) {
            emitRCTDeviceEvent(LanravoConstants.BEGIN_FTUE_MATCH);
        }
        if (intent.getBooleanExtra(LanravoConstants.USER_DID_LOGIN, false)) {
            emitRCTDeviceEvent(LanravoConstants.USER_DID_LOGIN);
        }
    }

    /**
     * The fragment manager that holds the home screen and the screens opened above it.
     */
    public FragmentManager getHomeFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * Closes every screen opened above home and shows the home tab.
     */
    public void navigateHome() {
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack after state has been saved would throw IllegalStateException, so the pop is
        // skipped in that case while the tab switch still runs.
        if (!fm.isStateSaved()) {
            // A null name with POP_BACK_STACK_INCLUSIVE removes every entry, whatever destination
            // names they were added under.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.HOME);
    }

    /**
     * Opens a native screen above home: LanravoConstants.FAQ, ACHIEVEMENTS_MENU (trophies),
     * SHOUTOUTS, REPLAY_BETA or DEBUG_MENU. Other names are logged and ignored.
     */
    public void showDestination(String destination) {
        Fragment fragment;
        if (LanravoConstants.FAQ.equals(destination)) {
            fragment = new FAQFragment();
        } else if (LanravoConstants.ACHIEVEMENTS_MENU.equals(destination)) {
            fragment = new TrophyHomeFragment();
        } else if (LanravoConstants.SHOUTOUTS.equals(destination)) {
            fragment = ShoutoutsFragment.newInstance();
        } else if (LanravoConstants.REPLAY_BETA.equals(destination)) {
            fragment = new ReplayBetaFragment();
        } else if (LanravoConstants.DEBUG_MENU.equals(destination)) {
            fragment = new DebugMenuFragment();
        } else {
            ContraUtils.log(TAG, "w", "Unknown destination: " + destination);
            return;
        }
        // A finishing or destroyed activity gets no transaction. The state-loss commit below only
        // covers the case where state was already saved.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The destination name serves as both the fragment tag and the back stack entry name.
        // Opening FAQ twice therefore adds two FAQ entries, the second replacing the first in the
        // container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_destination_container, fragment, destination)
                .addToBackStack(destination)
                .commitAllowingStateLoss();
    }

    /**
     * The top screen may block back (BackStackMonitor returning true). Otherwise back closes the
     * top screen, and on the home screen itself leaves the SDK.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // The top destination is asked first; home_container is consulted only when nothing is
        // stacked above home.
        Fragment current = fm.findFragmentById(R.id.home_destination_container);
        if (current == null) {
            current = fm.findFragmentById(R.id.home_container);
        }
        if (current instanceof BackStackMonitor && ((BackStackMonitor) current).onBackPressed()) {
            return;
        }
        // If entries remain, super pops the top destination. If none remain, only the React home
        // is left, and back exits the SDK.
        if (fm.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            GameUtils.exitLanravo(this);
        }
    }
}
