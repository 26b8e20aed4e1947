/*
 * Counts tracking activity in static fields for display: initialize assigns a random UUID once,
 * recordEvent splits events into attempted and skipped, and linkIdentity counts a link only when
 * the user id changes. The mutators are package-private, so only the tracking package updates the
 * counters, while the public getters read them under the same class lock. Nothing resets the
 * counters.
 */
package com.lanravo.tracking;

import java.util.UUID;

/**
 * In-memory counters of the SDK's tracking, shown in the debug menu. Nothing is sent anywhere.
 */
public final class TrackManager {

    private static boolean sInitialized;
    private static String sTrackerId;
    private static int sEventsAttempted;
    private static int sSkippedEvents;
    private static int sIdentityLinksMade;
    private static int sSkippedLinks;
    private static String sLastLinkedId;

    private TrackManager() {
    }

    /**
     * Starts tracking once, giving this install a random tracker id.
     */
    static synchronized void initialize() {
        // The guard makes every later call a no-op, so the first id generated stays for the rest
        // of the process.
        if (!sInitialized) {
            sTrackerId = UUID.randomUUID().toString();
            sInitialized = true;
        }
    }

    /**
     * Counts an event; a null or empty name is counted as skipped.
     */
    static synchronized void recordEvent(String event) {
        if (event == null || event.isEmpty()) {
            sSkippedEvents++;
        } else {
            sEventsAttempted++;
        }
    }

    /**
     * Links the tracker to a user id. Null, or the id linked last, is counted as skipped.
     */
    static synchronized void linkIdentity(String userId) {
        // Only a change of id counts as a link: ids A, A, B, null give two links and two skips,
        // and the last linked id ends as B.
        if (userId == null || userId.equals(sLastLinkedId)) {
            sSkippedLinks++;
        } else {
            sIdentityLinksMade++;
            sLastLinkedId = userId;
        }
    }

    public static synchronized boolean getIsKochavaInitialized() {
        return sInitialized;
    }

    public static synchronized String getKochavaID() {
        return sTrackerId;
    }

    public static synchronized int getEventsAttempted() {
        return sEventsAttempted;
    }

    public static synchronized int getSkippedEvents() {
        return sSkippedEvents;
    }

    public static synchronized int getIdentityLinksMade() {
        return sIdentityLinksMade;
    }

    public static synchronized int getSkippedLinks() {
        return sSkippedLinks;
    }

    public static synchronized String getLastLinkedId() {
        return sLastLinkedId;
    }
}
