// Stand-in for the ad SDK's error codes (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.mobileads;

/**
 * Why an ad did not load or play.
 */
public enum MoPubErrorCode {
    /** No ad was available for the unit. */
    NO_FILL,
    /** A rewarded video was shown without one being loaded. */
    VIDEO_NOT_AVAILABLE
}
