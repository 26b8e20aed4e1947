// Stand-in for the ad SDK's report about a shown ad (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.common;

/**
 * Details of a served ad.
 */
public class AdReport {

    private final String mAdCreativeId;

    public AdReport(String adCreativeId) {
        mAdCreativeId = adCreativeId;
    }

    /**
     * @return the id of the served creative
     */
    public String getAdCreativeId() {
        return mAdCreativeId;
    }
}
