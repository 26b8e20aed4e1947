/*
 * Hosts the home screen as a fragment whose view creation returns null, so it draws nothing of its
 * own. Its main work is in static methods that turn a Tab value into a tab name for
 * LanravoModule.switchToTab. The switchToTab overloads fill in defaults (replace false, bundle
 * null) and all end in showTab. goToMatchSelect and gotoStore are shortcuts for the PLAY and STORE
 * tabs. On the instance side, it unmounts its React root view on destroy if one is set, and
 * reports its title as Home.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.UserUtils;
import com.squareup.otto.Subscribe;

/**
 * Home screen fragment. Tab navigation goes through the static switchToTab/showTab methods to
 * LanravoModule, and bus events are received only between onStart and onStop.
 */
public class ReactHomeFragment extends BaseHomeFragment implements BackStackMonitor,
        DefaultHardwareBackBtnHandler {
    /**
     * STREAM and MATCH_STREAM hold the same string; the other constants equal their own names.
     */
    public static final String STOREFRONT = "STOREFRONT";
    public static final String LEAGUES = "LEAGUES";
    public static final String LIST = "LIST";
    public static final String STREAM = "stream";
    public static final String MATCH_STREAM = "stream";
    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    public static Tab mCurrentTab;

    ApiClient mApi;

    private ReactRootView mReactRootView;

    /**
     * Initialized to a plain empty Fragment, so the field is non-null from construction.
     */
    private Fragment mCurrentFragmentTab = new Fragment();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context is not a HomeActivity, so this
        // fragment can only be attached to that activity.
        final HomeActivity activity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Returning null gives the fragment no view in the layout, which is why onDestroy checks
        // mReactRootView for null before using it.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must stay paired with the register call in onStart, because Otto throws when an object
        // that is not registered is unregistered.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mReactRootView != null) {
            // Stops the React application running in the root view so it does not outlive the
            // fragment.
            mReactRootView.unmountReactApplication();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    public void updateUser() {
        // Passes the current activity, which is null once the fragment is detached, so call this
        // only while attached.
        UserUtils.updateUser(getActivity());
    }

    /**
     * Otto picks subscribers by the parameter type, so this method is what subscribes the fragment
     * to UserUpdateEvent.
     */
    @Subscribe
    public void updateUser(final UserUpdateEvent event) {

    }

    @Subscribe
    public void updateFooter(final FooterUpdateEvent event) {

    }


    private void showAwardedTrophiesAsBadge() {

    }

    @Override
    public void invokeDefaultOnBackPressed() { }

    @Override
    public boolean onBackPressed() {
        // Returns false, so the back press is not reported as handled here.
        return false;
    }

    public void setupFooter(final View view) {

    }

    @Override
    public String getTitle() {
        return "Home";
    }

    public void setStorePageIndex(final int index) {

    }

    public void setNextStoreTab(final int index) {

    }

    public enum Tab {
        HOME, PLAY, STORE, LEAGUES
    }

    public static void showTab(final ReactHomeFragment.Tab tab, final Bundle bundle,
                               final boolean replace) {
        // With no LanravoModule instance, the request is dropped rather than queued.
        if (LanravoModule.getInstance() == null) {
            return;
        }
        // Only the tab name reaches LanravoModule, and each string equals its enum constant name.
        // The bundle and replace arguments are not used.
        switch (tab) {
            case STORE:
                LanravoModule.switchToTab("STORE");
                break;
            case PLAY:
                LanravoModule.switchToTab("PLAY");
                break;
            case LEAGUES:
                LanravoModule.switchToTab("LEAGUES");
                break;
            case HOME:
                LanravoModule.switchToTab("HOME");
                break;
            // The four current constants all have cases; a new Tab constant would land here and be
            // ignored until a case is added.
            default:
                break;
        }
    }

    public static void switchToTab(final ReactHomeFragment.Tab tab) {
        // Example: switchToTab(Tab.STORE) calls switchToTab(STORE, false), then switchToTab(STORE,
        // null, false), then showTab, which sends "STORE".
        switchToTab(tab, false);
    }

    public static void switchToTab(final ReactHomeFragment.Tab tab, final boolean replace) {
        switchToTab(tab, null, replace);
    }

    public static void switchToTab(final ReactHomeFragment.Tab tab, final Bundle bundle,
                                   final boolean replace) {
        showTab(tab, bundle, replace);
    }

    public static void goToMatchSelect() {
        switchToTab(ReactHomeFragment.Tab.PLAY);
    }

    /**
     * amount is not passed on; only the STORE tab is selected.
     */
    public static void gotoStore(final int amount) {
        switchToTab(ReactHomeFragment.Tab.STORE);
    }
}
