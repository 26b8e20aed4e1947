/*
 * Process-wide entry point for reading and changing stored sign-in accounts. getInstance keeps one
 * controller, pins it to the application context and fetches the account manager on first use or
 * on refresh. Every other method then delegates to that manager, looking accounts up by name
 * through findAccount. Methods given missing input log a warning and return without touching the
 * store.
 */
package com.lanravo.sso;

import android.content.Context;

import com.lanravo.model.User;
import com.lanravo.sso.LanravoAccount.LanravoAccount;
import com.lanravo.sso.LanravoAccount.LanravoAccountManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.util.List;

/**
 * Singleton facade over {@link LanravoAccountManager}, the encrypted store of signed-in accounts.
 * Accounts are keyed by name (username or email), compared without case.
 */
public class AccountAuthController {

    private static final String TAG = "AccountAuthController";

    /**
     * Guarded by the synchronized getInstance. The constructor is private, so every controller
     * comes from there and always has a manager set.
     */
    private static AccountAuthController sInstance;

    private Context mContext;
    private LanravoAccountManager mAccountManager;

    private AccountAuthController() {
    }

    /**
     * Returns the controller without re-reading the account file.
     */
    public static AccountAuthController getInstance(Context context) {
        return getInstance(context, false);
    }

    /**
     * Returns the controller. With refresh true (or on first use) the accounts are re-read from
     * the account file.
     */
    public static synchronized AccountAuthController getInstance(Context context, boolean refresh) {
        if (sInstance == null) {
            sInstance = new AccountAuthController();
        }
        if (context != null) {
            // The application context is kept so the singleton never holds an activity. Passing
            // null keeps the context from an earlier call.
            Context appContext = context.getApplicationContext();
            sInstance.mContext = appContext != null ? appContext : context;
        }
        // With refresh false, the manager already fetched is reused, so repeated calls don't go
        // back to LanravoAccountManager.getInstance.
        if (sInstance.mAccountManager == null || refresh) {
            sInstance.mAccountManager = LanravoAccountManager.getInstance(sInstance.mContext);
        }
        return sInstance;
    }

    /** Number of stored accounts. */
    public int getAccountCount() {
        return mAccountManager.getAccountCount();
    }

    /** A copy of the stored accounts. */
    public List<LanravoAccount> getLanravoAccounts() {
        return mAccountManager.getAccounts();
    }

    /** The stored password for the account with that name, or null if there is none. */
    public String getUserCredential(String accountName) {
        LanravoAccount account = findAccount(accountName);
        // An unknown or null name yields null without asking the manager for a password.
        return account != null ? mAccountManager.getPassword(account) : null;
    }

    /**
     * Clears the pending "save this account" request (LanravoPreferences'
     * should-force-save-account flag) once a sign-in has succeeded.
     */
    public void clearPendingAccount(Context context) {
        // A null argument falls back to the context given to getInstance.
        LanravoPreferences.instance(context != null ? context : mContext).setShouldForceSaveAccount(false);
    }

    /** True if an account with that username is stored. */
    public boolean isAccountValid(String username) {
        return findAccount(username) != null;
    }

    /** Replaces the stored password of the account with that username, if it exists. */
    public void updateAccountPassword(String username, String password) {
        LanravoAccount account = findAccount(username);
        // A null password is refused as well, so an existing password is never replaced with null.
        if (account == null || password == null) {
            ContraUtils.log(TAG, "w", "No account to update");
            return;
        }
        mAccountManager.setPassword(account, password);
    }

    /** Stores an account for the user, named by its username; an existing name is kept as is. */
    public void addAccount(User user, String password) {
        // All three values are required. The username becomes the account name.
        if (user == null || user.getUsername() == null || user.getId() == null || password == null) {
            ContraUtils.log(TAG, "w", "Cannot store an account without username, id and password");
            return;
        }
        LanravoAccount account = mAccountManager.createAccount(user.getUsername(), user.getId(), mContext);
        // The boolean is only logged; callers get no result back.
        boolean added = mAccountManager.addAccount(account, password);
        ContraUtils.log(TAG, "i", "Account stored: " + added);
    }

    private LanravoAccount findAccount(String name) {
        // A null name short-circuits, so the manager is never asked about it.
        return name != null ? mAccountManager.getAccountForName(name) : null;
    }
}
