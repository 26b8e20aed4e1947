/*
 * A match as parsed by Gson, with its tournament, rules, players, sync mode, shared seed and game
 * server address. writeToParcel writes the whole object as one Gson JSON string, and CREATOR
 * parses it back, so a Parcel round trip carries exactly the fields that Lanravo.GSON serializes.
 * getPlayerByUser finds the signed-in user's seat by comparing user ids.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanravo.Lanravo;

import java.util.List;

/**
 * A match the user plays in a tournament. It travels in a Parcel as one JSON string.
 */
public class Match implements Parcelable {

    private String id;
    private Tournament tournament;
    /**
     * Has its own copy of the rules, separate from the tournament's.
     */
    private List<Tournament.Rule> rules;
    /**
     * May be null when the JSON has no players; getPlayerByUser handles that.
     */
    private List<Player> players;
    private boolean syncBotMatch;
    private boolean lanravoServerSync;
    private boolean customServerSync;
    /**
     * A long, so a parcel round trip through JSON keeps it exact only if the JSON reader keeps
     * long precision.
     */
    private long seed;
    private ConnectionInfo connectionInfo;

    public String getId() {
        return id;
    }

    public Tournament getTournament() {
        return tournament;
    }

    public List<Tournament.Rule> getRules() {
        return rules;
    }

    /**
     * Returns the player whose user id equals the user's id, or null.
     */
    public Player getPlayerByUser(User user) {
        // A null user or player list yields null rather than an exception.
        if (user == null || players == null) {
            return null;
        }
        for (Player player : players) {
            // Players with no user id are skipped, and ids are compared with equals. For a user
            // with id "u2" and players with ids "u1" and "u2", the second player is returned.
            if (player.getUserId() != null && player.getUserId().equals(user.getId())) {
                return player;
            }
        }
        return null;
    }

    /** The game server to connect to for synced matches, or null. */
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /** True when the opponent is a bot. */
    public boolean isSyncBotMatch() {
        return syncBotMatch;
    }

    /** True when the match is synced through the Lanravo server. */
    public boolean isLanravoServerSync() {
        return lanravoServerSync;
    }

    /** True when the match is synced through the game's own server. */
    public boolean isCustomServerSync() {
        return customServerSync;
    }

    /** Seed shared by the players' random generators. */
    public long getSeed() {
        return seed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are ignored, since the whole object goes through Gson.
        dest.writeString(Lanravo.GSON.toJson(this));
    }

    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel source) {
            // Gson returns null for a null string, so an empty parcel slot produces a null Match.
            return Lanravo.GSON.fromJson(source.readString(), Match.class);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    /**
     * Address of the game server of a synced match.
     */
    public static class ConnectionInfo {
        private String host;
        /**
         * Zero when the JSON has no port.
         */
        private int port;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }
}
