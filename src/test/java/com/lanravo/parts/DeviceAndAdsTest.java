package com.lanravo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.PassThroughActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.model.SettingCell;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ImagePrefetcher;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.LocationUtils_Factory;
import com.lanravo.util.LocationUtils_MembersInjector;
import com.lanravo.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 25 to 27: ImagePrefetcher, LocationUtils' stored location, PermissionUtils' checks and
 * requests, and AdProviderMoPub (unit keys by location and device, interstitials that never fill,
 * rewarded videos that are never ready).
 */
public class DeviceAndAdsTest extends SdkTestCase {
    private FragmentActivity mSdk;

    @Before
    public void setUp() {
        mSdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
    }

    @Test
    public void prefetchTriesEveryImage() {
        List<String> events = new ArrayList<>();
        ImagePrefetcher.Callback callback = new ImagePrefetcher.Callback() {
            @Override
            public void onInitialize(int count) {
                events.add("init " + count);
            }

            @Override
            public void onImageDownloaded() {
                events.add("image");
            }

            @Override
            public void onCompletion() {
                events.add("done");
            }

            @Override
            public void onError(Exception e) {
                events.add("error");
            }
        };
        ImagePrefetcher prefetcher = new ImagePrefetcher();
        // The server stand-in has no images: each load fails, and still counts as tried.
        prefetcher.prefetchImages("[\"a.png\",\"b.png\"]", mSdk, callback);
        waitFor(() -> events.contains("done"));
        assertEquals(List.of("init 2", "image", "image", "done"), events);

        events.clear();
        prefetcher.prefetchImages(null, mSdk, callback);
        prefetcher.prefetchImages("[1]", mSdk, callback);
        assertEquals(List.of("error", "init 1", "error"), events);
    }

    @Test
    public void locationNeedsPermissionThenUsesStoredValue() {
        LocationUtils location = LocationUtils_Factory.newInstance(mSdk,
                LanravoApplicationDelegate.getLanravoPreferencesManager());
        LocationUtils_MembersInjector.injectMPermissions(location, LanravoApplicationDelegate.getPermissionUtils());
        // A future timestamp is never trusted from the cache, so the stored value is read each time.
        String stored = "1.5,2.5,2999-01-01T00:00:00Z";
        LanravoPreferences.instance(mSdk).setLastLocation(stored);

        assertNull(location.getLastLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(stored, location.getLastLocation());
    }

    @Test
    public void permissionRequestReportsResult() {
        PermissionUtils permissions = LanravoApplicationDelegate.getPermissionUtils();
        String camera = Manifest.permission.CAMERA;
        List<Boolean> results = new ArrayList<>();
        assertFalse(permissions.hasPermission(camera));

        permissions.requestPermission(camera, (permission, granted) -> results.add(granted));
        assertEquals(camera, shadowOf(mSdk).getLastRequestedPermission().requestedPermissions[0]);
        mSdk.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_DENIED});
        permissions.requestPermission(camera, (permission, granted) -> results.add(granted));
        mSdk.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        assertTrue(permissions.hasPermission(camera));
        permissions.requestPermission(camera, (permission, granted) -> results.add(granted));
        assertEquals(List.of(false, true, true), results);
    }

    @Test
    public void settingsPromptTellsObserverOnReturnOnce() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // The permission the location code asks for is one the manifest declares.
        assertTrue(Arrays.asList(home.getPackageManager().getPackageInfo(home.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(location));
        LanravoApplicationDelegate.getLanravoPreferencesManager().setHasDeniedPermission(location);
        List<Boolean> results = new ArrayList<>();
        LanravoApplicationDelegate.getPermissionUtils().requestPermission(location, null, null, "Allow it in settings",
                (permission, granted) -> results.add(granted));
        shadowOf(Looper.getMainLooper()).idle();
        GeneralAlertDialog prompt = (GeneralAlertDialog) home.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        prompt.getDialog().findViewById(R.id.skz_error_button_ok).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PermissionUtils.SETTINGS_REQUEST_CODE, settings.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true), results);
    }

    @Test
    public void interstitialNeverFills() {
        MoPubErrorCode[] failure = new MoPubErrorCode[1];
        AdProviderMoPub.displayAd(mSdk, AdProviderMoPub.INTERSTITIAL, new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                throw new AssertionError("filled");
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                failure[0] = errorCode;
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            }
        });
        waitFor(() -> failure[0] != null);
        assertEquals(MoPubErrorCode.NO_FILL, failure[0]);
        // The unit the server lists for a phone in portrait was the one requested.
        assertTrue(ShadowLog.getLogsForTag("AdInterstitial").get(0).msg.contains("unit-interstitial-phone-portrait"));
    }

    @Test
    public void unitKeyByLocationAndDevice() {
        MoPubAdUnits[] units = Lanravo.GSON.fromJson(server.data().get("ad_units"), MoPubAdUnits[].class);
        assertEquals("unit-enticement-phone-portrait", AdProviderMoPub.getUnitKey(AdProviderMoPub.ENTICEMENT, units, mSdk));
        assertEquals("", AdProviderMoPub.getUnitKey(AdProviderMoPub.MATCH_STREAM_BANNER, units, mSdk));

        RuntimeEnvironment.setQualifiers("xlarge-land");
        FragmentActivity tablet = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
        assertEquals("unit-interstitial-tablet-landscape", AdProviderMoPub.getUnitKey(AdProviderMoPub.INTERSTITIAL, units, tablet));
        assertEquals("", AdProviderMoPub.getUnitKey(AdProviderMoPub.ENTICEMENT, units, tablet));
    }

    @Test
    public void rewardedVideoIsNeverReady() {
        LanravoPreferences preferences = LanravoPreferences.instance(mSdk);
        List<SettingCell> cells = new ArrayList<>();
        preferences.getSettings().forEach((key, value) -> cells.add(cell(key, value)));
        cells.add(cell("ad.units", Lanravo.GSON.toJson(server.data().get("ad_units"))));
        preferences.updateSettings(cells.toArray(new SettingCell[0]));
        AdProviderMoPub.initializeMoPubIfNeeded(mSdk, LanravoApplicationDelegate.getReactController());
        cells.remove(cells.size() - 1);
        preferences.updateSettings(cells.toArray(new SettingCell[0]));

        AdProviderMoPub.loadRewardedVideoAd("unit-rewarded");
        assertEquals(1, logged(TRACKER, "Event LANRAVO_REWARDED_VIDEO_BEGIN_LOAD "));
        waitFor(() -> logged(TRACKER, "Event LANRAVO_REWARDED_VIDEO_LOAD_FAILED ") == 1);

        // Not ready: showing does nothing, so no playback error either.
        AdProviderMoPub.displayRewardedVideoAd("unit-rewarded");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, logged(TRACKER, "Event LANRAVO_REWARDED_VIDEO_PLAY_FAILED "));
    }

    private static SettingCell cell(String key, String value) {
        return Lanravo.GSON.fromJson(Lanravo.GSON.toJson(Map.of("key", key, "value", value)), SettingCell.class);
    }
}
