/*
 * Orders AdInfo by configured price from low to high. initialize applies it to sortedAds, so the
 * index searches can walk prices upward. Errors are logged and the pair counts as equal.
 */
package com.fentetor.sdk.interstitial;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.logging.AdLogger;

import java.util.Comparator;

class PriceAscComparator implements Comparator<AdInfo> {
    final InterstitialAdController controller;

    @Override
    public int compare(AdInfo adInfo1, AdInfo adInfo2) {
        try {
            return Double.compare(adInfo1.getPrice(), adInfo2.getPrice());
        } catch (Throwable t) {
            AdLogger.getInstance().error(t);
            return 0;
        }
    }

    PriceAscComparator(InterstitialAdController controller) {
        this.controller = controller;
    }
}
