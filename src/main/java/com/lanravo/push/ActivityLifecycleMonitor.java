/*
 * Registered as application lifecycle callbacks, it keeps a set of started activities and a home
 * flag, both read and written under the monitor's lock. Only the start, stop, resume and pause
 * callbacks change state.
 */
package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanravo.activity.home.HomeActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks how many activities are started and whether the home screen is the resumed activity.
 */
public class ActivityLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    /** The activities whose start this monitor saw and that have not stopped since. */
    private final Set<Activity> mStartedActivities = new HashSet<>();
    private boolean mHomeActive;

    /**
     * The number of started, not yet stopped activities. A stop counts only for an activity whose
     * start was seen, so activities started before registration do not make the count short.
     */
    public synchronized int getActiveActivityCount() {
        return mStartedActivities.size();
    }

    /**
     * True while HomeActivity is the resumed activity.
     */
    public synchronized boolean isHomeActive() {
        return mHomeActive;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // A set, not a counter: a second start of the same activity without a stop counts once.
        mStartedActivities.add(activity);
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        mStartedActivities.remove(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        // Any resume overwrites the flag, so resuming a non-home activity clears it even before
        // the home activity's pause arrives.
        mHomeActive = activity instanceof HomeActivity;
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        // Only a home pause clears the flag; pausing another activity leaves it as the last resume
        // set it.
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
