// Stand-in for the ad SDK's entry point (repackaged under com.lanravo.mopub): initialization only.
package com.lanravo.mopub.common;

import android.content.Context;
import android.util.Log;

/**
 * Initializes the ad stand-in. No ad network is contacted.
 */
public class MoPub {

    private static final String TAG = "AdSdk";

    private static volatile boolean sInitialized = false;

    /**
     * Told when initialization has finished.
     */
    public interface InitializationListener {
        void onInitializationFinished();
    }

    /**
     * Marks the SDK initialized and tells the listener, if any.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, InitializationListener listener) {
        sInitialized = true;
        Log.i(TAG, "ad SDK stand-in initialized");
        // The listener is called before initializeSdk returns, while MoPub's own initialization
        // completes asynchronously and calls back later.
        if (listener != null) {
            listener.onInitializationFinished();
        }
    }

    /**
     * @return true once initializeSdk has run
     */
    public static boolean isSdkInitialized() {
        return sInitialized;
    }
}
