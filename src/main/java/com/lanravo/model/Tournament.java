/*
 * A tournament as parsed by Gson, with its game, rules, cash flag and sync state.
 */
package com.lanravo.model;

import java.util.List;

/**
 * A tournament of a game; its rules are copied into each match.
 */
public class Tournament {

    private String id;
    private String name;
    private boolean cash;
    /**
     * The only field with a setter, so the local sync state can change after parsing.
     */
    private boolean syncCompleted;
    private Game game;
    /**
     * Null when the JSON has no rules list.
     */
    private List<Rule> rules;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** True when the tournament is played for cash. */
    public boolean isCash() {
        return cash;
    }

    /** True once the synced match of this tournament has finished syncing. */
    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    public void setSyncCompleted(boolean syncCompleted) {
        this.syncCompleted = syncCompleted;
    }

    public Game getGame() {
        return game;
    }

    public List<Rule> getRules() {
        return rules;
    }

    @Override
    public String toString() {
        // Leaves out the game, the rules and the sync state.
        return "Tournament{id=" + id + ", name=" + name + ", cash=" + cash + "}";
    }

    /**
     * The game a tournament belongs to.
     */
    public static class Game {
        /**
         * Gson model of the game a tournament belongs to.
         */
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * One named rule of a tournament, e.g. time_limit = "60".
     */
    public static class Rule {
        /**
         * Gson model of one rule; its value stays a string, so callers parse it themselves.
         */
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
