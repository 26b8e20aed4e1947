/*
 * Persists the signed-in user's state in one private SharedPreferences file through a lazily
 * created, process-wide instance. It holds the user as Gson JSON, the access token, tutorial
 * flags, a float trophy count and the last fetched IP with its timestamp. The first call to
 * instance must pass a non-null Context; after that, any context is ignored. User and token writes
 * use commit, so they are on disk when the call returns, while flags, trophies and IP writes use
 * apply. Writing the user also pushes its id into LanravoPreferences, and the match stream
 * tutorial flag is read from there rather than from this file.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.lanravo.Lanravo;
import com.lanravo.model.User;
import com.lanravo.util.ContraUtils;

/**
 * Process-wide store of the signed-in user's data: the user, the access token, tutorial flags and
 * trophy counts, kept in the "lanravo_user_prefs" SharedPreferences file.
 */
public class LanravoUserPreferences {

    private static final String TAG = "LanravoUserPreferences";

    /**
     * Package-visible so other classes in this package can open the same file by name.
     */
    static final String PREFS_NAME = "lanravo_user_prefs";

    private static final String KEY_USER = "user";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_SEEN_FTUE_SSO = "seen_ftue_sso";
    private static final String KEY_SEEN_FTUE_INTRO = "seen_ftue_intro";
    private static final String KEY_SEEN_MAIN_TUTORIAL = "seen_main_tutorial";
    private static final String KEY_SEEN_STORE_TUTORIAL = "seen_store_tutorial";
    private static final String KEY_SEEN_CASH_TUTORIAL = "seen_cash_tutorial";
    private static final String KEY_SEEN_TROPHIES = "seen_trophies";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_UNCLAIMED_TROPHIES = "unclaimed_trophies";
    private static final String KEY_MOST_RECENT_IP = "most_recent_ip";
    private static final String KEY_MOST_RECENT_IP_TIMESTAMP = "most_recent_ip_timestamp";

