package com.fentetor.sdk.core;

/**
 * What a network's task answers on its ad; the app implements it too, to hear about its show.
 */
public interface AdCallback {
    void onLoadFailed(EMAdError error);

    void onAdLoaded(AdResult result);

    void onRewardShown(AdResult result, AdContext context);

    void onAdClicked(AdContext context);

    void onAdDismissed(AdContext context);

    void onAdCompleted(AdContext context);

    void onShowFailed(EMAdError error, AdContext context);
}
