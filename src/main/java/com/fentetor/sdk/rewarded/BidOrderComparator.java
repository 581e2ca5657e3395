/*
 * Orders ads by ecpm, highest first when both values are positive, e.g. 5.0 before 2.0; if either
 * is zero or negative the lower value comes first, so 0 precedes 3.0. Any exception is logged and
 * the pair counts as equal.
 */
package com.fentetor.sdk.rewarded;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.logging.AdLogger;

import java.util.Comparator;

class BidOrderComparator implements Comparator<AdInfo> {
    final RewardedWaterfall2 owner;

    @Override
    public int compare(AdInfo o1, AdInfo o2) {
        try {
            if(o1.getEcpm()>0&&o2.getEcpm()>0){
                return -Double.compare(o1.getEcpm(),o2.getEcpm());
            }
            return Double.compare(o1.getEcpm(),o2.getEcpm());
        }
        catch (Throwable e) {
            AdLogger.getInstance().error(e);
            return 0;
        }
    }

    BidOrderComparator(RewardedWaterfall2 owner) {
        this.owner = owner;
    }
}
