/*
 * Gives an empty body for every MoPub interstitial callback, so a subclass overrides only the
 * events it handles; the protected loadedInterstitial field is the one piece of state shared with
 * subclasses.
 */
package com.lanravo.mopub.mobileads;

/**
 * Base listener for the first-time intro's video interstitial. Every callback does nothing here;
 * the intro overrides the ones it needs.
 */
public class FTUEInterstitialDelegate implements MoPubInterstitial.InterstitialAdListener {

    /**
     * The interstitial that finished loading; set by the subclass before it calls
     * {@link #onInterstitialLoaded}.
     */
    protected MoPubInterstitial loadedInterstitial;

    public FTUEInterstitialDelegate() {
    }

    /**
     * Does not record the interstitial; loadedInterstitial keeps whatever the subclass assigned.
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
    }
}
