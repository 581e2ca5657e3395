package com.fentetor.sdk.core;

/**
 * Hears about an ad's show: {@link #onShown} when it was shown, {@link #onShowFailed} when its show failed.
 */
public interface AdListener {
    void onShown(AdObserver ad);

    void onShowFailed(AdObserver ad);
}
