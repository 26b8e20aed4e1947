/*
 * Adapts three Dagger-injected preference sources to the PreferencesManager interfaces.
 * UserManagerImpl reads LanravoUserPreferences, LanravoManagerImpl forwards almost every call to
 * LanravoPreferences, and DefaultManagerImpl writes into the SharedPreferences bound under the
 * name "Default". Each nested class starts with an empty field and must have inject called with
 * the app component before any other method, because that call builds the class's subcomponent and
 * fills the field. Apart from getGameId's parsing and setDebugHttpHost's empty check, the methods
 * add no logic, so nullability and threading follow the backing store.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Implementations of the three preference managers. Each one is injected through its own
 * subcomponent of the root component and delegates to the preferences object it receives.
 */
public class PreferencesManagerImpl implements PreferencesManager {

    /**
     * The signed-in user's preferences, backed by {@link LanravoUserPreferences}.
     */
    public static class UserManagerImpl implements PreferencesManager.UserManager {

        /**
         * Filled only by inject; until then it is null, and every method here throws
         * NullPointerException.
         */
        @Inject LanravoUserPreferences mUserPreferences;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent parentComponent, UserManager module) {
            // Builds the user subcomponent from a fresh ManagerModule and the given module, then
            // field-injects this object; calling it again replaces mUserPreferences with whatever
            // the new graph provides.
            parentComponent.userManagerBuilder()
                    .managerModule(new UserManager.ManagerModule())
                    .userManager(module)
                    .build()
                    .inject(this);
        }

        @Override
        public User getUser() {
            return mUserPreferences.getUser();
        }

