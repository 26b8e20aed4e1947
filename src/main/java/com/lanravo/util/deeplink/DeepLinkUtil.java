/*
 * Maps a deep link's host to one of a fixed set of destinations and shows that destination on
 * HomeActivity. A link that arrives before home exists is kept in pendingDeepLinkIntent. A host
 * received as an extra is kept in pendingDeepLinkHost until home hands itself to
 * processPendingDeepLinkHost.
 */
package com.lanravo.util.deeplink;

import android.content.Intent;
import android.net.Uri;

import com.lanravo.activity.home.HomeActivity;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the screen a deep link names, e.g. {@code lanravo://FAQ}. The link's host is the
 * destination.
 */
@Singleton
public class DeepLinkUtil {

    private static final String TAG = "DeepLinkUtil";
    /**
     * The only hosts accepted; any other host is logged and dropped.
     */
    private static final String[] DESTINATIONS = {
            LanravoConstants.FAQ,
            LanravoConstants.ACHIEVEMENTS_MENU,
            LanravoConstants.SHOUTOUTS,
            LanravoConstants.REPLAY_BETA,
            LanravoConstants.DEBUG_MENU
    };

    /**
     * Host of a link given as the deep-link extra; home opens it when it resumes.
     */
    public String pendingDeepLinkHost;
    /**
     * A link intent kept until home exists.
     */
    public Intent pendingDeepLinkIntent;

    @Inject
    public DeepLinkUtil() {
    }

    /**
     * Shows the destination named by the intent's data host on the home screen. Without a home
     * screen the intent is kept as pending; unknown destinations are logged and dropped.
     */
    public void processDeepLinkIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String host = data == null ? null : data.getHost();
        final String destination = findDestination(host);
        // An unknown link returns here and leaves any earlier pending intent in place.
        if (destination == null) {
            ContraUtils.log(TAG, "w", "No destination for deep link: " + data);
            return;
        }
        final HomeActivity home = HomeActivity.getHomeActivity();
        if (home == null) {
            // Only the latest pending intent is kept; an earlier one is replaced.
            pendingDeepLinkIntent = intent;
            return;
        }
        pendingDeepLinkIntent = null;
        // runOnUiThread runs the call at once when already on the UI thread and otherwise posts it
        // there.
        home.runOnUiThread(() -> home.showDestination(destination));
    }

    /**
     * Shows on the home screen the destination that pendingDeepLinkHost names, then clears it.
     */
    public void processPendingDeepLinkHost(HomeActivity home) {
        String destination = findDestination(pendingDeepLinkHost);
        // Cleared before showing, so each pending host is shown at most once.
        pendingDeepLinkHost = null;
        if (destination != null) {
            home.showDestination(destination);
        }
    }

    private static String findDestination(String host) {
        if (host != null) {
            for (String destination : DESTINATIONS) {
                // Letter case is ignored and the constant's own spelling is returned, so a host in
                // any case maps to the same destination.
                if (destination.equalsIgnoreCase(host)) {
                    return destination;
                }
            }
        }
        return null;
    }
}
