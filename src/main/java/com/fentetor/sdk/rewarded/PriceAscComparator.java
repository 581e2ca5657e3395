/*
 * Orders ads by their configured price, lowest first, e.g. 1.5 before 2.0; any exception while
 * comparing is logged and the pair counted as equal, so the sort does not throw.
 */
package com.fentetor.sdk.rewarded;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.logging.AdLogger;

import java.util.Comparator;

class PriceAscComparator implements Comparator<AdInfo> {
    final RewardedWaterfall owner;

    PriceAscComparator(RewardedWaterfall owner) {
        this.owner = owner;
    }

    @Override
    public  int compare(AdInfo o1, AdInfo o2) {
        try {
            return Double.compare(o1.getPrice(), o2.getPrice());
        }
        catch (Throwable e2) {
            AdLogger.getInstance().error(e2);
            return 0;
        }
    }
}