        @Override
        public void setSeenFTUE(boolean status) {
            // LanravoUserPreferences routes this to the intro key, so the value is what
            // hasSeenFTUEIntro later returns.
            mUserPreferences.setSeenFTUE(status);
        }
    }

    /**
     * The SDK's preferences and game settings, backed by {@link LanravoPreferences}.
     */
    public static class LanravoManagerImpl implements PreferencesManager.LanravoManager {

        /**
         * Null until inject runs, like the field in UserManagerImpl.
         */
        @Inject LanravoPreferences mLanravoPreferences;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent parentComponent, LanravoManager module) {
            // Same builder sequence as UserManagerImpl.inject, using the LanravoManager
            // subcomponent and its module.
            parentComponent.lanravoManagerBuilder()
                    .managerModule(new LanravoManager.ManagerModule())
                    .lanravoManager(module)
                    .build()
                    .inject(this);
        }

        @Override
        public String getApplicationVersion() {
            return mLanravoPreferences.getApplicationVersion();
        }

        @Override
        public void updateIsFreshInstall(Context context, String versionName) {
            // The caller's context and version name are passed through unchanged, so the context
            // used is the caller's, not the injected store's.
            mLanravoPreferences.updateIsFreshInstall(context, versionName);
        }

        @Override
        public void setMatchHasReportedScore(String matchSessionId, String matchId) {
            mLanravoPreferences.setMatchHasReportedScore(matchSessionId, matchId);
        }

        @Override
        public String getLastReportedMatchId() {
            return mLanravoPreferences.getLastReportedMatchId();
        }

        @Override
        public String getLastReportedMatchJson() {
            return mLanravoPreferences.getLastReportedMatchJson();
        }

        /**
         * The stored game id as a number, or 0 when it is missing or not numeric.
         */
        @Override
        public int getGameId() {
            // LanravoPreferences returns the game id as a string; this is the only method in the
            // class that converts a value.
            String gameId = mLanravoPreferences.getGameId();
            try {
                // Whitespace is trimmed before parsing, so " 42 " gives 42; a null id gives 0
                // without attempting a parse.
                return gameId == null ? 0 : Integer.parseInt(gameId.trim());
            } catch (NumberFormatException e) {
                // Non-numeric text and values beyond int range both raise NumberFormatException,
                // so "abc" and "3000000000" both give 0, which a caller cannot tell apart from a
                // stored 0.
                return 0;
            }
        }

        @Override
        public boolean isExitAllowed() {
            return mLanravoPreferences.isExitAllowed();
        }

        @Override
        public void setOnSaveAccountScreen(boolean onSaveAccountScreen) {
            mLanravoPreferences.setOnSaveAccountScreen(onSaveAccountScreen);
        }

        @Override
        public boolean isFreshInstall() {
            return mLanravoPreferences.isFreshInstall();
        }

        @Override
        public String getLocalPackagerIp() {
            return mLanravoPreferences.getLocalPackagerIp();
        }

        @Override
        public void setHasDeniedPermission(String permission) {
            mLanravoPreferences.setHasDeniedPermission(permission);
        }

        @Override
        public boolean hasDeniedPermission(String permission) {
            return mLanravoPreferences.hasDeniedPermission(permission);
        }

        @Override
        public void setHasDeniedContactsPrompt(boolean hasDenied) {
            mLanravoPreferences.setHasDeniedContactsPrompt(hasDenied);
        }

        @Override
        public void setLastLocation(String lastLocation) {
            mLanravoPreferences.setLastLocation(lastLocation);
        }

        @Nullable
        @Override
        public String getLastLocation() {
            return mLanravoPreferences.getLastLocation();
        }

        @Override
        public String getOtaConfigUrl() {
            return mLanravoPreferences.getOtaConfigUrl();
        }

        @Override
        public boolean isOtaConfigRequired() {
            return mLanravoPreferences.isOtaConfigRequired();
        }

        @Override
        public String getOTAVersion() {
            return mLanravoPreferences.getOTAVersion();
        }

        @Override
        public void setOTAVersion(String version) {
            mLanravoPreferences.setOTAVersion(version);
        }

        @Override
        public String getLanravoGameUrl() {
            return mLanravoPreferences.getLanravoGameUrl();
        }

        @Override
        public boolean useLocalPackager() {
            return mLanravoPreferences.useLocalPackager();
        }

        @Override
        public boolean shouldForcePackagedOtaBundle() {
            return mLanravoPreferences.shouldForcePackagedOtaBundle();
        }

        @Override
        public void cleanOtaPrefs() {
            mLanravoPreferences.cleanOtaPrefs();
        }

        @NonNull
        @Override
        public String getEnvironmentName() {
            // The NonNull promise rests on LanravoPreferences.getEnvironmentName; nothing here
            // checks it.
            return mLanravoPreferences.getEnvironmentName();
        }

        @Override
        public boolean isProductionEnvironment() {
            return mLanravoPreferences.isProductionEnvironment();
        }

        @Override
        public String getSetting(String setting) {
            return mLanravoPreferences.getSetting(setting);
        }

        /**
         * Overload taking the GameSetting type; both forms go straight to LanravoPreferences with
         * no lookup here.
         */
        @Override
        public String getSetting(GameSetting setting) {
            return mLanravoPreferences.getSetting(setting);
        }

        @Override
        public boolean isVirtualCurrencyOnly() {
            return mLanravoPreferences.isVirtualCurrencyOnly();
        }

        @NonNull
        @Override
        public Map<String, String> getSettings() {
            // The map comes back exactly as LanravoPreferences returns it; no copy is made here.
            return mLanravoPreferences.getSettings();
        }

        @Override
        public void updateSettings(SettingCell[] settings) {
            mLanravoPreferences.updateSettings(settings);
        }

        @Override
        public boolean hasSeenFTUEPlayTabTutorial() {
            return mLanravoPreferences.hasSeenFTUEPlayTabTutorial();
        }

        @Override
        public boolean hasSeenFTUEMatchStreamTutorial() {
            return mLanravoPreferences.hasSeenFTUEMatchStreamTutorial();
        }

        @Override
        public boolean hasETag(String url) {
            return mLanravoPreferences.hasETag(url);
        }

        @Override
        public String getETag(String url) {
            return mLanravoPreferences.getETag(url);
        }

        @Override
        public void updateETag(String originalUrl, String etag) {
            mLanravoPreferences.updateETag(originalUrl, etag);
        }

        @Override
        public void removeETag(String originalUrl) {
            mLanravoPreferences.removeETag(originalUrl);
        }
    }

    /**
     * Settings kept in the app's default SharedPreferences.
     */
    public static class DefaultManagerImpl implements PreferencesManager.DefaultManager {

        /**
         * The qualifier selects the SharedPreferences bound as "Default" in the graph, separate
         * from the file LanravoUserPreferences opens.
         */
        @Inject @Named("Default") SharedPreferences mDefaultPreferences;

        @Override
        public void inject(LanravoApplicationDelegate.AppComponent parentComponent, DefaultManager module) {
            parentComponent.defaultManagerBuilder()
                    .managerModule(new DefaultManager.ManagerModule())
                    .defaultManager(module)
                    .build()
                    .inject(this);
        }

        /**
         * Points the SDK at another server; null or empty goes back to the environment default.
         */
        @Override
        public void setDebugHttpHost(String host) {
            SharedPreferences.Editor editor = mDefaultPreferences.edit();
            // Null and the empty string are treated alike: the key is removed rather than stored
            // empty, so a reader gets whatever default it passes to getString.
            if (host == null || host.isEmpty()) {
                editor.remove(LanravoPreferences.DEBUG_HTTP_HOST);
            } else {
                editor.putString(LanravoPreferences.DEBUG_HTTP_HOST, host);
            }
            // apply writes in the background; readers of this SharedPreferences see the new host
            // immediately, but it may not reach disk if the process dies first.
            editor.apply();
        }
    }
}
