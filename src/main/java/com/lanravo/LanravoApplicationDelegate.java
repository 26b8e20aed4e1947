/*
 * Keeps the SDK's process-wide objects in static fields and builds the Dagger root component from
 * the first activity that calls initDagger. initDagger records the calling activity before it
 * takes the lock, so every screen that calls it updates the @Named("Current") binding. The graph,
 * the shared preferences manager and the asset manager are set up only once, under the class lock.
 * Getters that read the component return null until that first call. The API client and the OkHttp
 * client are instead created on first use under the class monitor. AppModule feeds the static
 * fields back into the graph, so Dagger bindings and static getters hand out the same objects.
 */
package com.lanravo;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.report.ReportScoreManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.PreferencesManagerImpl;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.util.CrashlyticsUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.deeplink.DeepLinkUtil;
import com.lanravo.util.PermissionUtils;

import java.lang.ref.WeakReference;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;

/**
 * Static holder of the SDK's object graph: the Dagger root component, the API client, the tracker
 * and the activity currently in front.
 */
public final class LanravoApplicationDelegate {

    /**
     * Created when the class loads, so the tracker getter works even before initDagger has run.
     */
    private static final CognitoTrackManager TRACK_MANAGER = new CognitoTrackManager();

    /**
     * Written last in initDagger's locked block. Because it is volatile, a thread that reads it as
     * non-null also sees sContext, sLanravoManager and sAssetManager already set.
     */
    private static volatile AppComponent sComponent;
    private static volatile Context sContext;
    /**
     * Weak, so a stored activity can still be collected after it is destroyed. It starts as an
     * empty reference, so the Current binding yields null until some activity registers.
     */
    private static volatile WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);
    private static volatile PreferencesManager.LanravoManager sLanravoManager;
    private static volatile LanravoAssetManager sAssetManager;
    /**
     * These two are not volatile; they are guarded by the class monitor through their synchronized
     * getters.
     */
    private static ApiClient sApiClient;
    private static OkHttpClient sOkHttpClient;

    private LanravoApplicationDelegate() {
    }

    /**
     * Builds the object graph on the first call and records the activity as the current one.
     * Later calls only record the activity.
     */
    public static void initDagger(Activity activity) {
        // Runs outside the lock and before the null check, so every call, not just the first,
        // updates the current activity.
        registerDaggerActivity(activity);
        synchronized (LanravoApplicationDelegate.class) {
            // The check and all the writes below happen under one lock, so two activities starting
            // at the same time still build only one graph.
            if (sComponent != null) {
                return;
            }
            // The application context is stored rather than the activity, so the graph does not
            // keep the first activity alive.
            sContext = activity.getApplicationContext();
            // The root hands out this manager, which is itself injected through a subcomponent
            // of that root, so it is created first and injected once the root exists.
            PreferencesManagerImpl.LanravoManagerImpl lanravoManager = new PreferencesManagerImpl.LanravoManagerImpl();
            AppComponent component = DaggerLanravoApplicationDelegate_AppComponent.builder()
                    .context(sContext)
                    .lanravoManager(lanravoManager)
                    .build();
            lanravoManager.inject(component, lanravoManager);
            sLanravoManager = lanravoManager;
            sAssetManager = new LanravoAssetManager(sContext);
            // Assigned only after the manager is injected and the asset manager exists, so
            // getComponent never returns a half-built graph.
            sComponent = component;
        }
    }

    /**
     * The root component; null until {@link #initDagger(Activity)} has run.
     */
    public static AppComponent getComponent() {
        return sComponent;
    }

    /**
     * Sets the activity that the {@code @Named("Current")} binding hands out.
     */
    public static void registerDaggerActivity(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * The application context; null until {@link #initDagger(Activity)} has run.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The API client, created once with the application context.
     */
    public static synchronized ApiClient getApiClient() {
        // Created on the first call and then reused; both callers of api() and
        // AppModule.provideLanravoApi go through this one instance.
        if (sApiClient == null) {
            sApiClient = new ApiClient(sContext);
        }
        return sApiClient;
    }

    /**
     * The event tracker; never null.
     */
    public static CognitoTrackManager getCognitoTrackManager() {
        return TRACK_MANAGER;
    }

    /**
     * The shared DeviceUtils, or null before init.
     */
    public static DeviceUtils getDeviceUtils() {
        // Reads the volatile field once, so the null check and the call use the same reference.
        AppComponent component = sComponent;
        return component == null ? null : component.deviceUtils();
    }

    /**
     * The shared PermissionUtils, or null before init.
     */
    public static PermissionUtils getPermissionUtils() {
        AppComponent component = sComponent;
        return component == null ? null : component.permissionUtils();
    }

    /**
     * The shared React Native controller, or null before init.
     */
    public static LanravoReactNativeController getReactController() {
        AppComponent component = sComponent;
        return component == null ? null : component.reactController();
    }

    /**
     * The root's preferences manager; null in a process where init never ran.
     */
    public static PreferencesManager.LanravoManager getLanravoPreferencesManager() {
        return sLanravoManager;
    }

    /**
     * One OkHttp client for file downloads. Safe to call before init.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        // Does not use sContext, which is why it works before init. ApiClient's HttpClient sends
        // every request through this one client, so all requests share its connection pool.
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient();
        }
        return sOkHttpClient;
    }

    /**
     * The asset manager, or null before init.
     */
    public static LanravoAssetManager getAssetManager() {
        return sAssetManager;
    }

    /**
     * Implemented by objects that build their own subcomponent from a parent component and inject
     * themselves with it.
     */
    public interface LanravoComponentInitializer<P, M> {
        /**
         * P is the parent component that builds the subcomponent; M is the object passed in as its
         * module.
         */
        void inject(P parentComponent, M module);
    }

    /**
     * The SDK's root component.
     */
    @Singleton
    @dagger.Component(modules = AppModule.class)
    public interface AppComponent {

        /**
         * Subcomponent builders: each screen or manager builds its own child graph from these and
         * sees the root's singletons through it.
         */
        LanravoControlCenter.Component.Builder controlCenterBuilder();

        WelcomeActivity.Component.Builder welcomeActivityBuilder();

        DeepLinkDispatcherActivity.Component.Builder deepLinkActivityBuilder();

        PreferencesManager.UserManager.Component.Builder userManagerBuilder();

        PreferencesManager.LanravoManager.Component.Builder lanravoManagerBuilder();

        PreferencesManager.DefaultManager.Component.Builder defaultManagerBuilder();

        LanravoReactNativeController reactController();

        DeviceUtils deviceUtils();

        PermissionUtils permissionUtils();

        ReportScoreManager reportScoreManager();

        DeepLinkUtil deepLinkUtil();

        LanravoActionManager actionManager();

        ImagePrefetcher imagePrefetcher();

        LocationUtils locationUtils();

        /**
         * Goes through AppModule.provideCurrentActivity, so it returns the activity registered
         * last, or null once that activity has been collected.
         */
        @Named("Current")
        @Nullable
        Activity currentActivity();

        @dagger.Component.Builder
        interface Builder {
            /**
             * The application context.
             */
            @BindsInstance
            Builder context(Context context);

            /**
             * The preferences manager that the whole graph shares.
             */
            @BindsInstance
            Builder lanravoManager(PreferencesManager.LanravoManager lanravoManager);

            AppComponent build();
        }
    }

    /**
     * Bindings with no {@code @Inject} constructor of their own.
     */
    @Module
    static final class AppModule {

        private AppModule() {
        }

        /**
         * Unscoped, so every get reads the activity registered last. May be null.
         */
        @Provides
        @Named("Current")
        @Nullable
        static Activity provideCurrentActivity() {
            return sCurrentActivity.get();
        }

        @Provides
        static LanravoApi provideLanravoApi() {
            // Unscoped, yet in practice one proxy, because getApiClient caches the client that
            // owns it.
            return getApiClient().api();
        }

        @Provides
        static CrashlyticsUtils provideCrashlyticsUtils() {
            // Delegates to the utility's own instance() instead of letting Dagger construct one.
            return CrashlyticsUtils.instance();
        }
    }
}
