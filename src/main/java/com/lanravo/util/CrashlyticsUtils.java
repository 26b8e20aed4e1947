/*
 * Keeps the current user's id in a volatile field of a singleton and prefixes every breadcrumb
 * line with it; the update method refreshes that id from the stored user, so breadcrumbs logged
 * before the first refresh read "[user null]".
 */
package com.lanravo.util;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;

/**
 * Breadcrumbs and user data for crash reports. This build keeps them in the log only.
 */
public final class CrashlyticsUtils {

    private static final String TAG = "CRASH_REPORTS";
    private static final CrashlyticsUtils INSTANCE = new CrashlyticsUtils();

    private volatile String mUserId;

    private CrashlyticsUtils() {
    }

    /**
     * The single instance; usable before the SDK is initialized.
     */
    public static CrashlyticsUtils instance() {
        return INSTANCE;
    }

    /**
     * Adds a breadcrumb line.
     */
    public void log(String message) {
        ContraUtils.log(TAG, "i", "[user " + mUserId + "] " + message);
    }

    /**
     * Attaches the stored user to later crash data.
     */
    public void updateCrashlyticsData() {
        Context context = LanravoApplicationDelegate.getContext();
        // A missing application context and a missing stored user both leave the id null rather
        // than failing.
        User user = context == null ? null : LanravoUserPreferences.instance(context).getUser();
        mUserId = user == null ? null : user.getId();
        ContraUtils.log(TAG, "d", "Crash data user: " + mUserId);
    }
}
