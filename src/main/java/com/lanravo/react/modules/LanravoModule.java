/*
 * Bridges the React Native home screen and the SDK's native side in both directions. The static
 * methods push named events to JS through the controller of the most recently built module, and
 * log and drop them when no module exists yet. The @ReactMethod methods are called from JS and
 * hand work to the SDK: navigation and game start through the home activity, ads through the ad
 * provider, location and image prefetch through the application component, and a timed server ping
 * on its own thread. Results go back through JS callbacks, invoked on whatever thread the work
 * finishes on.
 */
package com.lanravo.react.modules;

import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.context.LanravoContext;
import com.lanravo.model.Match;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.FTUEInterstitialDelegate;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.GameUtils;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.LanravoConstants;

import java.net.HttpURLConnection;
import java.net.URL;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The SDK's native module for the React Native home screen. The static methods send device events
 * to the JS side through the React controller; they do nothing while no module exists.
 */
public class LanravoModule extends ReactContextBaseJavaModule {

    /**
     * Tag for every log line this module writes.
     */
    private static final String TAG = "LanravoModule";

    /** Event: cancel sync matchmaking because the user logs out. */
    public static final String EVENT_CANCEL_SYNC_MATCHMAKING = "CancelSyncMatchmaking";
    /** Event: disconnect chat. */
    public static final String EVENT_DISCONNECT_CHAT = "DisconnectChat";
    /** Event: the updated player profile, for the OTA bundle. */
    public static final String EVENT_PUSH_PLAYER_PROFILE = "PushPlayerProfile";
    /** Event: the game reported a match id that is not the current match; payload is the id. */
    public static final String EVENT_MATCH_ID_ERROR = "MatchIdError";

    /**
     * Used as both the connect timeout and the read timeout, so a ping that stalls in both stages
     * can take about twice this before it fails.
     */
    private static final int PING_TIMEOUT_MS = 5000;

    /**
     * Every constructor call sets this, so the last module built wins. It is volatile so the
     * static emitters, which may run on any thread, see the newest instance.
     */
    private static volatile LanravoModule sInstance;

    /**
     * Carries every event this module emits to the JS side.
     */
    private final LanravoReactNativeController mController;

    /**
     * Creates the module and makes it the current instance.
     */
    public LanravoModule(ReactApplicationContext reactContext, LanravoReactNativeController controller) {
        super(reactContext);
        mController = controller;
        // Publishing the instance here is what enables the static event methods; before any module
        // is built they only log and drop.
        sInstance = this;
    }

    /**
     * @return the live module, or null when none was created
     */
    public static LanravoModule getInstance() {
        return sInstance;
    }

    @Override
    public String getName() {
        return "LanravoModule";
    }

    private static void emitEvent(String eventName, String payload) {
        // Read once into a local so the null check and the emit use the same instance, even if a
        // new module is published in between.
        LanravoModule module = sInstance;
        if (module == null) {
            ContraUtils.log(TAG, "d", "No module, event dropped: " + eventName);
            return;
        }
        // The payload may be null, since the logout, chat and profile events pass none.
        module.mController.emit(eventName, payload);
    }

    /**
     * Tells the JS home screen to switch to a tab ("HOME", "PLAY", "STORE", "LEAGUES").
     */
    public static void switchToTab(String tab) {
        emitEvent(LanravoConstants.SWITCH_TO_TAB, tab);
    }

    /**
     * Tells the JS side to cancel sync matchmaking because the user logs out.
     */
    public static void sendUserLogOutCancelSyncMatchmaking() {
        emitEvent(EVENT_CANCEL_SYNC_MATCHMAKING, null);
    }

    /**
     * Tells the JS side that the user logs out.
     */
    public static void sendUserLogOutEvent() {
        emitEvent(LanravoConstants.LOGOUT, null);
    }

    /**
     * Tells the JS side to disconnect chat.
     */
    public static void disconnectChat() {
        emitEvent(EVENT_DISCONNECT_CHAT, null);
    }

    /**
     * Asks the JS side to refresh the user.
     */
    public static void updateUser() {
        emitEvent(LanravoConstants.UPDATE_USER_SUMMARY, null);
    }

    /**
     * Tells the JS (OTA bundle) side that the player profile changed.
     */
    public static void pushPlayerProfileOTA() {
        emitEvent(EVENT_PUSH_PLAYER_PROFILE, null);
    }

    /**
     * Reports the match or tournament id the game sent that did not match the current match.
     */
    public static void handleMatchIdError(String id) {
        emitEvent(EVENT_MATCH_ID_ERROR, id);
    }

