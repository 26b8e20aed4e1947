/*
 * An immutable snapshot of one match for the game, built from a tournament, a match and a
 * connection address. A null tournament leaves the tournament id and name null and cash false. The
 * address is passed in separately, not read from the match.
 */
package com.lanravo.model;

/**
 * Snapshot of the current match handed to the game (as JSON with Java field names).
 */
public class MatchInfo {

    private final String id;
    private final String tournamentId;
    private final String name;
    private final boolean cash;
    private final boolean botMatch;
    private final boolean lanravoServerSync;
    private final long seed;
    private final Match.ConnectionInfo connectionInfo;

    /**
     * match must not be null, since its getters are called directly.
     */
    public MatchInfo(Tournament tournament, Match match, Match.ConnectionInfo connectionInfo) {
        this.id = match.getId();
        this.tournamentId = tournament != null ? tournament.getId() : null;
        this.name = tournament != null ? tournament.getName() : null;
        // The && short-circuits, so a null tournament gives false without a call.
        this.cash = tournament != null && tournament.isCash();
        this.botMatch = match.isSyncBotMatch();
        this.lanravoServerSync = match.isLanravoServerSync();
        this.seed = match.getSeed();
        // Taken from the argument, which may differ from match.getConnectionInfo().
        this.connectionInfo = connectionInfo;
    }

    /** The match id. */
    public String getId() {
        return id;
    }

    /** True when the match is synced through the Lanravo server. */
    public boolean isLanravoServerSync() {
        return lanravoServerSync;
    }
}
