/*
 * Singleton bridge between the SDK and the React Native home screen. emit queues events while no
 * active React context exists; they are flushed, oldest first, once onReactContextInitialized sets
 * a context or a later emit finds one active. Theme and JS bundle downloads run through
 * FileUpdateIntentService into fixed files in the app's files dir. The source URL of each file is
 * recorded in a private preferences file, so releaseStaleAssets can delete a file whose URL no
 * longer matches the settings. Two locks are in use: the controller guards mReactContext and the
 * pending list guards the queue.
 */
package com.lanravo.react;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.react.modules.ReactStyleManagerModule;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.storage.FileUpdateIntentService;
import com.lanravo.storage.FileUpdateProgressReceiver;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.OtaPackageType;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Connects the SDK to the React Native home screen: sends device events to the JS side, knows
 * where the theme and the JS bundle come from, and starts their OTA downloads.
 * <p>
 * Events sent while no React context with an active catalyst instance is live are kept in order
 * and sent when one starts ({@link #onReactContextInitialized}).
 */
@Singleton
public class LanravoReactNativeController implements ReactInstanceManager.ReactInstanceEventListener {

    private static final String TAG = "LanravoReactNativeController";

    /** Request code of the theme download. */
    public static final int THEME_REQUEST_CODE = 7101;
    /** Request code of the JS bundle download. */
    public static final int JS_BUNDLE_REQUEST_CODE = 7102;

    /** File name of the downloaded theme in the app's files dir. */
    public static final String THEME_FILE_NAME = "lanravo_theme.json";
    /** File name of the downloaded JS bundle in the app's files dir. */
    public static final String JS_BUNDLE_FILE_NAME = "lanravo.android.bundle";

    /**
     * Private preferences file that records the URL each downloaded file came from, under
     * KEY_THEME_URL or KEY_JS_BUNDLE_URL; startDownload writes it and releaseIfStale compares it
     * with the current setting.
     */
    private static final String ASSET_PREFS = "lanravo_react_assets";
    private static final String KEY_THEME_URL = "theme_url";
    private static final String KEY_JS_BUNDLE_URL = "js_bundle_url";

    /**
     * Where a theme or JS bundle was loaded from.
     */
    public enum AssetSource {
        /** Shipped with the SDK. */
        PACKAGED,
        /** Downloaded over the air into the app's files dir. */
        DOWNLOADED
    }

    private final Context mContext;
    /**
     * Guarded by its own monitor, not by this; it holds events in the order emit received them.
     */
    private final List<PendingEvent> mPendingEvents = new ArrayList<>();
    /**
     * Guarded by this; set by attachHome or onReactContextInitialized, and used for sending only
     * once it reports an active catalyst instance.
     */
    private ReactContext mReactContext;
    /**
     * Starts empty and is replaced once by attachHome; the list keeps the created modules
     * referenced.
     */
    private List<NativeModule> mNativeModules = Collections.emptyList();

    private static class PendingEvent {
        final String name;
        final String payload;

        PendingEvent(String name, String payload) {
            this.name = name;
            this.payload = payload;
        }
    }

    @Inject
    public LanravoReactNativeController(Context context) {
        // The application context is kept when available, so the singleton does not hold on to an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Called when the home activity is created. Creates, once, the React context and the native
     * modules, so LanravoModule.getInstance() is set afterwards.
     */
    public synchronized void attachHome(Activity activity) {
        // Later calls, including one for a new home activity, return at once and keep the first
        // context and modules.
        if (mReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(mContext);
        // The package is built with this controller, so the modules it creates are tied to it.
        mNativeModules = new LanravoReactPackage(this).createNativeModules(reactContext);
        mReactContext = reactContext;
        // The JS engine would start here: a ReactInstanceManager built with LanravoReactPackage,
        // the bundle at getJsBundleFile() (or the packaged one) and this controller as its
        // ReactInstanceEventListener. It needs native libraries this build does not ship, so only
        // the context and the native modules exist and events wait in the pending list.
        ContraUtils.log(TAG, "d", "attachHome: React context created for " + activity.getClass().getSimpleName()
                + ", JS bundle " + getJsBundleSource() + ", theme " + getThemeSource());
    }

    /**
     * Called when a React context has started: it becomes the live context and the kept events
     * are sent to it.
     */
    @Override
    public void onReactContextInitialized(ReactContext context) {
        synchronized (this) {
            // A context from attachHome is replaced by the one the running instance supplies.
            mReactContext = context;
        }
        // Flushing runs outside the controller lock, and it sends only if the new context already
        // reports an active catalyst instance.
        flushPendingEvents();
    }

    /**
     * Sends an event without payload to the JS side.
     */
    public void emit(String eventName) {
        emit(eventName, null);
    }

    /**
     * Sends an event with a JSON string payload (may be null) to the JS side, or keeps it until a
     * React context is active.
     */
    public void emit(String eventName, String json) {
        ReactContext context;
        // The context check and the enqueue both happen under the queue lock, so a flush cannot
        // copy the queue between the two steps.
        synchronized (mPendingEvents) {
            context = getActiveContext();
            if (context == null) {
                mPendingEvents.add(new PendingEvent(eventName, json));
                ContraUtils.log(TAG, "d", "emit: no active React context, kept " + eventName);
                return;
            }
        }
        // Events kept earlier go first, so the JS side sees them in order.
        flushPendingEvents();
        // Example: A and B emitted with no active context are kept; when C is emitted after a
        // context becomes active, A and B are sent first, then C.
        send(context, eventName, json);
    }

    private synchronized ReactContext getActiveContext() {
        // A context that exists but has no active catalyst instance counts as none, so events stay
        // queued.
        return mReactContext != null && mReactContext.hasActiveCatalystInstance() ? mReactContext : null;
    }

    private void flushPendingEvents() {
        ReactContext context = getActiveContext();
        if (context == null) {
            return;
        }
        List<PendingEvent> events;
        synchronized (mPendingEvents) {
            // The queue is copied and cleared under its lock and then sent outside it, so send
            // never runs while the queue lock is held.
            events = new ArrayList<>(mPendingEvents);
            mPendingEvents.clear();
        }
        for (PendingEvent event : events) {
            send(context, event.name, event.payload);
        }
    }

    private void send(ReactContext context, String eventName, String payload) {
        ContraUtils.log(TAG, "d", "emit: " + eventName);
        // The payload goes to the JS emitter as a string, or as null for events without one.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, payload);
    }

    /**
     * @return the version of the OTA JS bundle in use ("" when none is known)
     */
    public String getOTAVersion() {
        String version = LanravoPreferences.instance(mContext).getOTAVersion();
        // A missing version reads as an empty string, never null.
        return version != null ? version : "";
    }

    /**
     * @return DOWNLOADED when a downloaded theme is present, else PACKAGED
     */
    public AssetSource getThemeSource() {
        // The source depends only on whether the file exists, not on whether it matches the
        // current URL setting; releaseStaleAssets handles that.
        return getThemeFile().exists() ? AssetSource.DOWNLOADED : AssetSource.PACKAGED;
    }

    /**
     * @return DOWNLOADED when a downloaded JS bundle is present, else PACKAGED
     */
    public AssetSource getJsBundleSource() {
        return getJsBundleFile().exists() ? AssetSource.DOWNLOADED : AssetSource.PACKAGED;
    }

    /**
     * @return where the downloaded theme is (or would be) stored
     */
    public File getThemeFile() {
        return new File(mContext.getFilesDir(), THEME_FILE_NAME);
    }

    /**
     * @return where the downloaded JS bundle is (or would be) stored
     */
    public File getJsBundleFile() {
        return new File(mContext.getFilesDir(), JS_BUNDLE_FILE_NAME);
    }

    /**
     * Starts a download of the theme named by the CUSTOM_THEME_URL setting.
     *
     * @param listener told about progress and the result; may be null
     */
    public void updateThemeWithProgress(FileUpdateProgressReceiver listener) {
        startDownload(GameSetting.CUSTOM_THEME_URL, KEY_THEME_URL, THEME_REQUEST_CODE, getThemeFile(),
                OtaPackageType.Theme, listener);
    }

    /**
     * Starts a download of the JS bundle named by the OTA_BASE_PACKAGE_URL setting.
     *
     * @param listener told about progress and the result; may be null
     */
    public void updateOtaPackageWithProgress(FileUpdateProgressReceiver listener) {
        startDownload(GameSetting.OTA_BASE_PACKAGE_URL, KEY_JS_BUNDLE_URL, JS_BUNDLE_REQUEST_CODE, getJsBundleFile(),
                OtaPackageType.JsBundle, listener);
    }

    private void startDownload(GameSetting setting, String urlKey, int requestCode, File target, OtaPackageType type,
                               FileUpdateProgressReceiver listener) {
        // A missing or empty URL setting logs a warning and returns without recording a URL,
        // starting a download or notifying the listener.
        String url = LanravoPreferences.instance(mContext).getSetting(setting);
        if (url == null || url.isEmpty()) {
            ContraUtils.log(TAG, "w", "No URL in setting " + setting.getKey() + ", " + type.name() + " not downloaded");
            return;
        }
        // The URL is recorded when the download is requested; releaseIfStale later compares it
        // with the setting.
        getAssetPrefs().edit().putString(urlKey, url).apply();
        ContraUtils.log(TAG, "d", "Downloading " + type.name() + " from " + url);
        // Both downloads go through the same service; the request code and target path tell them
        // apart.
        FileUpdateIntentService.startUpdateWithProgress(mContext, requestCode, url, target.getAbsolutePath(), type, listener);
    }

    /**
     * Deletes a downloaded theme or JS bundle whose URL is no longer the one in the settings.
     */
    public void releaseStaleAssets() {
        // Each asset is checked on its own; one being stale does not affect the other.
        releaseIfStale(GameSetting.CUSTOM_THEME_URL, KEY_THEME_URL, getThemeFile());
        releaseIfStale(GameSetting.OTA_BASE_PACKAGE_URL, KEY_JS_BUNDLE_URL, getJsBundleFile());
    }

    private void releaseIfStale(GameSetting setting, String urlKey, File file) {
        // With no file there is nothing to release, and the recorded URL is left as it is.
        if (!file.exists()) {
            return;
        }
        String current = LanravoPreferences.instance(mContext).getSetting(setting);
        String downloadedFrom = getAssetPrefs().getString(urlKey, null);
        // The file is kept only when the setting is non-empty and equals the recorded URL.
        // Example: recorded a with setting now b is deleted; a cleared setting is deleted; no
        // recorded URL is deleted.
        if (current != null && !current.isEmpty() && current.equals(downloadedFrom)) {
            return;
        }
        // The record is removed only after a successful delete, so a failed delete leaves both in
        // place and the next call tries again.
        if (file.delete()) {
            getAssetPrefs().edit().remove(urlKey).apply();
            ContraUtils.log(TAG, "d", "Deleted stale " + file.getName());
        } else {
            ContraUtils.log(TAG, "w", "Could not delete stale " + file.getName());
        }
    }

    private SharedPreferences getAssetPrefs() {
        return mContext.getSharedPreferences(ASSET_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The SDK's native modules and views for the React instance.
     */
    static class LanravoReactPackage implements ReactPackage {
        private final LanravoReactNativeController mController;

        LanravoReactPackage(LanravoReactNativeController controller) {
            mController = controller;
        }

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            // The controller is handed to LanravoModule; ReactStyleManagerModule gets only the
            // React context.
            return Arrays.<NativeModule>asList(
                    new LanravoModule(reactContext, mController),
                    new ReactStyleManagerModule(reactContext));
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.<ViewManager>singletonList(new SpotlightMaskedViewManager());
        }
    }
}
