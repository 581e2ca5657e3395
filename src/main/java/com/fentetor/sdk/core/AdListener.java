package com.fentetor.sdk.core;

/**
 * Hears about an ad's show: {@link #onAdLoaded} when it was shown, {@link #onAdFailed} when its show failed.
 */
public interface AdListener {
    void onAdLoaded(AdObserver ad);

    void onAdFailed(AdObserver ad);
}
