// Stand-in for the ad SDK's rewarded videos (repackaged under com.lanravo.mopub): never ready.
package com.lanravo.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Rewarded videos. A load always fails with NO_FILL on the main thread, so no video is ever ready.
 */
public class MoPubRewardedVideos {

    private static final String TAG = "AdRewardedVideos";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static volatile MoPubRewardedVideoListener sListener;

    private MoPubRewardedVideos() {
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sListener = listener;
    }

    /**
     * Requests a video; the answer is always onRewardedVideoLoadFailure with NO_FILL.
     */
    public static void loadRewardedVideo(String adUnitId) {
        Log.d(TAG, "loadRewardedVideo: unit " + adUnitId + ": no fill");
        // MoPub fetches a video and can report onRewardedVideoLoadSuccess; here only the failure
        // is posted, and it goes to whichever listener is set when the post runs.
        sHandler.post(() -> {
            MoPubRewardedVideoListener listener = sListener;
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
            }
        });
    }

    /**
     * @return false: no video is ever loaded
     */
    public static boolean hasRewardedVideo(String adUnitId) {
        return false;
    }

    /**
     * Nothing is loaded, so this reports a playback error.
     */
    public static void showRewardedVideo(String adUnitId) {
        sHandler.post(() -> {
            MoPubRewardedVideoListener listener = sListener;
            if (listener != null) {
                listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            }
        });
    }
}
