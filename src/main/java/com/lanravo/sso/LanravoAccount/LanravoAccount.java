/*
 * Plain holder for one stored account: a name, an optional password and a user id, all strings, so
 * Gson can write the account list directly. The name and user id are set at construction, and the
 * password stays null until setPassword is called.
 */
package com.lanravo.sso.LanravoAccount;

import android.content.Context;

/**
 * One stored sign-in account: its name (username or email), password and user id. The list of
 * accounts is written by LanravoAccountManager with Gson, encrypted.
 */
public class LanravoAccount {

    /** Package-visible: LanravoAccountManager.renameAccount assigns it directly. */
    String name;
    private String password;
    private String userId;

    /**
     * @param accountName the sign-in name
     * @param userId      the server's user id
     * @param context     unused; the account keeps no Context, so nothing of it is serialized
     */
    public LanravoAccount(String accountName, String userId, Context context) {
        this.name = accountName;
        this.userId = userId;
    }

    /** The sign-in name. */
    public String getName() {
        return name;
    }

    /** The stored password, or null if none was set. */
    public String getPassword() {
        return password;
    }

    /** Sets the stored password. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** The server's user id. */
    public String getUserId() {
        return userId;
    }
}
