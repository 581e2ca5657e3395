/*
 * Checks the rewarded comparators in pairs: both price comparators sort ascending, and both bid
 * comparators put a zero value first and then sort the rest descending.
 */
package com.fentetor.sdk.rewarded;

import static com.fentetor.sdk.PlayingApp.sortedEcpms;
import static com.fentetor.sdk.PlayingApp.sortedPrices;
import static org.junit.Assert.assertEquals;

import com.fentetor.sdk.core.AdInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;

public class ComparatorsTest {
    @Test
    public void priceAscendingAndBidDescendingWithUnknownFirst() {
        for (Comparator<AdInfo> byPrice : Arrays.asList(new PriceAscComparator(null), new PriceComparator(null))) {
            // Input 3, 1, 2 must come out as 1, 2, 3 from each price comparator.
            assertEquals("[1.0, 2.0, 3.0]", sortedPrices(byPrice, 3, 1, 2));
        }
        for (Comparator<AdInfo> byBid : Arrays.asList(new BidOrderComparator(null), new BidSortComparator(null))) {
            // Input 2, 0, 5, 1 must give 0 first, then 5, 2, 1.
            assertEquals("[0.0, 5.0, 2.0, 1.0]", sortedEcpms(byBid, 2, 0, 5, 1));
        }
    }
}
