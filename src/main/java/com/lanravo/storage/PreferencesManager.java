/*
 * Declares three preference managers, each paired with a Dagger subcomponent that injects its
 * implementation class in PreferencesManagerImpl. Every manager extends
 * LanravoComponentInitializer over the app component. Each subcomponent's builder binds a
 * ManagerModule object and the manager itself as instances. Its scope annotation makes the
 * preferences object provided by the module a single instance for each built component.
 * LanravoManager also carries the per-URL ETag store that FileUpdateResponseHandler clears when an
 * update fails.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.SettingCell;
import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

import dagger.BindsInstance;
import dagger.Provides;
import dagger.Subcomponent;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Scope;

/**
 * Declares no methods of its own; it only groups the three nested managers.
 */
public interface PreferencesManager {

    /**
     * Shared Preferences interface for storing and retrieving the user stored in preferences.
     */
    interface UserManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, UserManager> {
        /* Getters/Setters */
        User getUser();
        void setSeenFTUE(boolean status);

        /**
         * Dagger calls this provider with a Context, which must be bound in the graph this
         * subcomponent attaches to.
         */
        @dagger.Module
        class ManagerModule {
            /**
             * Within one Component, every injection receives the same LanravoUserPreferences
             * instance.
             */
            @UserPreferencesScope
            @Provides
            @NonNull
            LanravoUserPreferences provideUserPreferences(Context context) {
                // instance(context) is a static factory; the scope caches its result for the
                // component's lifetime.
                return LanravoUserPreferences.instance(context);
            }
        }

        /**
         * Retained at runtime and documented. Marking both the provider and the component with it
         * ties the provided object to that component.
         */
        @Documented
        @Retention(RetentionPolicy.RUNTIME)
        @Scope
        @interface UserPreferencesScope {}

        @UserPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            /**
             * Fills the injectable fields of a UserManagerImpl from this component's bindings.
             */
            void inject(PreferencesManagerImpl.UserManagerImpl userManager);

            @Subcomponent.Builder
            interface Builder {
                Component build();

                @BindsInstance
                Builder managerModule(ManagerModule module);

                /**
                 * Binding the manager itself lets anything in this component inject UserManager.
                 */
                @BindsInstance
                Builder userManager(UserManager userManager);
            }
        }
    }

    /**
     * Shared Preferences interface for storing Lanravo preferences including Game Settings
     */
    interface LanravoManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, LanravoManager> {
        /* General Initialization */
        String getApplicationVersion();
        void updateIsFreshInstall(Context context, String versionName);
        void setMatchHasReportedScore(String matchSessionId, String matchId);
        String getLastReportedMatchId();
        String getLastReportedMatchJson();
        int getGameId();
        boolean isExitAllowed();
        void setOnSaveAccountScreen(boolean onSaveAccountScreen);
        boolean isFreshInstall();
        String getLocalPackagerIp();
        void setHasDeniedPermission(String permission);
        boolean hasDeniedPermission(String permission);
        void setHasDeniedContactsPrompt(boolean hasDenied);
        void setLastLocation(String lastLocation);
        /**
         * Callers must handle null, since the annotation allows it.
         */
        @Nullable String getLastLocation();

        /* OTA */
        String getOtaConfigUrl();
        boolean isOtaConfigRequired();
        String getOTAVersion();
        void setOTAVersion(String version);
        String getLanravoGameUrl();
        boolean useLocalPackager();
        boolean shouldForcePackagedOtaBundle();
        void cleanOtaPrefs();

        /* Settings */
        @NonNull
        String getEnvironmentName();
        boolean isProductionEnvironment();
        String getSetting(String setting);
        String getSetting(GameSetting setting);
        boolean isVirtualCurrencyOnly();
        @NonNull
        Map<String, String> getSettings();
        void updateSettings(SettingCell[] settings);

        /* FTUE */
        boolean hasSeenFTUEPlayTabTutorial();
        boolean hasSeenFTUEMatchStreamTutorial();

        /* ETAGS */
        boolean hasETag(String url);
        String getETag(String url);
        void updateETag(String originalUrl, String etag);
        void removeETag(String originalUrl);

        /**
         * Same shape as the UserManager module, here providing LanravoPreferences.
         */
        @dagger.Module
        class ManagerModule {
            /**
             * Within one Component, every injection receives the same LanravoPreferences instance.
             */
            @LanravoPreferencesScope
            @Provides
            @NonNull
            LanravoPreferences provideLanravoPreferences(Context context) {
                return LanravoPreferences.instance(context);
            }
        }

        @Documented
        @Retention(RetentionPolicy.RUNTIME)
        @Scope
        @interface LanravoPreferencesScope {}

        @LanravoPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            /**
             * Fills the injectable fields of a LanravoManagerImpl from this component's bindings.
             */
            void inject(PreferencesManagerImpl.LanravoManagerImpl lanravoManager);

            @Subcomponent.Builder
            interface Builder {
                Component build();

                @BindsInstance
                Builder managerModule(ManagerModule module);

                @BindsInstance
                Builder lanravoManager(LanravoManager lanravoManager);
            }
        }
    }

    /**
     * Interface backed by the default Shared Preferences.
     */
    interface DefaultManager extends LanravoApplicationDelegate.LanravoComponentInitializer<LanravoApplicationDelegate.AppComponent, DefaultManager> {
        void setDebugHttpHost(String host);

        @dagger.Module
        class ManagerModule {
            @DefaultPreferencesScope
            @Provides
            @Named("Default")
            @NonNull
            SharedPreferences provideDefaultPreferences(Context context) {
                // The app's default preferences file, kept apart from the files behind
                // LanravoPreferences and LanravoUserPreferences.
                return PreferenceManager.getDefaultSharedPreferences(context);
            }
        }

        @Documented
        @Retention(RetentionPolicy.RUNTIME)
        @Scope
        @interface DefaultPreferencesScope {}

        @DefaultPreferencesScope
        @Subcomponent(modules = ManagerModule.class)
        interface Component {
            /**
             * Fills the injectable fields of a DefaultManagerImpl, including the named
             * SharedPreferences.
             */
            void inject(PreferencesManagerImpl.DefaultManagerImpl defaultManager);

            /**
             * Builder methods may be called in any order; here the manager is declared before the
             * module, unlike the other two builders.
             */
            @Subcomponent.Builder
            interface Builder {
                Component build();

                @BindsInstance
                Builder defaultManager(DefaultManager defaultManager);

                @BindsInstance
                Builder managerModule(ManagerModule module);
            }
        }
    }
}