    /**
     * Times one GET of the game server's /status/available on a background thread, records the
     * time for the debug menu, then calls back with (milliseconds as Integer, success as Boolean).
     */
    @ReactMethod
    public void pingTSOnceWithCallback(final Callback callback) {
        // The URL is read on the calling thread before the worker starts, so a later change to the
        // stored URL does not affect this ping.
        final String baseUrl = LanravoPreferences.instance(getReactApplicationContext().getApplicationContext())
                .getLanravoGameUrl();
        new Thread(() -> {
            long start = SystemClock.elapsedRealtime();
            boolean ok = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(new URL(baseUrl), "/status/available").openConnection();
                connection.setConnectTimeout(PING_TIMEOUT_MS);
                connection.setReadTimeout(PING_TIMEOUT_MS);
                // This call sends the request. Only a 2xx status counts as success, so a 503 gives
                // ok false but the time is still recorded.
                int code = connection.getResponseCode();
                ok = code >= 200 && code < 300;
            } catch (Exception e) {
                ContraUtils.log(TAG, "w", "Ping failed: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Measured after disconnect and whatever the outcome, so failures and timeouts are
            // recorded with the time spent until they failed.
            int ms = (int) (SystemClock.elapsedRealtime() - start);
            ContraUtils.log(TAG, "d", "Ping: " + ms + " ms, ok " + ok);
            // Recorded before the null check, so the debug menu value is updated even when JS
            // passes no callback.
            NetworkConnectivityManager.recordPing(ms);
            if (callback != null) {
                // Runs on the ping thread; JS receives the milliseconds first, then the boolean.
                callback.invoke(ms, ok);
            }
        }, "LanravoPing").start();
    }

    /**
     * Shows an SDK screen (LanravoConstants.FAQ, ACHIEVEMENTS_MENU, SHOUTOUTS, REPLAY_BETA,
     * DEBUG_MENU) in the home activity, if there is one.
     */
    @ReactMethod
    public void navigateTo(final String destination) {
        // The lookup and the screen change both happen on the UI thread. The lookup is inside the
        // runnable so it sees the activity that is current when the runnable runs.
        UiThreadUtil.runOnUiThread(() -> {
            HomeActivity home = HomeActivity.getHomeActivity();
            if (home == null) {
                ContraUtils.log(TAG, "w", "navigateTo " + destination + ": no home activity");
                return;
            }
            home.showDestination(destination);
        });
    }

    /**
     * Creates a match in the tournament for the signed-in user and starts the game with it.
     */
    @ReactMethod
    public void startMatch(final String tournamentId) {
        LanravoApplicationDelegate.getApiClient().api().createMatch(tournamentId, new retrofit.Callback<Match>() {
            @Override
            public void success(Match match, Response response) {
                // The match is stored before the home activity check, so it stays current even
                // when the game cannot be started from here.
                LanravoContext.setCurrentMatch(match);
                HomeActivity home = HomeActivity.getHomeActivity();
                if (home == null) {
                    ContraUtils.log(TAG, "w", "startMatch: no home activity to start the game from");
                    return;
                }
                // The home activity is looked up only after the server has answered, not when JS
                // made the call.
                GameUtils.startGame(home);
            }

            @Override
            public void failure(RetrofitError error) {
                // Failure is only logged; JS gets no answer for this call.
                ContraUtils.log(TAG, "e", error, "startMatch failed for tournament " + tournamentId);
            }
        });
    }

    /**
     * Logs the user out: the JS side is told at once, and the user's data is cleared a second
     * later before the SDK is left or relaunched.
     */
    @ReactMethod
    public void logOut() {
        // Posted to the UI thread rather than run on the thread that received the JS call.
        UiThreadUtil.runOnUiThread(() -> LanravoApplicationDelegate.getComponent().actionManager().logOut());
    }

    /**
     * Calls back with true when the stored user may withdraw (the email is verified).
     */
    @ReactMethod
    public void canWithdraw(final Callback callback) {
        // Answers synchronously on the thread that called this method.
        callback.invoke(LanravoApplicationDelegate.getComponent().actionManager()
                .canWithdraw(getReactApplicationContext()));
    }

    /**
     * Leaves the current screen for the game's progression room.
     */
    @ReactMethod
    public void showProgressionRoom() {
        // The activity is read when the runnable runs on the UI thread, not when JS calls.
        UiThreadUtil.runOnUiThread(() -> GameUtils.showProgressionRoom(currentActivity()));
    }

    /**
     * Shows an interstitial of the ad type (e.g. AdProviderMoPub.INTERSTITIAL) over the current
     * screen; calls back as {@link #interstitialDelegate(Callback)} says.
     */
    @ReactMethod
    public void displayAd(final String adType, final Callback callback) {
        // The delegate shows the ad as soon as it loads, so JS gets one callback: either an error
        // code or a dismissal.
        AdProviderMoPub.displayAd(currentActivity(), adType, interstitialDelegate(callback));
    }

    /**
     * Same as {@link #displayAd(String, Callback)}, with the ad units requested for a match
     * location.
     */
    @ReactMethod
    public void displayAdForLocation(final String location, final String adType, final Callback callback) {
        // The location is passed to the provider ahead of the ad type.
        AdProviderMoPub.displayAd(currentActivity(), location, adType, interstitialDelegate(callback));
    }

    /**
     * Shows an interstitial of the given ad unit over the current screen; calls back as
     * {@link #interstitialDelegate(Callback)} says.
     */
    @ReactMethod
    public void displayAdForUnit(final String unitKey, final Callback callback) {
        AdProviderMoPub.displayAdForUnit(currentActivity(), unitKey, interstitialDelegate(callback));
    }

    /**
     * Loads a rewarded video of the unit; the outcome reaches the JS side as an event (e.g.
     * RewardedVideoLoadFailed).
     */
    @ReactMethod
    public void loadRewardedVideoAd(final String unitKey) {
        // There is no callback here; JS learns the outcome only from events.
        AdProviderMoPub.loadRewardedVideoAd(unitKey);
    }

    /**
     * Shows the rewarded video of the unit if one has loaded.
     */
    @ReactMethod
    public void displayRewardedVideoAd(final String unitKey) {
        AdProviderMoPub.displayRewardedVideoAd(unitKey);
    }

    /**
     * Cancels the rewarded video of the unit.
     */
    @ReactMethod
    public void cancelRewardedVideoAd(final String unitKey) {
        AdProviderMoPub.cancelRewardedVideoAd(unitKey);
    }

    /**
     * Calls back when the touch (x and y in dp) falls inside the spotlight view's cutout.
     */
    @ReactMethod
    public void onSpotlightMaskTouch(final int spotlightRef, final ReadableMap touchCoordinates,
                                     final boolean continueAnim, final Callback callback) {
        // Delegates to the view manager, which finds the spotlight view by its React tag.
        SpotlightMaskedViewManager.onSpotlightMaskTouch(spotlightRef, touchCoordinates, continueAnim, callback);
    }

    /**
     * Loads the images of a JSON list of names into the image cache; calls back with no arguments
     * once each was tried, or with the error message.
     */
    @ReactMethod
    public void prefetchImages(final String imagePrefetchJson, final Callback callback) {
        // Prefetch starts on the UI thread with the current activity; the per-image progress calls
        // below do nothing.
        UiThreadUtil.runOnUiThread(() -> LanravoApplicationDelegate.getComponent().imagePrefetcher()
                .prefetchImages(imagePrefetchJson, currentActivity(), new ImagePrefetcher.Callback() {
                    @Override
                    public void onInitialize(int imageCount) {
                    }

                    @Override
                    public void onImageDownloaded() {
                    }

                    @Override
                    public void onCompletion() {
                        // No arguments means success, while the error path passes one string, so
                        // JS tells the two apart by how many arguments arrive.
                        callback.invoke();
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.invoke(e.toString());
                    }
                }));
    }

    /**
     * Asks for the location permission, then calls back with a fresh location, or null when it is
     * denied or no fix comes.
     */
    @ReactMethod
    public void getForceUpdatedLocation(final Callback callback) {
        // Whatever location arrives, including null, goes to the JS callback unchanged.
        LanravoApplicationDelegate.getComponent().locationUtils().getForceUpdatedLocation(callback::invoke);
    }

    /**
     * Calls back with the last known location, or null without the location permission.
     */
    @ReactMethod
    public void getLastLocation(final Callback callback) {
        // Synchronous: the location is read and answered on the calling thread.
        callback.invoke(LanravoApplicationDelegate.getComponent().locationUtils().getLastLocation());
    }

    private static FragmentActivity currentActivity() {
        // Casts the component's current activity to FragmentActivity, the type the ad and
        // progression calls take.
        return (FragmentActivity) LanravoApplicationDelegate.getComponent().currentActivity();
    }

    /**
     * Shows the interstitial once it has loaded; calls back with the error code when none loads,
     * or with no arguments once it is dismissed.
     */
    private static FTUEInterstitialDelegate interstitialDelegate(final Callback callback) {
        return new FTUEInterstitialDelegate() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // Because the ad is shown as soon as it loads, nothing is called back until it is
                // dismissed or fails.
                interstitial.show();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                callback.invoke(errorCode.toString());
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                callback.invoke();
            }
        };
    }
}
