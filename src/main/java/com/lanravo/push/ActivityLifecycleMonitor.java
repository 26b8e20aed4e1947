package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanravo.activity.home.HomeActivity;

/**
 * Tracks how many activities are started and whether the home screen is the resumed activity.
 */
public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    private int mActiveActivityCount;
    private boolean mHomeActive;

    /**
     * The number of started, not yet stopped activities.
     */
    public synchronized int getActiveActivityCount() {
        return mActiveActivityCount;
    }

    /**
     * True while HomeActivity is the resumed activity.
     */
    public synchronized boolean isHomeActive() {
        return mHomeActive;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mActiveActivityCount++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        mActiveActivityCount = Math.max(0, mActiveActivityCount - 1);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        mHomeActive = activity instanceof HomeActivity;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if (activity instanceof HomeActivity) {
            mHomeActive = false;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
