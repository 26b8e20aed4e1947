/*
 * Provides device facts to injected callers: an identifier for the device, the Wi-Fi MAC address,
 * and the screen orientation as one of four string names that map onto ActivityInfo
 * screen-orientation constants. It is a singleton with its Context and preferences manager
 * injected into fields, so the rotation and MAC lookups need injection to have run first. The
 * orientation names tie the members together. The static table translates names to Android
 * constants, the predicates compare getOrientation against the names, and sendPreviousOrientation
 * turns the display rotation into a name kept on the instance. After the first successful
 * advertising-id lookup, the device identifier is cached on the instance.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoPreferences;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {

  private static final String ORIENTATION = "orientation";

  /**
   * These four names are the keys of ORIENTATIONS, so table lookups must match them exactly, even
   * though the orientation predicates compare them ignoring case.
   */
  private static final String LANRAVO_ORIENTATION_PORTRAIT = "portrait";
  private static final String LANRAVO_ORIENTATION_LANDSCAPE = "landscape";
  private static final String LANRAVO_ORIENTATION_REVERSE_PORTRAIT = "reversePortrait";
  private static final String LANRAVO_ORIENTATION_REVERSE_LANDSCAPE = "reverseLandscape";
  private static final String TEST_APP_PACKAGE_PREFIX = "com.lanravo.android.shellgame.";

  @Inject @Named("Current")
  @Nullable
  Provider<Activity> mActivity;

  @Inject
  @NonNull Context mContext;

  @Inject
  @NonNull
  PreferencesManager.LanravoManager mLanravoPreferences;

  /**
   * Holds the last name derived from the display rotation. It starts as portrait and changes only
   * when sendPreviousOrientation sees one of the four Surface rotation constants.
   */
  private String mPreviousOrientation = LANRAVO_ORIENTATION_PORTRAIT;

  @Inject
  DeviceUtils() {
  }

  /**
   * Stays null until a lookup returns a non-null id, so a failed lookup is retried on the next
   * getDeviceId call.
   */
  private String advertisingId;

  private static final HashMap<String, Integer> ORIENTATIONS;

  /**
   * Reads the default display's rotation, one of the Surface.ROTATION_* values, through the
   * injected Context, and returns -1 when no window manager is available.
   */
  private int getDisplayRotation() {
    final int rotation;
    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager != null){
      Display defaultDisplay = windowManager.getDefaultDisplay();
      rotation = defaultDisplay.getRotation();
    } else {
      rotation = -1;
    }
    return rotation;
  }

  /**
   * The argument must be one of the four name constants. Any other string gets null from the map,
   * and unboxing that null to int throws NullPointerException.
   */
  public static int lanravoToAndroidOrientation(String lanravoOrientation) {
    return ORIENTATIONS.get(lanravoOrientation);
  }

  static {
    ORIENTATIONS = new HashMap<String, Integer>();

    ORIENTATIONS.put(LANRAVO_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ORIENTATIONS.put(LANRAVO_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    ORIENTATIONS.put(LANRAVO_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    ORIENTATIONS.put(LANRAVO_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
  }

  /**
   * Returns the cached advertising id if there is one; otherwise it queries the advertising-id
   * client and caches the answer. Any exception falls back to the device UUID from
   * LanravoPreferences. That value is not cached, so the next call tries the advertising id again.
   * The client lookup blocks and throws when run on the main thread, so a main-thread call ends in
   * the UUID fallback.
   */
  public String getDeviceId(Context context) {
    if (advertisingId != null){
      return advertisingId;
    }

    try {
      final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      advertisingId = adInfo.getId();
      return advertisingId;
    } catch (Exception e) {
      return LanravoPreferences.instance().getDeviceUUID();
    }
  }

  public String getMACAddress() {
    // Goes through the application context for the Wi-Fi service, and returns null when either the
    // manager or its connection info is missing.
    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = (wifiManager != null)? wifiManager.getConnectionInfo() : null;
    return wifiInfo != null ? wifiInfo.getMacAddress() : null;
  }

  public String getOrientation() {
    return LANRAVO_ORIENTATION_PORTRAIT;
  }

  public boolean isLandscapeOrientation() {
    return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_LANDSCAPE);
  }

  public boolean isPortraitOrientation() {
    return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_PORTRAIT);
  }

  public boolean isReverseLandscapeOrientation() {
    return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_REVERSE_LANDSCAPE);
  }

  public boolean isReversePortraitOrientation() {
    return getOrientation().equalsIgnoreCase(LANRAVO_ORIENTATION_REVERSE_PORTRAIT);
  }

  /**
   * Each of the combined predicates is true when getOrientation matches either the plain or the
   * reverse name of that axis.
   */
  public boolean isSomeLandscapeOrientation(){
    return isLandscapeOrientation() || isReverseLandscapeOrientation();
  }

  public boolean isSomePortraitOrientation(){
    return isPortraitOrientation() || isReversePortraitOrientation();
  }

  /**
   * Maps rotation to a name: ROTATION_0 to portrait, 90 to landscape, 180 to reverse portrait, 270
   * to reverse landscape. A -1 from a missing window manager matches no case, so the stored name
   * keeps its previous value.
   */
  public void sendPreviousOrientation() {
    int rotation = getDisplayRotation();
    switch (rotation){
      case Surface.ROTATION_0:
        mPreviousOrientation = LANRAVO_ORIENTATION_PORTRAIT;
        break;
      case Surface.ROTATION_90:
        mPreviousOrientation = LANRAVO_ORIENTATION_LANDSCAPE;
        break;
      case Surface.ROTATION_180:
        mPreviousOrientation = LANRAVO_ORIENTATION_REVERSE_PORTRAIT;
        break;
      case Surface.ROTATION_270:
        mPreviousOrientation =LANRAVO_ORIENTATION_REVERSE_LANDSCAPE;
        break;
    }
  }

  /**
   * Checks if this orientation is landscape, reverse landscape or sensor landscape
   *
   * @param desiredOrientation Requested screen orientation
   * @return Check for the landscape orientation
   */
  public static boolean isLandscapeOrientation(int desiredOrientation) {
    // Takes an ActivityInfo constant, such as a result of lanravoToAndroidOrientation, rather than
    // a name; any other constant, including the portrait ones, gives false.
    return (desiredOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
            desiredOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ||
            desiredOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }
}
