/*
 * Copies the id and username out of a stored User when it is constructed. This gives the game a
 * fixed snapshot, with both values null when no user is given, that later changes to the stored
 * user do not alter.
 */
package com.lanravo;

import com.lanravo.model.User;

/**
 * Details about the current user, as handed to the game.
 */
public class LanravoPlayer {

    private final String mId;
    private final String mUsername;

    /**
     * @param user the stored user, or null when nobody is signed in
     */
    public LanravoPlayer(User user) {
        mId = user == null ? null : user.getId();
        mUsername = user == null ? null : user.getUsername();
    }

    /**
     * The user's id, or null when nobody is signed in.
     */
    public String getId() {
        return mId;
    }

    /**
     * The user's display name, or null when nobody is signed in.
     */
    public String getUsername() {
        return mUsername;
    }
}
