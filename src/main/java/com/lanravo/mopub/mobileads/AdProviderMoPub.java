/*
 * Loads MoPub interstitial and rewarded-video ads for the app. A display request first fetches
 * ad-unit lists from the backend API. It then picks the unit whose location matches the requested
 * ad type and whose type string matches the device's screen size and orientation, and loads an
 * interstitial on the UI thread with the caller's listener. Rewarded videos take a separate path:
 * initializeMoPubIfNeeded starts the SDK with a unit from stored preferences and registers a
 * listener that reports events to analytics and to the React Native controller, after which
 * loadRewardedVideoAd and displayRewardedVideoAd act on a unit key. All state is static, so the
 * current interstitial and the last requested ad type are shared by every caller.
 */
package com.lanravo.mopub.mobileads;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.mopub.common.AdReport;
import com.lanravo.mopub.common.MoPub;
import com.lanravo.mopub.common.MoPubReward;
import com.lanravo.mopub.common.SdkConfiguration;
import com.lanravo.mopub.common.logging.MoPubLog;
import com.lanravo.mopub.mobileads.MoPubInterstitial.InterstitialAdListener;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.LanravoError;

public class AdProviderMoPub {

    /**
     * Ad-type values; getUnitKey compares the requested ad type against each entry's location, so
     * these must equal the locations the backend returns.
     */
    public static String MATCH_STREAM_BANNER = "match_stream_banner";

    public static String ENTICEMENT = "enticement";

    public static String INTERSTITIAL = "interstitial";

    public static String LOW_BALANCE_INTERSTITIAL = "low_balance_interstitial";

    /**
     * Interstitial most recently built by initializeProviderSDK; onDestroy destroys and clears it.
     */
    public static MoPubInterstitial mInterstitial;

    private static MoPubRewardedVideoListener rewardedVideoListener;


    public static Boolean readyToDisplayAds = false;

    static String LOGS_TAG = AdProviderMoPub.class.getSimpleName();

    /**
     * Ad type from the latest displayAd call, read by the two-argument getUnitKey; a second
     * displayAd before the first response arrives changes what that overload matches.
     */
    private static String adType;

