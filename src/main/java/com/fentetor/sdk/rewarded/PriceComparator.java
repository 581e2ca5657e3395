/*
 * Orders ad entries by ascending price with Double.compare.
 */
package com.fentetor.sdk.rewarded;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.logging.AdLogger;

import java.util.Comparator;

class PriceComparator implements Comparator<AdInfo> {
    @Override
    public int compare(AdInfo adInfo, AdInfo adInfo1) {
        try {
            return Double.compare(adInfo.getPrice(), adInfo1.getPrice());
        } catch (Throwable ex) {
            // A failure reading either price is logged and the pair counts as equal, so sorting
            // continues rather than throwing.
            AdLogger.getInstance().error(ex);
            return 0;
        }
    }

    final RewardedWaterfall2 manager;

    PriceComparator(RewardedWaterfall2 manager) {
        this.manager = manager;
    }
}
