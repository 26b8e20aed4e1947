/*
 * Single point of access for the SDK's persisted settings, created once per process by instance
 * and read through its getters. Game integration values are read live from the package's manifest
 * meta-data or launch intent. Server settings are stored as one JSON map in the file and cached in
 * mSettings after the first parse. Every other value is a plain key in the private file, written
 * through putString, toggle or a direct editor. clearPrefs wipes the player's data but keeps the
 * game, device and tutorial keys, and it also clears the user in LanravoUserPreferences.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.push.PushMessage;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide store of the SDK's own preferences: the game integration (game id, environment,
 * game activities), the server's game settings, OTA and debug values. Everything lives in the
 * "lanravo_prefs" SharedPreferences file, except the debug server address, which lives in the
 * app's default SharedPreferences under {@link #DEBUG_HTTP_HOST}.
 * <p>
 * The host game tells the SDK about its activities through application meta-data in its manifest:
 * "lanravo_game_activity", "lanravo_exit_activity", "lanravo_progression_room_activity" and
 * "lanravo_allow_exit".
 */
public class LanravoPreferences {

    private static final String TAG = "LanravoPreferences";

    /**
     * Key in the app's default SharedPreferences holding the server address to use instead of the
     * environment default.
     */
    public static final String DEBUG_HTTP_HOST = "debug_http_host";

    /**
     * Name of the file the constructor opens in private mode.
     */
    static final String PREFS_NAME = "lanravo_prefs";

    /**
     * getLanravoGameUrl picks one of these two by environment, but only when no debug host is set.
     */
    private static final String PRODUCTION_URL = "https://api.lanravo.example";
    private static final String SANDBOX_URL = "https://sandbox-api.lanravo.example";
    /**
     * Compared without case in isSandboxEnvironment. Any other stored value, or no value, counts
     * as production.
     */
    private static final String ENVIRONMENT_TEST = "test";
    private static final String ENVIRONMENT_PRODUCTION = "production";
    /**
     * isUnity compares this name exactly with each class in the game activity's superclass chain.
     */
    private static final String UNITY_PLAYER_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    // Application meta-data keys the host game sets in its manifest.
    private static final String META_GAME_ACTIVITY = "lanravo_game_activity";
    /**
     * Each meta-data key is read again from the package manager on every call, so nothing read
     * from the manifest is cached.
     */
    private static final String META_EXIT_ACTIVITY = "lanravo_exit_activity";
    private static final String META_PROGRESSION_ACTIVITY = "lanravo_progression_room_activity";
    private static final String META_ALLOW_EXIT = "lanravo_allow_exit";

    // Server setting keys.
    private static final String SETTING_AD_UNITS = "ad.units";
    /**
     * Looked up in the parsed settings map. Values are always strings, even when they hold JSON or
     * numbers.
     */
    private static final String SETTING_AD_KEYWORDS = "ad.units.keywords";
    private static final String SETTING_SOURCE_IMAGE_URL = "source.image.url";
    private static final String SETTING_VIRTUAL_CURRENCY_ONLY = "virtual.currency.only";
    private static final String SETTING_REPLAY_SETTINGS = "replay.settings";
    private static final String SETTING_PROGRESSION_CACHE_MINUTES = "progression.cache.minutes";
    private static final String SETTING_PROGRESSION_RATE_SECONDS = "progression.rate.limit.seconds";
    private static final String SETTING_PROGRESSION_RATE_MAX = "progression.rate.limit.max.requests";