    /**
     * Volatile so the unsynchronized read in instance sees a fully constructed object published by
     * another thread.
     */
    private static volatile LanravoUserPreferences sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private LanravoUserPreferences(Context context) {
        mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app; the handle is opened once and
        // shared by every method.
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the singleton, creating it with the application context on first use.
     */
    public static LanravoUserPreferences instance(Context context) {
        // Fast path: once the instance exists it is returned without locking, and the passed
        // context is ignored even if it is null.
        LanravoUserPreferences prefs = sInstance;
        if (prefs != null) {
            return prefs;
        }
        synchronized (LanravoUserPreferences.class) {
            // Checked again under the lock so that two threads racing past the fast path create
            // only one instance.
            if (sInstance == null) {
                if (context == null) {
                    throw new IllegalStateException("LanravoUserPreferences used before instance(Context)");
                }
                // The application context is kept rather than the caller's, so a passed Activity
                // is not held for the life of the process; the caller's context is the fallback
                // when none is returned.
                Context app = context.getApplicationContext();
                sInstance = new LanravoUserPreferences(app != null ? app : context);
            }
            return sInstance;
        }
    }

    /////////////////
    // User and token
    /////////////////

    /**
     * The stored user, or null when nobody is signed in.
     */
    @Nullable
    public User getUser() {
        String json = mPrefs.getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        // Gson reports malformed or mismatched JSON with runtime exceptions; the value is logged
        // and treated as signed out, but it is left in storage, so every later call fails the same
        // way.
        try {
            return Lanravo.GSON.fromJson(json, User.class);
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Stored user is unreadable");
            return null;
        }
    }

    /**
     * Stores the user as JSON (null removes it) and records its id as the current user id in
     * LanravoPreferences.
     */
    public void updateUser(User user) {
        if (user == null) {
            // commit writes synchronously, so the change is on disk before LanravoPreferences is
            // updated below.
            mPrefs.edit().remove(KEY_USER).commit();
        } else {
            mPrefs.edit().putString(KEY_USER, Lanravo.GSON.toJson(user)).commit();
        }
        // Runs after the write, so LanravoPreferences' current user id follows this file; a null
        // user clears the id there too.
        LanravoPreferences.instance(mContext).setCurrentUserId(user != null ? user.getId() : null);
    }

    /**
     * The stored user's name, or null when nobody is signed in.
     */
    @Nullable
    public String getUsername() {
        // Parses the stored JSON on every call; no User is cached.
        User user = getUser();
        return user != null ? user.getUsername() : null;
    }

    /**
     * The access token the server gave at sign-in, or null.
     */
    @Nullable
    public String getAccessToken() {
        return mPrefs.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Stores the access token (null removes it).
     */
    public void setAccessToken(String token) {
        if (token == null) {
            mPrefs.edit().remove(KEY_ACCESS_TOKEN).commit();
        } else {
            mPrefs.edit().putString(KEY_ACCESS_TOKEN, token).commit();
        }
    }

    /**
     * Forgets the user and the access token; called by LanravoPreferences.clearPrefs on log out.
     */
    void clearUser() {
        // One editor removes both keys in a single commit, so the user and token are cleared
        // together; tutorial flags and trophy counts are kept.
        mPrefs.edit().remove(KEY_USER).remove(KEY_ACCESS_TOKEN).commit();
    }

    /////////////////
    // Tutorials
    /////////////////

    /** Stores whether the first-time intro was seen: the flag that {@link #hasSeenFTUEIntro()} reads. */
    public void setSeenFTUE(boolean seen) {
        // The chain setHasSeenFTUE to setSeenFTUE to setHasSeenFTUEIntro ends at a single key, so
        // all three setter names write the same intro flag.
        setHasSeenFTUEIntro(seen);
    }

    /** Same flag as {@link #setSeenFTUE(boolean)}. */
    public void setHasSeenFTUE(boolean seen) {
        setSeenFTUE(seen);
    }

    /** Whether single sign-on was offered in the first-time flow. */
    public boolean hasSeenFTUESSO() {
        return mPrefs.getBoolean(KEY_SEEN_FTUE_SSO, false);
    }

    /** Stores whether single sign-on was offered. */
    public void setHasSeenFTUESSO(boolean seen) {
        putBoolean(KEY_SEEN_FTUE_SSO, seen);
    }

    /** Whether the intro slides or video were seen. */
    public boolean hasSeenFTUEIntro() {
        return mPrefs.getBoolean(KEY_SEEN_FTUE_INTRO, false);
    }

    /** Stores whether the intro was seen. */
    public void setHasSeenFTUEIntro(boolean seen) {
        putBoolean(KEY_SEEN_FTUE_INTRO, seen);
    }

    /** Stores whether the main tutorial was seen. */
    public void setSeenMainTutorial(boolean seen) {
        putBoolean(KEY_SEEN_MAIN_TUTORIAL, seen);
    }

    /** Stores whether the store tutorial was seen. */
    public void setSeenStoreTutorial(boolean seen) {
        putBoolean(KEY_SEEN_STORE_TUTORIAL, seen);
    }

    /** Stores whether the cash tutorial was seen. */
    public void setSeenCashTutorial(boolean seen) {
        putBoolean(KEY_SEEN_CASH_TUTORIAL, seen);
    }

    /** Stores whether this is the first launch. */
    public void setFirstLaunch(boolean firstLaunch) {
        putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
    }

    /**
     * Whether the match stream tutorial was seen; the flag is kept in LanravoPreferences.
     */
    public boolean hasSeenMatchStreamTutorial() {
        // Reads another preferences store, so no setter in this class changes this result.
        return LanravoPreferences.instance(mContext).hasSeenFTUEMatchStreamTutorial();
    }

    /** Whether the trophy tutorial was seen. */
    public boolean hasSeenTrophies() {
        return mPrefs.getBoolean(KEY_SEEN_TROPHIES, false);
    }

    /////////////////
    // Trophies
    /////////////////

    /** The number of unclaimed trophies. */
    public float getUnclaimedTrophies() {
        // A missing key reads as 0; because the count is a float, a stored fraction such as 2.5
        // comes back as written.
        return mPrefs.getFloat(KEY_UNCLAIMED_TROPHIES, 0f);
    }

    /** Stores the number of unclaimed trophies. */
    public void setUnclaimedTrophies(float count) {
        mPrefs.edit().putFloat(KEY_UNCLAIMED_TROPHIES, count).apply();
    }

    /** Lowers the unclaimed trophy count by one, not below zero. */
    public synchronized void decrementUnclaimedTrophiesCount() {
        // Synchronized on this instance so two concurrent decrements cannot read the same value.
        // For example, 3 becomes 2, and both 0.5 and 0 become 0. Since apply updates memory at
        // once, the next read sees the new count.
        setUnclaimedTrophies(Math.max(0f, getUnclaimedTrophies() - 1f));
    }

    /////////////////
    // Network info
    /////////////////

    /** The most recently fetched IP address, or null. */
    @Nullable
    public String getMostRecentIp() {
        return mPrefs.getString(KEY_MOST_RECENT_IP, null);
    }

    /** When the most recent IP address was fetched, or null. */
    @Nullable
    public String getMostRecentIpTimeStamp() {
        return mPrefs.getString(KEY_MOST_RECENT_IP_TIMESTAMP, null);
    }

    /** Stores the fetched IP address with its timestamp. */
    public void setMostRecentIp(String ip, String timeStamp) {
        // Both values go through one editor, so the IP and its timestamp are always replaced
        // together.
        mPrefs.edit().putString(KEY_MOST_RECENT_IP, ip).putString(KEY_MOST_RECENT_IP_TIMESTAMP, timeStamp).apply();
    }

    /**
     * apply queues the disk write and returns at once; the new value is visible in memory
     * immediately but may not reach disk if the process dies first.
     */
    private void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }
}