    private static boolean MOPUB_ENABLED = true;
    /**
     * Starts the SDK with the given unit at INFO logging, then builds and registers the
     * rewarded-video listener. The listener's log lines name the adUnit captured here, while its
     * analytics events carry the id passed to each callback.
     */
    private static void initializeMoPubSdk(String adUnit, Context context, LanravoReactNativeController controller){
        SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(adUnit);
        configBuilder.withLogLevel(MoPubLog.LogLevel.INFO);
        MoPub.initializeSdk(context, configBuilder.build(), null);

        rewardedVideoListener =  new MoPubRewardedVideoListener() {

            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                HashMap<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("adUnitId", adUnitId);
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_REWARDED_VIDEO_LOAD_SUCCEEDED", eventAttributes, null);
                ContraUtils.log(LOGS_TAG, "d", "Reward video load successful, ad unit id: " + adUnit);
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                HashMap<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("adUnitId", adUnitId);
                eventAttributes.put("error", errorCode.toString());
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_REWARDED_VIDEO_LOAD_FAILED", eventAttributes, null);
                ContraUtils.log(LOGS_TAG, "e", "Reward video load failed, ad unit id: " + adUnit);
                controller.emit("RewardedVideoLoadFailed");
            }

            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId) {
                ContraUtils.log(LOGS_TAG, "d", "Reward video started, ad unit id: " + adUnit );

            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                HashMap<String, String> eventAttributes = new HashMap<>();
                eventAttributes.put("adUnitId", adUnitId);
                eventAttributes.put("error", errorCode.toString());
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_REWARDED_VIDEO_PLAY_FAILED", eventAttributes, null);
                ContraUtils.log(LOGS_TAG, "d", "Reward video playback error, ad unit id: " + adUnit);
                controller.emit("RewardedVideoPlaybackError");
            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId) {
                ContraUtils.log(LOGS_TAG, "d", "Reward video clicked, ad unit id: " + adUnit );

            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                ContraUtils.log(LOGS_TAG, "d", "Reward video closed, ad unit id: " + adUnit );
                controller.emit("RewardedVideoClosed");
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds,
                                                 @NonNull MoPubReward reward) {
                ContraUtils.log(LOGS_TAG, "d", "Reward video completed, ad unit id: " + adUnit );
                controller.emit("RewardedVideoCompleted");
            }
        };

        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);

    }

    /**
     * Selection and loading happen later in the units callback's success; a failed request only
     * logs, and the listener gets no call.
     */
    public static void displayAd(final FragmentActivity activity, final String adType, final InterstitialAdListener delegate) {
        if (MOPUB_ENABLED) {
            // The units callback keeps this request's adType for when the response arrives.
            AdProviderMoPub.adType = adType;
            Callback<MoPubAdUnits[]> unitsCallback = getUnitsCallback(activity, adType, delegate);
            LanravoApplicationDelegate.getApiClient().api().getMoPubUnits(unitsCallback);
        }
    }

    /**
     * The location only shapes the backend request through getMoPubUnitsMatch; adType still drives
     * which entry is chosen from the response.
     */
    public static void displayAd(final FragmentActivity activity, final String location, final String adType, final InterstitialAdListener delegate) {
        if (MOPUB_ENABLED) {
            AdProviderMoPub.adType = adType;

            Callback<MoPubAdUnits[]> unitsCallback = getUnitsCallback(activity, adType, delegate);
            LanravoApplicationDelegate.getApiClient().api().getMoPubUnitsMatch(location, unitsCallback);
        }
    }

    /**
     * Skips the backend lookup and loads an interstitial for the given key directly.
     */
    public static void displayAdForUnit(final FragmentActivity activity, final String unitKey, final InterstitialAdListener delegate) {
        if (MOPUB_ENABLED) {
            initializeProviderSDK(activity, unitKey, delegate);
        }
    }

    public static void displayRewardedVideoAd(String unitKey) {
        // Shows only when the SDK reports a loaded video for this unit; otherwise nothing happens,
        // so loadRewardedVideoAd must run first and its load to succeed.
        if (MOPUB_ENABLED && MoPubRewardedVideos.hasRewardedVideo(unitKey)) {
            MoPubRewardedVideos.showRewardedVideo(unitKey);
        }
    }

    public static void cancelRewardedVideoAd(String unitKey) {
    }

    /**
     * Each link of the view, controller and report chain is null-checked, so a missing one just
     * leaves out a_result; with a null interstitial and a null id the map is empty.
     */
    public static Map<String, String> getAWSEventAttributesForMoPubEvents(final MoPubInterstitial interstitial,final String adUnitId) {
        Map<String, String> eventAttributes = new HashMap<String, String>() ;
        if(interstitial != null) {
            MoPubView interstitialView = interstitial.getMoPubInterstitialView();
            if(interstitialView != null) {
                AdViewController viewController = interstitialView.getAdViewController();
                if(viewController != null) {
                    AdReport adReport = viewController.getAdReport();
                    if(adReport != null) {
                        eventAttributes.put("a_result", adReport.getAdCreativeId());

                    }
                }
            }
        }
        if(adUnitId != null) {
            eventAttributes.put("adUnitId", adUnitId);
        }

        ContraUtils.log(LOGS_TAG,"d", String.format("Getting AWS attributes for event, %s", eventAttributes.toString()));
        return eventAttributes;
    }

    /**
     * Takes the first unit of each stored entry and overwrites as it goes, so the last entry with
     * a non-null first unit wins. Example: entries A [u1], B [], C [u3] give u3. Returns null when
     * nothing qualifies.
     */
    private static String getAdUnitForInitialization() {

        MoPubAdUnits[] adUnits = LanravoPreferences.instance().getMopubAdUnits();
        if(adUnits.length == 0) return null;
        String returnedUnit = null;

        for (MoPubAdUnits item:
                adUnits) {
            if(item.getAdUnits().size() > 0 && item.getAdUnits().get(0) != null) {
                returnedUnit = item.getAdUnits().get(0).getUnit();
            }
        }

        return returnedUnit;
    }

    /**
     * The first entry whose location equals adType is searched for the first unit whose type
     * equals the device string. Returns an empty string when nothing matches, and the units
     * callback still passes that empty key on to initializeProviderSDK.
     */
    public static String getUnitKey(String adType, MoPubAdUnits[] units, FragmentActivity activity) {

        final String unitType = getUnitType(activity);

        for (MoPubAdUnits unit : units) {

            if (unit.getLocation().equals(adType)) {
                for (int i = 0; i < unit.getAdUnits().size(); i++) {

                    if (unit.getAdUnits().get(i).getType().equals(unitType)) {
                        return unit.getAdUnits().get(i).getUnit();
                    }
                }
            }
        }

        return "";
    }

    public static String getUnitKey(MoPubAdUnits[] units, FragmentActivity activity) {

        return getUnitKey(adType, units, activity);
    }


    /**
     * Example: a large-screen device in portrait gives AndroidTablet_portrait, a normal phone in
     * landscape gives AndroidPhone_landscape; backend type strings must match exactly.
     */
    private static String getUnitType(FragmentActivity activity) {

        String unitType = isTablet(activity)? "Tablet_" : "Phone_";
        unitType = unitType + (isPortrait(activity)? "portrait" : "landscape");
        unitType = "Android" + unitType;

        return unitType;
    }

    /**
     * adType is captured per request here rather than read from the static field, so each response
     * is matched against the type it was fetched for.
     */
    private static Callback<MoPubAdUnits[]> getUnitsCallback(final FragmentActivity activity, final String adType, final InterstitialAdListener delegate) {

        return new LanravoCallback<MoPubAdUnits[]>(activity) {
            @Override
            public void failure(LanravoError lanravoError) {
                ContraUtils.log(this.getClass().getSimpleName(), "e", lanravoError, activity.getResources().getString(R.string.skz_mopub_units_request));
            }

            @Override
            public void success(MoPubAdUnits[] moPubAdUnits) {
                initializeProviderSDK(activity, getUnitKey(adType, moPubAdUnits, activity), delegate);
            }
        };
    }

    public static void initializeMoPubIfNeeded(final Context context, final LanravoReactNativeController controller){

        // Returns early when the SDK already reports being initialized or when preferences hold no
        // usable unit. Otherwise the work is posted to the main looper so that this method can be
        // called from any thread.
        if(MoPub.isSdkInitialized()) return;

        String adUnitForInitialization = getAdUnitForInitialization();
        if(adUnitForInitialization == null) return;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(()-> initializeMoPubSdk(adUnitForInitialization, context, controller));

    }

    /**
     * Tracks the begin-load event before the request. The outcome arrives only through the
     * listener set in initializeMoPubSdk, so the SDK must be initialized first for events to reach
     * the controller.
     */
    public static void loadRewardedVideoAd(final String unitKey){
        if(MOPUB_ENABLED) {

            HashMap<String, String> eventAttributes = new HashMap<>();
            eventAttributes.put("adUnitId", unitKey);

            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_REWARDED_VIDEO_BEGIN_LOAD", eventAttributes, null);
            MoPubRewardedVideos.loadRewardedVideo(unitKey);
        }

    }

    /**
     * Each call builds a new interstitial with keywords from preferences and replaces
     * mInterstitial.
     */
    private static void initializeProviderSDK(final FragmentActivity activity, final String unitKey, final InterstitialAdListener delegate) {

        try {
            // When called on the UI thread the runnable runs at once, so its exceptions reach the
            // catch below; from another thread it is queued and they do not.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mInterstitial = new MoPubInterstitial(activity, unitKey);
                    String keywords = LanravoPreferences.instance(activity).getMopubAdUnitsKeywords();
                    mInterstitial.setKeywords(keywords);
                    mInterstitial.setInterstitialAdListener(delegate);
                    mInterstitial.load();
                }
            });
        }
        catch (Exception e) {
            ContraUtils.log(LOGS_TAG, "e", e, activity.getResources().getString(R.string.skz_mopub_initialization));
        }
    }

    private static boolean isTablet(Context context) {

        // Large or xlarge screens count as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    private static boolean isPortrait(Context context) {

        // Any orientation other than portrait, including undefined, is treated as landscape by
        // getUnitType.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * After the first call the field is null, so a repeated call does nothing.
     */
    public static void onDestroy() {
        if (AdProviderMoPub.mInterstitial != null) {
            AdProviderMoPub.mInterstitial.destroy();
            AdProviderMoPub.mInterstitial = null;
        }
    }
}
