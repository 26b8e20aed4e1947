/*
 * Tracks SDK events by counting them in TrackManager, merging a one-shot entry point into the
 * attributes, linking the stored user's id and writing the result to the log. Every overload ends
 * in the four-argument trackEvent, which shares the instance lock with setNextEntryPoint, so a
 * pending entry point goes to exactly one later event. The constructor calls
 * TrackManager.initialize, which acts only the first time, so all instances share one tracker id.
 */
package com.lanravo.tracking;

import android.content.Context;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.Constants;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's event tracker. Events are logged; no analytics service is reached.
 */
public class CognitoTrackManager {

    private static final String TAG = "TRACK_MANAGER";

    private String mNextEntryPoint;

    public CognitoTrackManager() {
        TrackManager.initialize();
    }

    /**
     * Tracks an event without attributes.
     */
    public void trackEvent(String event) {
        trackEvent(event, null, null, false);
    }

    /**
     * Tracks an event; attributes and metrics may be null.
     */
    public void trackEvent(String event, Map<String, String> attributes, Map<String, Double> metrics) {
        trackEvent(event, attributes, metrics, false);
    }

    /**
     * Tracks an event of a bot or regular session; attributes and metrics may be null. A pending
     * entry point is added to the attributes and then cleared.
     */
    public synchronized void trackEvent(String event, Map<String, String> attributes, Map<String, Double> metrics,
                                        boolean isBotSession) {
        // Counting comes before the name check, so a null or empty name is still recorded, as
        // skipped; the method then returns without touching the pending entry point, which waits
        // for the next named event.
        TrackManager.recordEvent(event);
        if (event == null || event.isEmpty()) {
            return;
        }
        // Copying the map leaves the caller's attributes unchanged when the entry point is added.
        Map<String, String> allAttributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
        if (mNextEntryPoint != null) {
            allAttributes.put(Constants.EntryPoint, mNextEntryPoint);
            mNextEntryPoint = null;
        }
        // Runs on every named event; TrackManager counts a null id (no context or no stored user)
        // or a repeat of the last id as a skipped link.
        TrackManager.linkIdentity(currentUserId());
        ContraUtils.log(TAG, "d", String.format("Event %s (bot session: %s) attributes: %s metrics: %s",
                event, isBotSession, allAttributes, metrics));
    }

    /**
     * Sets the entry point attached to the next tracked event.
     */
    public synchronized void setNextEntryPoint(String entryPoint) {
        mNextEntryPoint = entryPoint;
    }

    private static String currentUserId() {
        Context context = LanravoApplicationDelegate.getContext();
        if (context == null) {
            return null;
        }
        User user = LanravoUserPreferences.instance(context).getUser();
        return user == null ? null : user.getId();
    }
}
