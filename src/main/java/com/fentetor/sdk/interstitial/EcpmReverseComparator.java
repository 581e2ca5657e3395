/*
 * Sorts AdInfo by eCPM. Two positive values go from high to low, so 5.0 comes before 3.0. Any
 * other pair goes from low to high, so -1.0 comes before 0.0. Errors are logged and the pair
 * compares as equal.
 */
package com.fentetor.sdk.interstitial;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.logging.AdLogger;

import java.util.Comparator;

class EcpmReverseComparator implements Comparator<AdInfo> {
    final InterstitialAdController controller;

    @Override
    public int compare(AdInfo adInfo1, AdInfo adInfo2) {
        try {
            if (adInfo1.getEcpm() > 0.0 && adInfo2.getEcpm() > 0.0) {
                return -Double.compare(adInfo1.getEcpm(), adInfo2.getEcpm());
            }
            return Double.compare(adInfo1.getEcpm(), adInfo2.getEcpm());
        } catch (Throwable t) {
            AdLogger.getInstance().error(t);
            return 0;
        }
    }

    EcpmReverseComparator(InterstitialAdController controller) {
        this.controller = controller;
    }
}
