// Stand-in for the ad SDK's ad view (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.mobileads;

/**
 * The view an ad is shown in. The stand-in shows none, so it has no controller.
 */
public class MoPubView {

    /**
     * Never set, so it is always null; this MoPubView is a plain object, unlike MoPub's, which
     * extends FrameLayout.
     */
    private AdViewController mAdViewController;

    /**
     * @return the controller of the shown ad, or null
     */
    public AdViewController getAdViewController() {
        return mAdViewController;
    }
}
