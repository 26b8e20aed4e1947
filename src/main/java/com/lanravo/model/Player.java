/*
 * Gson model of a player, which is matched to the signed-in user by userId.
 */
package com.lanravo.model;

/**
 * A user's seat in a match.
 */
public class Player {

    private String id;
    /**
     * Can be null; Match.getPlayerByUser skips such players.
     */
    private String userId;
    private String username;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