    // Keys in the preferences file.
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_DEVICE_UUID = "device_uuid";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_CURRENT_USER_ID = "current_user_id";
    private static final String KEY_SUSPEND_HOME = "suspend_home_activity_state";
    private static final String KEY_FORCE_SAVE_ACCOUNT = "should_force_save_account";
    private static final String KEY_ON_SAVE_ACCOUNT_SCREEN = "on_save_account_screen";
    /**
     * The permission name is appended, giving one boolean key per permission, for example
     * "denied_permission:android.permission.CAMERA".
     */
    private static final String KEY_DENIED_PERMISSION_PREFIX = "denied_permission:";
    private static final String KEY_DENIED_CONTACTS_PROMPT = "denied_contacts_prompt";
    private static final String KEY_LAST_LOCATION = "last_location";
    private static final String KEY_INSTALLED_VERSION = "installed_version";
    private static final String KEY_FRESH_INSTALL = "fresh_install";
    private static final String KEY_LAST_MATCH_SESSION_ID = "last_reported_match_session_id";
    private static final String KEY_LAST_MATCH_ID = "last_reported_match_id";
    private static final String KEY_LAST_MATCH_JSON = "last_reported_match_json";
    private static final String KEY_OTA_CONFIG_URL = "ota_config_url";
    private static final String KEY_OTA_LOAD_BUNDLE = "ota_load_bundle_enabled";
    private static final String KEY_OTA_CONFIG_REQUIRED = "ota_config_required";
    private static final String KEY_OTA_VERSION = "ota_version";
    private static final String KEY_USE_LOCAL_PACKAGER = "use_local_packager";
    private static final String KEY_LOCAL_PACKAGER_IP = "local_packager_ip";
    private static final String KEY_FORCE_PACKAGED_OTA = "force_packaged_ota_bundle";
    /**
     * The full URL string is appended. cleanOtaPrefs finds every ETag entry by this prefix.
     */
    private static final String KEY_ETAG_PREFIX = "etag:";
    private static final String KEY_LOGGING = "logging_enabled";
    private static final String KEY_CHAT_LOGGING = "chat_logging_enabled";
    private static final String KEY_SYNC_LOGGING = "sync_logging_enabled";
    private static final String KEY_SYNC_ANALYTICS = "sync_analytics_status";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_LAST_PUSH_MESSAGE = "last_push_message";
    private static final String KEY_REPLAY_RECORDING = "replay_recording_setting";
    private static final String KEY_REPLAY_SETTINGS = "replay_settings";
    /**
     * These key names come from LanravoConstants. Both are listed in KEPT_ON_CLEAR, so logging out
     * leaves the tutorials marked as seen.
     */
    private static final String KEY_SEEN_PLAY_TAB_TUTORIAL = LanravoConstants.SKZ_FTUE_PLAY_TAB_TUTORIAL_VIEWED;
    private static final String KEY_SEEN_MATCH_STREAM_TUTORIAL = LanravoConstants.SKZ_FTUE_MATCH_STREAM_TUTORIAL_VIEWED;

    /**
     * Keys that describe the game and the device rather than the player, and tutorial flags (as
     * in LanravoUserPreferences); clearPrefs keeps them.
     */
    private static final String[] KEPT_ON_CLEAR = {KEY_GAME_ID, KEY_ENVIRONMENT, KEY_ORIENTATION,
            KEY_DEVICE_UUID, KEY_INSTALLED_VERSION, KEY_SEEN_PLAY_TAB_TUTORIAL, KEY_SEEN_MATCH_STREAM_TUTORIAL};

    /**
     * volatile so the unlocked first read in instance(Context) sees an object fully built by
     * another thread.
     */
    private static volatile LanravoPreferences sInstance;

    /**
     * An application context whenever one is available, so the process-long singleton keeps no
     * activity alive.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;
    /** Parsed copy of KEY_SETTINGS, loaded on first use. */
    private Map<String, String> mSettings;
    /** The Cordova delegate is an object, so it is kept in memory only. */
    private volatile Object mCordovaDelegate;

