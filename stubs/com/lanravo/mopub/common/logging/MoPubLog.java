// Stand-in for the ad SDK's logging settings (repackaged under com.lanravo.mopub).
package com.lanravo.mopub.common.logging;

/**
 * Log settings of the ad SDK.
 */
public class MoPubLog {

    /**
     * How much the ad SDK logs.
     */
    public enum LogLevel {
        /**
         * Only INFO exists here; MoPub's LogLevel also has DEBUG and NONE.
         */
        INFO
    }
}
