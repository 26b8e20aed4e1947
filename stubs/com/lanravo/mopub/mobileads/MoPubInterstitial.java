// Stand-in for the ad SDK's interstitial ad (repackaged under com.lanravo.mopub): it never fills.
package com.lanravo.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An interstitial for one ad unit. load() always answers onInterstitialFailed with NO_FILL on the
 * main thread, so isReady() stays false and show() shows nothing.
 */
public class MoPubInterstitial {

    private static final String TAG = "AdInterstitial";

    /**
     * Told about the interstitial's load and display.
     */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity mActivity;
    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mKeywords;
    private InterstitialAdListener mListener;
    private boolean mDestroyed;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * Requests an ad; the answer is always "no fill", posted to the main thread.
     */
    public void load() {
        Log.d(TAG, "load: unit " + mAdUnitId + ", keywords " + mKeywords + ": no fill");
        // MoPub's interstitial fetches an ad and can report onInterstitialLoaded; this one only
        // posts the failure. Posting means the failure arrives after load() returns, and it is
        // dropped if destroy() runs first.
        mHandler.post(() -> {
            InterstitialAdListener listener = mListener;
            if (!mDestroyed && listener != null) {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
        });
    }

    /**
     * @return false: no ad is ever loaded
     */
    public boolean isReady() {
        return false;
    }

    /**
     * Shows the loaded ad; there is none, so this returns false.
     */
    public boolean show() {
        return false;
    }

    /**
     * @return the ad view, or null when no ad was loaded (always here)
     */
    public MoPubView getMoPubInterstitialView() {
        return null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Drops the listener and any pending answer.
     */
    public void destroy() {
        mDestroyed = true;
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
