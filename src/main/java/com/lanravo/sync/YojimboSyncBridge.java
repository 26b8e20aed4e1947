/*
 * Reports a synced match's life cycle without any network work: handleMatchCompleted flags the
 * current tournament as synced and then hands control to the caller's callback, disconnectClient
 * clears a connected flag, and the pause and resume hooks only log that flag. The flag starts
 * true, and disconnectClient is the only place that changes it, always to false.
 */
package com.lanravo.sync;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.Tournament;
import com.lanravo.util.ContraUtils;

/**
 * Bridge to the client that keeps a server-synced match in step. This build has no native sync
 * client: a completed match counts as synced at once.
 */
public final class YojimboSyncBridge {

    private static final String TAG = "SYNC_BRIDGE";

    private static boolean sConnected = true;

    private YojimboSyncBridge() {
    }

    /**
     * Shuts the sync client down once a synced match has completed.
     */
    public static synchronized void disconnectClient() {
        sConnected = false;
        ContraUtils.log(TAG, "d", "Sync client disconnected");
    }

    /**
     * Marks the current tournament as synced, then runs onDone. The sync state is set first,
     * because onDone reports the score again and would otherwise come back here.
     */
    public static void handleMatchCompleted(Runnable onDone) {
        Tournament tournament = LanravoContext.getCurrentTournament();
        // With no current tournament the flag is not set, but the log line is still written and
        // onDone still runs.
        if (tournament != null) {
            tournament.setSyncCompleted(true);
        }
        ContraUtils.log(TAG, "d", "Match sync completed");
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * The game activity went to the background during a synced match.
     */
    public static synchronized void onActivityPaused() {
        ContraUtils.log(TAG, "d", "Sync paused, connected: " + sConnected);
    }

    /**
     * The game activity came back during a synced match.
     */
    public static synchronized void onActivityResumed() {
        ContraUtils.log(TAG, "d", "Sync resumed, connected: " + sConnected);
    }
}
