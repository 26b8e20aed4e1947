// Stand-in for the ad SDK's full-screen video player activity (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.mobileads;

import android.app.Activity;

/**
 * The activity that plays a video ad. The stand-in never fills an ad, so it never starts.
 */
public class BaseVideoPlayerActivity extends Activity {
}
