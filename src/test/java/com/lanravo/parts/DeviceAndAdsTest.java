/*
 * Tests image prefetch, the stored location, permission checks and prompts, and MoPub ad units,
 * each starting from a fresh PassThroughActivity in mSdk. Tests that need a server setting go
 * through launchWith, which adds the setting to the served settings. It then runs the SDK launch
 * through LoadingActivity until that starts its next screen, and swaps mSdk for a screen built
 * afterwards. Callbacks gather module answers into lists that are compared in order, and
 * asynchronous answers are awaited through waitFor or by idling the main looper.
 */
package com.lanravo.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.activity.PassThroughActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.MoPubAdUnits;
import com.lanravo.mopub.common.MoPub;
import com.lanravo.mopub.mobileads.AdProviderMoPub;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.PermissionUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * ImagePrefetcher, LocationUtils' stored location, PermissionUtils' checks and
 * requests, and AdProviderMoPub (unit keys by location and device, interstitials that never fill,
 * rewarded videos that are never ready).
 */
public class DeviceAndAdsTest extends SdkTestCase {
    /** A 1 x 1 PNG image. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Replaced by launchWith, so module(mSdk) must be called after it to see the loaded settings.
     */
    private FragmentActivity mSdk;

    @Before
    public void setUp() {
        mSdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
    }

    @Test
    public void prefetchedImagesLandInImageCache() throws Exception {
        // The file lands under files/images/assets/source_images, and the images folder's file URI
        // becomes source.image.url, so prefetching a.png can find it there.
        File images = new File(mSdk.getFilesDir(), "images");
        File image = new File(images, "assets/source_images/a.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), Base64.getDecoder().decode(PNG));
        launchWith("source.image.url", images.toURI().toString());
        // The first callback records its argument count; answers.get(0) being 0 later shows that
        // completion is reported with no arguments.
        List<Object> answers = new ArrayList<>();
        // An image that fails to load counts as tried too.
        module(mSdk).prefetchImages("[\"a.png\",\"missing.png\"]", args -> answers.add(args.length));
        waitFor(() -> !answers.isEmpty());
        // Glide stores disk-cache entries in files ending in .0, so one such file means a.png was
        // cached and missing.png added nothing.
        assertEquals(1, Glide.getPhotoCacheDir(mSdk).list((dir, name) -> name.endsWith(".0")).length);

        // Bad input is answered with the exception as the callback's first argument. null gives
        // IllegalArgumentException, and [1], a number where a name is expected, gives
        // ClassCastException.
        module(mSdk).prefetchImages(null, args -> answers.add(args[0]));
        module(mSdk).prefetchImages("[1]", args -> answers.add(args[0]));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answers.get(0));
        assertTrue(answers.get(1).toString().startsWith("java.lang.IllegalArgumentException"));
        assertTrue(answers.get(2).toString().startsWith("java.lang.ClassCastException"));
    }

    @Test
    public void locationNeedsPermissionThenUsesStoredValue() {
        // A future timestamp is never trusted from the cache, so the stored value is read each time.
        String stored = "1.5,2.5,2999-01-01T00:00:00Z";
        LanravoPreferences.instance(mSdk).setLastLocation(stored);
        List<Object> answers = new ArrayList<>();

        // Without the location permission the answer is null; once the permission is granted, the
        // stored string is returned as is.
        module(mSdk).getLastLocation(args -> answers.add(args[0]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module(mSdk).getLastLocation(args -> answers.add(args[0]));
        // Asked from home, the answer to the permission prompt reaches the location request.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        module(home).getForceUpdatedLocation(args -> answers.add(args[0]));
        // The denied prompt answer is what delivers null to the pending getForceUpdatedLocation
        // callback.
        home.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(null, stored, null), answers);
    }

    @Test
    public void permissionRequestReportsResult() {
        PermissionUtils permissions = LanravoApplicationDelegate.getPermissionUtils();
        String camera = Manifest.permission.CAMERA;
        List<Boolean> results = new ArrayList<>();
        assertFalse(permissions.hasPermission(camera));

        // Each request waits for onRequestPermissionsResult: the denial records false, and the
        // grant records true.
        permissions.requestPermission(camera, (permission, granted) -> results.add(granted));
        assertEquals(camera, shadowOf(mSdk).getLastRequestedPermission().requestedPermissions[0]);
        mSdk.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_DENIED});
        permissions.requestPermission(camera, (permission, granted) -> results.add(granted));
        mSdk.onRequestPermissionsResult(0, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        assertTrue(permissions.hasPermission(camera));
        // Once the permission is held, it is reported true at once, with no prompt answer needed.
        permissions.requestPermission(camera, (permission, granted) -> results.add(granted));
        assertEquals(List.of(false, true, true), results);
    }

