/*
 * Read-only public profile with getters only; getJoinedDate returns the stored java.util.Date
 * itself, so a caller that changes it changes this profile.
 */
package com.lanravo.model;

import java.util.Date;

/**
 * The public profile of a user. The server sends joined_date in ISO-8601, which Gson's default
 * date handling parses.
 */
public class UserProfile {

    private String username;
    private String avatarUrl;
    private Date joinedDate;
    private String shoutout;
    /**
     * Both counts are plain ints, so a profile that never had them set reports 0, and earned is
     * never checked against total.
     */
    private int trophiesEarned;
    private int trophiesTotal;

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Date getJoinedDate() {
        return joinedDate;
    }

    /** Text of the active shoutout. */
    public String getShoutout() {
        return shoutout;
    }

    /** Number of claimed trophies. */
    public int getTrophiesEarned() {
        return trophiesEarned;
    }

    public int getTrophiesTotal() {
        return trophiesTotal;
    }
}
