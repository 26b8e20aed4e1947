/*
 * Broadcasts the badge-count intent with the count, the package name and, when known, the launcher
 * activity's class name; no reply is read, so nothing here confirms that a badge is shown.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the count on the app's launcher icon.
 */
public class ApplicationBadgeManager {

    private static final String TAG = "ApplicationBadgeManager";
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private ApplicationBadgeManager() {
    }

    /**
     * Asks the launcher, through the badge-count broadcast, to show count on the app icon.
     */
    public static void setAppBadgeCount(Context appContext, int count) {
        // getLaunchIntentForPackage returns null for a package with no launcher activity; the
        // class-name extra is then left out, and the broadcast is still sent.
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", appContext.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        appContext.sendBroadcast(intent);
        ContraUtils.log(TAG, "d", "Badge count set to " + count);
    }
}