    /**
     * Settings are not loaded here; getSettings parses them on first use.
     */
    private LanravoPreferences(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the singleton, creating it with the application context on first use. Once it
     * exists the context may be null.
     */
    public static LanravoPreferences instance(@Nullable Context context) {
        // Fast path without a lock once the singleton exists; the context argument is then
        // ignored.
        LanravoPreferences prefs = sInstance;
        if (prefs != null) {
            return prefs;
        }
        synchronized (LanravoPreferences.class) {
            // Checked again under the lock, so two threads racing here create only one instance.
            if (sInstance == null) {
                // A null context falls back to the context held by LanravoApplicationDelegate.
                Context base = context != null ? context : LanravoApplicationDelegate.getContext();
                // With neither context available there is nothing to open the file with, so the
                // call fails loudly instead of returning null.
                if (base == null) {
                    throw new IllegalStateException("LanravoPreferences used before instance(Context)");
                }
                Context app = base.getApplicationContext();
                sInstance = new LanravoPreferences(app != null ? app : base);
            }
            return sInstance;
        }
    }

    /**
     * Returns the existing singleton (see {@link #instance(Context)}).
     */
    public static LanravoPreferences instance() {
        // Throws IllegalStateException if no instance exists yet and the delegate has no context.
        return instance(null);
    }

    /////////////////
    // Cross-platform setters
    /////////////////

    /**
     * Stores the environment, "test" (sandbox) or "production".
     */
    public static void setCrossplatformGameEnvironment(String environment) {
        // Like the other static setters, this goes through instance(), so it needs the singleton
        // or the delegate's context. A null value removes the key.
        instance().putString(KEY_ENVIRONMENT, environment);
    }

    /**
     * Stores the game id.
     */
    public static void setCrossplatformGameId(String gameId) {
        instance().putString(KEY_GAME_ID, gameId);
    }

    /**
     * Stores the game's presentation orientation, e.g. "portrait" or "landscape".
     */
    public static void setCrossplatformGameOrientation(String orientation) {
        instance().putString(KEY_ORIENTATION, orientation);
    }

    /**
     * Keeps the Cordova delegate object in memory; it makes {@link #isCordova()} true.
     */
    public static void setCordovaDelegate(Object delegate) {
        // Held only in memory, so it is gone after a process restart and is not touched by
        // clearPrefs.
        instance().mCordovaDelegate = delegate;
    }

    /////////////////
    // Game integration
    /////////////////

    /**
     * True when the SDK may finish and return to the game (meta-data "lanravo_allow_exit",
     * default true).
     */
    public boolean isExitAllowed() {
        // An absent key allows exit. Otherwise parseBoolean decides: "true" in any case allows
        // exit, while "false" or any other text forbids it.
        String value = getMetaDataString(META_ALLOW_EXIT);
        return value == null || Boolean.parseBoolean(value);
    }

    /**
     * True when the game activity is the engine's player activity or extends it. With no game activity
     * configured, GameUtils starts the engine's player activity, so this is true then too.
     */
    public boolean isUnity() {
        // With no meta-data and no launcher activity, this counts as true.
        String name = getGameActivityClassName();
        if (name == null || name.isEmpty()) {
            return true;
        }
        // Walks up the superclass chain until it reaches Object's null superclass. A class that
        // cannot be loaded ends the loop at once, giving false.
        for (Class<?> c = loadGameClass(name); c != null; c = c.getSuperclass()) {
            if (UNITY_PLAYER_ACTIVITY.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a Cordova delegate was set.
     */
    public boolean isCordova() {
        return mCordovaDelegate != null;
    }

    /**
     * Returns the Cordova delegate object itself (not a Class), or null.
     */
    public Object getCordovaDelegateClass() {
        return mCordovaDelegate;
    }

    /**
     * The package of the game's activities: the app's package.
     */
    @NonNull
    public String getGameActivityPackageName() {
        // The app's package, used by loadGameClass to complete short class names.
        return mContext.getPackageName();
    }

    /**
     * The game activity: meta-data "lanravo_game_activity", else the app's launcher activity, else
     * null.
     */
    @Nullable
    public String getGameActivityClassName() {
        // An empty meta-data value is treated like a missing one.
        String name = getMetaDataString(META_GAME_ACTIVITY);
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // The launcher activity comes from the package's launch intent, which is null when the app
        // has no launcher entry.
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        return launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : null;
    }

    /**
     * The activity started when leaving the SDK (meta-data "lanravo_exit_activity"), or null.
     */
    @Nullable
    public String getExitActivityClassName() {
        return getMetaDataString(META_EXIT_ACTIVITY);
    }

    /**
     * The game's progression room activity (meta-data "lanravo_progression_room_activity"), or
     * null.
     */
    @Nullable
    public String getProgressionActivityClassName() {
        return getMetaDataString(META_PROGRESSION_ACTIVITY);
    }

    /**
     * True when the stored game orientation is a landscape one.
     */
    public boolean hasLandscapeGamePresentationOrientation() {
        String orientation = mPrefs.getString(KEY_ORIENTATION, null);
        // Case-insensitive substring match: "landscapeLeft" and "LANDSCAPE" give true, while
        // "portrait" or no value gives false.
        return orientation != null && orientation.toLowerCase().contains("landscape");
    }

    /**
     * Stores whether the home activity state is suspended.
     */
    public void setSuspendHomeActivityState(boolean suspend) {
        // apply() updates the in-memory value at once and writes the file in the background.
        mPrefs.edit().putBoolean(KEY_SUSPEND_HOME, suspend).apply();
    }

    /**
     * Stores whether the signed-in account must be saved on this device.
     */
    public void setShouldForceSaveAccount(boolean force) {
        mPrefs.edit().putBoolean(KEY_FORCE_SAVE_ACCOUNT, force).apply();
    }

    /**
     * Stores whether the save-account screen is showing.
     */
    public void setOnSaveAccountScreen(boolean onSaveAccountScreen) {
        mPrefs.edit().putBoolean(KEY_ON_SAVE_ACCOUNT_SCREEN, onSaveAccountScreen).apply();
    }

    /**
     * Wipes these preferences on log out, keeping the game and device values (game id,
     * environment, orientation, device UUID, installed version) and the tutorial flags. The
     * signed-in user and access token in LanravoUserPreferences go too; its tutorial flags stay.
     */
    public void clearPrefs() {
        // Iterates over a snapshot from getAll() and removes the keys through one editor, so every
        // removal lands together.
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (!isKeptOnClear(key)) {
                editor.remove(key);
            }
        }
        // commit() writes synchronously, so the file is already cleared before the cached settings
        // are reset and the user is cleared.
        editor.commit();
        synchronized (this) {
            // Reset after the commit, so the next getSettings parses the now-missing JSON and gets
            // an empty map instead of the old settings.
            mSettings = null;
        }
        // LanravoUserPreferences.instance is given the application context held here.
        LanravoUserPreferences.instance(mContext).clearUser();
    }

    /////////////////
    // Ids, environment, app
    /////////////////

    /**
     * The game id set by the game, or null.
     */
    @Nullable
    public String getGameId() {
        return mPrefs.getString(KEY_GAME_ID, null);
    }

    /**
     * A random UUID made once per install.
     */
    public synchronized String getDeviceUUID() {
        // synchronized so two first callers can't each generate and store a different UUID. The
        // value survives clearPrefs because its key is in KEPT_ON_CLEAR.
        String uuid = mPrefs.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply() makes the value visible to the next getString immediately, even before the
            // disk write.
            mPrefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * True when the environment is "test".
     */
    public boolean isSandboxEnvironment() {
        // equalsIgnoreCase on null returns false, so an unset environment means production.
        return ENVIRONMENT_TEST.equalsIgnoreCase(mPrefs.getString(KEY_ENVIRONMENT, null));
    }

    /**
     * True unless the environment is "test".
     */
    public boolean isProductionEnvironment() {
        return !isSandboxEnvironment();
    }

    /**
     * "test" or "production".
     */
    @NonNull
    public String getEnvironmentName() {
        return isSandboxEnvironment() ? ENVIRONMENT_TEST : ENVIRONMENT_PRODUCTION;
    }

    /**
     * The app's version name, or "" when unknown.
     */
    public String getApplicationVersion() {
        try {
            // versionName may be null in the package info, which is why null is also mapped to "".
            String name = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Records the running version; the install counts as fresh when no version was recorded
     * before.
     */
    public void updateIsFreshInstall(Context context, String versionName) {
        // Fresh only when no version was recorded before. The first run after install stores true,
        // and later runs store false. clearPrefs keeps the installed version but removes the flag,
        // so isFreshInstall reads false after a log out.
        boolean fresh = mPrefs.getString(KEY_INSTALLED_VERSION, null) == null;
        mPrefs.edit().putBoolean(KEY_FRESH_INSTALL, fresh).putString(KEY_INSTALLED_VERSION, versionName).apply();
    }

    /**
     * Whether the last {@link #updateIsFreshInstall} found no earlier version.
     */
    public boolean isFreshInstall() {
        return mPrefs.getBoolean(KEY_FRESH_INSTALL, false);
    }

    /**
     * The id of the signed-in user, or null; set when LanravoUserPreferences stores a user.
     */
    @Nullable
    public String getCurrentUserId() {
        return mPrefs.getString(KEY_CURRENT_USER_ID, null);
    }

    /**
     * Package-visible for LanravoUserPreferences. A null id removes the key, so getCurrentUserId
     * then returns null.
     */
    void setCurrentUserId(String userId) {
        putString(KEY_CURRENT_USER_ID, userId);
    }

    /**
     * The server address: {@link #DEBUG_HTTP_HOST} from the default preferences when set, else
     * the environment's default.
     */
    public String getLanravoGameUrl() {
        // The debug host is read from the default preferences file, not from the "lanravo_prefs"
        // file. A blank value falls back to the environment's address.
        String host = PreferenceManager.getDefaultSharedPreferences(mContext).getString(DEBUG_HTTP_HOST, null);
        if (host != null && !host.trim().isEmpty()) {
            return host.trim();
        }
        return isSandboxEnvironment() ? SANDBOX_URL : PRODUCTION_URL;
    }

    /**
     * Base URL of the source images: setting "source.image.url", else the server address.
     */
    public String getSourceImageUrl() {
        String url = getSetting(SETTING_SOURCE_IMAGE_URL);
        return url != null && !url.isEmpty() ? url : getLanravoGameUrl();
    }

    /////////////////
    // Server settings
    /////////////////

    /**
     * Replaces the stored settings with the given key/value cells.
     */
    public void updateSettings(SettingCell[] settings) {
        // Cells with a null key are skipped, and a null array stores an empty map, which wipes any
        // earlier settings.
        Map<String, String> map = new HashMap<>();
        if (settings != null) {
            for (SettingCell cell : settings) {
                // A repeated key keeps the value of its last cell.
                if (cell != null && cell.getKey() != null) {
                    map.put(cell.getKey(), cell.getValue());
                }
            }
        }
        // The cache and the file are swapped under the same lock that getSettings and getSetting
        // take, so readers see either the old map or the new one.
        synchronized (this) {
            mSettings = map;
            mPrefs.edit().putString(KEY_SETTINGS, new Gson().toJson(map)).apply();
        }
    }

    /**
     * A copy of the stored settings; empty when none.
     */
    @NonNull
    public synchronized Map<String, String> getSettings() {
        // The JSON is parsed once. Later calls use the cache until updateSettings or clearPrefs
        // replaces or resets it.
        if (mSettings == null) {
            mSettings = new HashMap<>();
            String json = mPrefs.getString(KEY_SETTINGS, null);
            if (json != null) {
                try {
                    Map<String, String> stored = new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
                    if (stored != null) {
                        mSettings = stored;
                    }
                } catch (RuntimeException e) {
                    ContraUtils.log(TAG, "e", e, "Stored settings are unreadable");
                }
            }
        }
        // A copy is returned, so callers can't change the cached map.
        return new HashMap<>(mSettings);
    }

    /**
     * The value of a server setting, or null.
     */
    @Nullable
    public synchronized String getSetting(String setting) {
        // Called for its side effect of filling mSettings; the returned copy is discarded. The
        // lock is reentrant, so calling another synchronized method here is fine.
        getSettings();
        return mSettings.get(setting);
    }

    /**
     * The value of a server setting, or null.
     */
    @Nullable
    public String getSetting(GameSetting setting) {
        // A null setting yields null before its key is read.
        return setting == null ? null : getSetting(setting.getKey());
    }

    /**
     * True when setting "virtual.currency.only" is "true".
     */
    public boolean isVirtualCurrencyOnly() {
        // parseBoolean is true only for "true" in any case; a missing setting gives false.
        return Boolean.parseBoolean(getSetting(SETTING_VIRTUAL_CURRENCY_ONLY));
    }

    /**
     * The ad units from setting "ad.units" (JSON); empty when none or unreadable.
     */
    @NonNull
    public MoPubAdUnits[] getMopubAdUnits() {
        // The result is never null: a missing, empty or unreadable setting, or JSON that parses to
        // null, gives an empty array.
        String json = getSetting(SETTING_AD_UNITS);
        if (json != null && !json.isEmpty()) {
            try {
                MoPubAdUnits[] units = Lanravo.GSON.fromJson(json, MoPubAdUnits[].class);
                if (units != null) {
                    return units;
                }
            } catch (RuntimeException e) {
                ContraUtils.log(TAG, "e", e, "Setting " + SETTING_AD_UNITS + " is unreadable");
            }
        }
        return new MoPubAdUnits[0];
    }

    /**
     * Ad keywords from setting "ad.units.keywords", or null.
     */
    @Nullable
    public String getMopubAdUnitsKeywords() {
        return getSetting(SETTING_AD_KEYWORDS);
    }

    /**
     * Progression cache lifetime in minutes (setting "progression.cache.minutes", default 5).
     */
    public int getProgressionCacheTimeMinutes() {
        // Parsed by getIntSetting, so a value of " 10 " gives 10 and "ten" gives the default 5.
        return getIntSetting(SETTING_PROGRESSION_CACHE_MINUTES, 5);
    }

    /**
     * Progression rate-limit window in seconds (setting "progression.rate.limit.seconds",
     * default 60); 0 means never limited.
     */
    public int getProgressionRateLimitIntervalSeconds() {
        // Same parsing and fallback as the other numeric settings, with a default of 60.
        return getIntSetting(SETTING_PROGRESSION_RATE_SECONDS, 60);
    }

    /**
     * Progression requests allowed per window (setting "progression.rate.limit.max.requests",
     * default 30).
     */
    public int getProgressionRateLimitMaxRequests() {
        // Same parsing and fallback as the other numeric settings, with a default of 30.
        return getIntSetting(SETTING_PROGRESSION_RATE_MAX, 30);
    }

    /////////////////
    // Permissions, location
    /////////////////

    /**
     * Records that the user denied the permission.
     */
    public void setHasDeniedPermission(String permission) {
        // Only ever set to true; no method here records that a permission was later granted.
        mPrefs.edit().putBoolean(KEY_DENIED_PERMISSION_PREFIX + permission, true).apply();
    }

    /**
     * Whether the user denied the permission before.
     */
    public boolean hasDeniedPermission(String permission) {
        return mPrefs.getBoolean(KEY_DENIED_PERMISSION_PREFIX + permission, false);
    }

    /**
     * Records whether the contacts prompt was denied.
     */
    public void setHasDeniedContactsPrompt(boolean hasDenied) {
        mPrefs.edit().putBoolean(KEY_DENIED_CONTACTS_PROMPT, hasDenied).apply();
    }

    /**
     * Stores the last location as "latitude,longitude,timestamp".
     */
    public void setLastLocation(String lastLocation) {
        // A null value removes the stored location.
        putString(KEY_LAST_LOCATION, lastLocation);
    }

    /**
     * The stored last location, or null.
     */
    @Nullable
    public String getLastLocation() {
        return mPrefs.getString(KEY_LAST_LOCATION, null);
    }

    /////////////////
    // Reported matches
    /////////////////

    /**
     * Records that a score was reported for the match.
     */
    public void setMatchHasReportedScore(String matchSessionId, String matchId) {
        // Both ids are written through one editor, so they change together.
        mPrefs.edit().putString(KEY_LAST_MATCH_SESSION_ID, matchSessionId).putString(KEY_LAST_MATCH_ID, matchId).apply();
    }

    /**
     * The id of the last match with a reported score, or null.
     */
    @Nullable
    public String getLastReportedMatchId() {
        return mPrefs.getString(KEY_LAST_MATCH_ID, null);
    }

    /**
     * Stores the results JSON of the last reported match.
     */
    public void setLastReportedMatchJson(String json) {
        putString(KEY_LAST_MATCH_JSON, json);
    }

    /**
     * The results JSON of the last reported match, or null.
     */
    @Nullable
    public String getLastReportedMatchJson() {
        return mPrefs.getString(KEY_LAST_MATCH_JSON, null);
    }

    /////////////////
    // OTA
    /////////////////

    /**
     * The local OTA config bundle URL, or "".
     */
    public String getOtaConfigUrl() {
        // Defaults to "" rather than null, so callers can test isEmpty() without a null check.
        return mPrefs.getString(KEY_OTA_CONFIG_URL, "");
    }

    /**
     * Same value as {@link #getOtaConfigUrl()}.
     */
    public String getOtaConfigBundleUrl() {
        return getOtaConfigUrl();
    }

    /**
     * Whether the bundle is loaded from the local OTA config URL.
     */
    public boolean isOtaLoadBundleEnabled() {
        return mPrefs.getBoolean(KEY_OTA_LOAD_BUNDLE, false);
    }

    /**
     * Whether an OTA config must be loaded before start.
     */
    public boolean isOtaConfigRequired() {
        return mPrefs.getBoolean(KEY_OTA_CONFIG_REQUIRED, false);
    }

    /**
     * The stored OTA version, or null.
     */
    @Nullable
    public String getOTAVersion() {
        return mPrefs.getString(KEY_OTA_VERSION, null);
    }

    /**
     * Stores the OTA version.
     */
    public void setOTAVersion(String version) {
        putString(KEY_OTA_VERSION, version);
    }

    /**
     * Whether the JS bundle comes from a local packager.
     */
    public boolean useLocalPackager() {
        return mPrefs.getBoolean(KEY_USE_LOCAL_PACKAGER, false);
    }

    /**
     * The local packager address, or "".
     */
    public String getLocalPackagerIp() {
        return mPrefs.getString(KEY_LOCAL_PACKAGER_IP, "");
    }

    /**
     * Whether the packaged bundle must be used instead of an OTA one.
     */
    public boolean shouldForcePackagedOtaBundle() {
        return mPrefs.getBoolean(KEY_FORCE_PACKAGED_OTA, false);
    }

    /**
     * Removes the OTA values and every stored ETag.
     */
    public void cleanOtaPrefs() {
        // Removes the OTA keys and then every ETag entry through one editor. The next downloads
        // therefore send no If-None-Match and fetch full bodies.
        SharedPreferences.Editor editor = mPrefs.edit()
                .remove(KEY_OTA_CONFIG_URL)
                .remove(KEY_OTA_LOAD_BUNDLE)
                .remove(KEY_OTA_CONFIG_REQUIRED)
                .remove(KEY_OTA_VERSION)
                .remove(KEY_FORCE_PACKAGED_OTA);
        // The key set is a snapshot from getAll(), so removing keys through the editor doesn't
        // disturb the loop.
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(KEY_ETAG_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Whether an ETag is stored for the URL.
     */
    public boolean hasETag(String url) {
        // A stored ETag is never null, so a null result means none is stored.
        return getETag(url) != null;
    }

    /**
     * The ETag stored for the URL, or null.
     */
    @Nullable
    public String getETag(String url) {
        return mPrefs.getString(KEY_ETAG_PREFIX + url, null);
    }

    /**
     * Stores the ETag the server sent for the URL.
     */
    public void updateETag(String originalUrl, String etag) {
        // Stored under "etag:" plus the exact URL string. DownloadProgressHttpClient looks up the
        // parsed request URL and stores under the response request's URL.
        putString(KEY_ETAG_PREFIX + originalUrl, etag);
    }

    /**
     * Forgets the ETag of the URL.
     */
    public void removeETag(String originalUrl) {
        mPrefs.edit().remove(KEY_ETAG_PREFIX + originalUrl).apply();
    }

    /////////////////
    // Debug toggles
    /////////////////

    /** Flips the logging flag. */
    public void toggleLoggingStatus() {
        // A missing key counts as false, so the first toggle turns the flag on.
        toggle(KEY_LOGGING);
    }

    /** The logging flag (default false). */
    public boolean getLoggingStatus() {
        return mPrefs.getBoolean(KEY_LOGGING, false);
    }

    /** Flips the chat logging flag. */
    public void toggleChatLoggingStatus() {
        toggle(KEY_CHAT_LOGGING);
    }

    /** The chat logging flag (default false). */
    public boolean getChatLoggingStatus() {
        return mPrefs.getBoolean(KEY_CHAT_LOGGING, false);
    }

    /** Flips the sync-engine logging flag. */
    public void toggleYojimboLoggingStatus() {
        toggle(KEY_SYNC_LOGGING);
    }

    /** The sync-engine logging flag (default false). */
    public boolean getYojimboLoggingStatus() {
        return mPrefs.getBoolean(KEY_SYNC_LOGGING, false);
    }

    /**
     * Moves the sync analytics mode on: 0 (off), 1, 2, 3, -1 (all), then 0 again.
     */
    public synchronized void toggleSyncAnalyticsStatus() {
        int status = getSyncAnalyticsStatus();
        // Follows the cycle 0→1→2→3→-1→0. Any value of 3 or more jumps to -1, for example 5→-1.
        int next = status == -1 ? 0 : status >= 3 ? -1 : status + 1;
        // commit() writes synchronously; together with the lock, this keeps two quick toggles from
        // both reading the same old value.
        mPrefs.edit().putInt(KEY_SYNC_ANALYTICS, next).commit();
    }

    /** The sync analytics mode (default 0, off). */
    public int getSyncAnalyticsStatus() {
        return mPrefs.getInt(KEY_SYNC_ANALYTICS, 0);
    }

    /////////////////
    // Push
    /////////////////

    /** Whether pushes are handled (default true). */
    public boolean isPushEnabled() {
        // Unlike the other flags, this defaults to true, and clearPrefs removing the key turns
        // push handling back on.
        return mPrefs.getBoolean(KEY_PUSH_ENABLED, true);
    }

    /** Turns push handling on or off. */
    public void setPushEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }

    /** The last registered push token, or null. */
    @Nullable
    public String getPushToken() {
        return mPrefs.getString(KEY_PUSH_TOKEN, null);
    }

    /** Stores the push token. */
    public void setPushToken(String token) {
        putString(KEY_PUSH_TOKEN, token);
    }

    /**
     * Keeps the push message (its JSON form) for later.
     */
    public void savePushMessage(PushMessage message) {
        if (message != null) {
            // A null message is ignored, so the previously saved message stays.
            putString(KEY_LAST_PUSH_MESSAGE, message.toStringForOTA());
        }
    }

    /////////////////
    // Replay
    /////////////////

    /**
     * "serverControlled" (default), "alwaysOn" or "alwaysOff"; never null.
     */
    @NonNull
    public String getReplayRecordingSetting() {
        // Also returns the default after clearPrefs removes the key.
        String value = mPrefs.getString(KEY_REPLAY_RECORDING, null);
        return value != null ? value : "serverControlled";
    }

    /** Stores the replay recording setting. */
    public void setReplayRecordingSetting(String setting) {
        putString(KEY_REPLAY_RECORDING, setting);
    }

    /**
     * The stored replay settings, else those of setting "replay.settings" (JSON), else null.
     */
    @Nullable
    public ReplaySettings getReplaySettings() {
        // A stored value takes precedence over the server setting. The server setting is only
        // consulted when the key is absent, not when it holds an empty string.
        String json = mPrefs.getString(KEY_REPLAY_SETTINGS, null);
        if (json == null) {
            json = getSetting(SETTING_REPLAY_SETTINGS);
        }
        if (json == null || json.isEmpty()) {
            return null;
        }
        // Unreadable JSON is logged and reported as null, just as if no settings were stored.
        try {
            return Lanravo.GSON.fromJson(json, ReplaySettings.class);
        } catch (RuntimeException e) {
            ContraUtils.log(TAG, "e", e, "Replay settings are unreadable");
            return null;
        }
    }

    /** Stores the replay settings. */
    public void updateReplaySettings(ReplaySettings settings) {
        // A null value removes the stored copy, which lets getReplaySettings fall back to the
        // server setting.
        putString(KEY_REPLAY_SETTINGS, settings == null ? null : Lanravo.GSON.toJson(settings));
    }

    /////////////////
    // Tutorials
    /////////////////

    /** Whether the play tab tutorial was seen. */
    public boolean hasSeenFTUEPlayTabTutorial() {
        return mPrefs.getBoolean(KEY_SEEN_PLAY_TAB_TUTORIAL, false);
    }

    /**
     * Whether the match stream tutorial was seen; LanravoUserPreferences.hasSeenMatchStreamTutorial
     * reads the same value.
     */
    public boolean hasSeenFTUEMatchStreamTutorial() {
        return mPrefs.getBoolean(KEY_SEEN_MATCH_STREAM_TUTORIAL, false);
    }

    /////////////////
    // Helpers
    /////////////////

    private void putString(String key, String value) {
        // A null value removes the key instead of storing null, so each getter's default applies
        // again.
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    /**
     * synchronized and written with commit(), so a read-flip-write cannot interleave with another
     * toggle.
     */
    private synchronized void toggle(String key) {
        mPrefs.edit().putBoolean(key, !mPrefs.getBoolean(key, false)).commit();
    }

    /**
     * A missing setting, or text that is not an integer after trimming, returns defaultValue; the
     * latter is also logged.
     */
    private int getIntSetting(String key, int defaultValue) {
        String value = getSetting(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            ContraUtils.log(TAG, "w", "Setting " + key + " is not a number: " + value);
            return defaultValue;
        }
    }

    /**
     * A linear scan over the short KEPT_ON_CLEAR array with exact, case-sensitive matching.
     */
    private static boolean isKeptOnClear(String key) {
        for (String kept : KEPT_ON_CLEAR) {
            if (kept.equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private String getMetaDataString(String key) {
        // Meta-data is requested from the package manager with GET_META_DATA, because the
        // ApplicationInfo held by the context may not include it.
        Bundle metaData = null;
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            ContraUtils.log(TAG, "w", "Own package not found");
        }
        // Falls back to the context's own ApplicationInfo when the lookup failed or returned no
        // bundle.
        if (metaData == null) {
            metaData = mContext.getApplicationInfo().metaData;
        }
        Object value = metaData != null ? metaData.get(key) : null;
        // The manifest parser may store values as Boolean or Integer objects. String.valueOf turns
        // true into "true", which parseBoolean and the string getters can then use.
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * Loads the game activity class the way GameUtils.modifyPackage names it; null when absent.
     */
    @Nullable
    private Class<?> loadGameClass(String name) {
        // For the name "MainActivity" in package "com.game", this tries "MainActivity",
        // "com.gameMainActivity" and "com.game.MainActivity". The second form completes names that
        // start with a dot, such as ".MainActivity".
        String packageName = getGameActivityPackageName();
        String[] candidates = {name, packageName + name, packageName + "." + name};
        for (String candidate : candidates) {
            try {
                // initialize is false, so loading a class to check its superclasses runs none of
                // its static initializers.
                return Class.forName(candidate, false, LanravoPreferences.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError ignored) {
                // try the next form
            }
        }
        // Every form failed, so isUnity treats the configured game activity as not being the
        // player activity.
        return null;
    }
}
