/*
 * Keeps the current match and its tournament in static volatile fields, so any thread reads the
 * latest values without locking. Both writers are synchronized, so the pair always changes
 * together. Clearing also stops LanravoTerminateService.
 */
package com.lanravo.context;

import com.lanravo.model.Match;
import com.lanravo.model.Tournament;
import com.lanravo.util.LanravoTerminateService;

/**
 * Holds the match currently being played, process wide.
 */
public final class LanravoContext {

    private static volatile Match sCurrentMatch;
    private static volatile Tournament sCurrentTournament;

    private LanravoContext() {
    }

    /**
     * Makes the match current; its tournament becomes the current tournament.
     */
    public static synchronized void setCurrentMatch(Match match) {
        sCurrentMatch = match;
        // The tournament comes from the match rather than being set separately, so the two cannot
        // disagree; a null match clears both.
        sCurrentTournament = match == null ? null : match.getTournament();
    }

    /**
     * The current match, or null when no match is in progress.
     */
    public static Match getCurrentMatch() {
        return sCurrentMatch;
    }

    /**
     * The current match's tournament, or null.
     */
    public static Tournament getCurrentTournament() {
        return sCurrentTournament;
    }

    /**
     * Forgets the current match and stops the match service. Safe to call when none is set.
     */
    public static synchronized void clearCurrentMatch() {
        sCurrentMatch = null;
        sCurrentTournament = null;
        LanravoTerminateService.stopIfRunning();
    }
}
