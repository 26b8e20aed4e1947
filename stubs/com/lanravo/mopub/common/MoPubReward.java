// Stand-in for the ad SDK's rewarded-video reward (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.common;

/**
 * The reward of a completed rewarded video. The stand-in never grants one.
 */
public class MoPubReward {
}
