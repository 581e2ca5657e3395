/*
 * Keeps RewardedAd's loading and showing as they are and only reports type 1, interstitial, from
 * getFormat. The constructor passes its arguments straight through and throws whatever
 * RewardedAd's throws.
 */
package com.fentetor.sdk.interstitial;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdListener;
import com.fentetor.sdk.core.EMAdFormat;
import com.fentetor.sdk.rewarded.RewardedAd;

/**
 * {@link RewardedAd} for the interstitial format.
 */
class InterstitialAdEntry extends RewardedAd {
    InterstitialAdEntry(AdInfo adInfo, AdListener eventListener, long timeout) throws Throwable {
        super(adInfo, eventListener, timeout);
    }

    @Override
    public int getFormat() {
        return EMAdFormat.INTERSTITIAL.getType();
    }
}