    @Test
    public void promptsWithoutHomeOrCurrentScreen() {
        PermissionUtils permissions = LanravoApplicationDelegate.getPermissionUtils();
        String camera = Manifest.permission.CAMERA;
        List<Boolean> results = new ArrayList<>();
        PermissionUtils.PermissionObserver record = (permission, granted) -> results.add(granted);
        // Home is created and destroyed so that no home screen remains for the prompts below.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        // Between two screens nothing can be asked: the answer is no.
        LanravoApplicationDelegate.registerDaggerActivity(null);
        permissions.requestPermission(camera, "Camera", "For photos", "Allow it in settings", record);
        // From the deep-link dispatcher the rationale goes to home, which is gone: the answer is no.
        shadowOf(mSdk.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        LanravoApplicationDelegate.registerDaggerActivity(Robolectric.buildActivity(DeepLinkDispatcherActivity.class).create().get());
        permissions.requestPermission(camera, "Camera", "For photos", "Allow it in settings", record);
        assertEquals(List.of(false, false), results);

        // A denial on record: the settings prompt shows on the current screen without home.
        shadowOf(mSdk.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        // A recorded denial without the rationale flag makes the request show the settings prompt
        // instead of the system one.
        LanravoApplicationDelegate.getLanravoPreferencesManager().setHasDeniedPermission(camera);
        LanravoApplicationDelegate.registerDaggerActivity(mSdk);
        permissions.requestPermission(camera, null, null, "Allow it in settings", record);
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt is a GeneralAlertDialog on mSdk's fragment manager, shown once the main
        // looper runs.
        assertTrue(mSdk.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG) != null);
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
        // Pressing OK on the prompt opens settings for a result tagged SETTINGS_REQUEST_CODE.
        prompt.getDialog().findViewById(R.id.skz_error_button_ok).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PermissionUtils.SETTINGS_REQUEST_CODE, settings.requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // The permission is granted while away. The first return reports true even with
        // RESULT_CANCELED, and the second adds nothing, so the observer is told only once.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true), results);
    }

    @Test
    public void interstitialNeverFills() {
        List<Object> answers = new ArrayList<>();
        // The first callback argument is the error code's text, and NO_FILL is the only answer.
        module(mSdk).displayAdForLocation("t1", AdProviderMoPub.INTERSTITIAL, args -> answers.add(args[0]));
        waitFor(() -> !answers.isEmpty());
        assertEquals(List.of(MoPubErrorCode.NO_FILL.toString()), answers);
        // The unit the server lists for a phone in portrait was the one requested.
        assertTrue(ShadowLog.getLogsForTag("AdInterstitial").get(0).msg.contains("unit-interstitial-phone-portrait"));
    }

    @Test
    public void unitKeyByLocationAndDevice() {
        // The served ad_units JSON, parsed into MoPubAdUnits, is the input that getUnitKey picks
        // from by ad location and device.
        MoPubAdUnits[] units = Lanravo.GSON.fromJson(server.data().get("ad_units"), MoPubAdUnits[].class);
        // On the default phone in portrait the enticement unit is found; a location with no unit
        // listed for this device gives an empty key.
        assertEquals("unit-enticement-phone-portrait", AdProviderMoPub.getUnitKey(AdProviderMoPub.ENTICEMENT, units, mSdk));
        assertEquals("", AdProviderMoPub.getUnitKey(AdProviderMoPub.MATCH_STREAM_BANNER, units, mSdk));

        // New qualifiers apply to activities built afterwards and stay for the rest of this test,
        // so a fresh screen is built to act as a landscape tablet.
        RuntimeEnvironment.setQualifiers("xlarge-land");
        FragmentActivity tablet = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
        assertEquals("unit-interstitial-tablet-landscape", AdProviderMoPub.getUnitKey(AdProviderMoPub.INTERSTITIAL, units, tablet));
        assertEquals("", AdProviderMoPub.getUnitKey(AdProviderMoPub.ENTICEMENT, units, tablet));
    }

    @Test
    public void rewardedVideoIsNeverReady() {
        // The ad SDK starts once the settings that carry the ad units have loaded.
        launchWith("ad.units", server.data().get("ad_units").toString());
        // MoPub only initializes once the ad.units setting has loaded, so this wait also confirms
        // that launchWith's settings took effect.
        waitFor(MoPub::isSdkInitialized);

        module(mSdk).loadRewardedVideoAd("unit-rewarded");
        // Exactly one begin-load event is tracked for the load request.
        assertEquals(1, logged(TRACKER, "Event LANRAVO_REWARDED_VIDEO_BEGIN_LOAD "));
        // The JS engine can't start here: the event for the React side is kept for it.
        waitFor(() -> logged("LanravoReactNativeController", "kept RewardedVideoLoadFailed") == 1);

        // Not ready: showing does nothing, so no playback error either.
        module(mSdk).displayRewardedVideoAd("unit-rewarded");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, logged(TRACKER, "Event LANRAVO_REWARDED_VIDEO_PLAY_FAILED "));
    }

    /** Launches the SDK with one more server setting until the settings have loaded, then opens an SDK screen. */
    private void launchWith(String key, String value) {
        // The edit holds the server's monitor, so code reading the data under the same lock sees
        // the setting whole.
        synchronized (server) {
            server.data().getAsJsonObject("settings").addProperty(key, value);
        }
        // The game id is set before launch, as in the example game.
        Lanravo.setCrossplatformGameId(mSdk, "g1");
        Lanravo.launch(mSdk);
        // Building LoadingActivity from the launch's intent starts the load; LoadingActivity
        // starting a next screen is taken to mean the settings have arrived.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, nextStarted(mSdk)).setup().get();
        waitFor(() -> nextStarted(loading) != null);
        // A screen built after loading, so later module calls see the new setting.
        mSdk = Robolectric.buildActivity(PassThroughActivity.class).setup().get();
    }
}
