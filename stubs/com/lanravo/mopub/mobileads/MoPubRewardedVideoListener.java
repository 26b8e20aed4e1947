// Stand-in for the ad SDK's rewarded-video listener (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.mobileads;

import com.lanravo.mopub.common.MoPubReward;

import java.util.Set;

/**
 * Told about rewarded-video loads and playback.
 */
public interface MoPubRewardedVideoListener {
    void onRewardedVideoLoadSuccess(String adUnitId);

    void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedVideoStarted(String adUnitId);

    void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedVideoClicked(String adUnitId);

    void onRewardedVideoClosed(String adUnitId);

    void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward);
}
