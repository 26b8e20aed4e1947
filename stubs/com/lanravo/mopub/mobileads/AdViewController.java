// Stand-in for the ad SDK's ad view controller (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.mobileads;

import com.lanravo.mopub.common.AdReport;

/**
 * Holds the report of the ad shown in a MoPubView.
 */
public class AdViewController {

    private AdReport mAdReport;

    /**
     * @return the report of the served ad, or null when none was served
     */
    public AdReport getAdReport() {
        return mAdReport;
    }
}
