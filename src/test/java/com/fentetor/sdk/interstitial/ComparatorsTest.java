/*
 * Checks the interstitial comparators: prices sort ascending, and both eCPM comparators put a zero
 * eCPM first and then sort the rest descending.
 */
package com.fentetor.sdk.interstitial;

import static com.fentetor.sdk.PlayingApp.sortedEcpms;
import static com.fentetor.sdk.PlayingApp.sortedPrices;
import static org.junit.Assert.assertEquals;

import com.fentetor.sdk.core.AdInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;

public class ComparatorsTest {
    @Test
    public void priceAscendingAndEcpmDescendingWithUnknownFirst() {
        assertEquals("[1.0, 2.0, 3.0]", sortedPrices(new PriceAscComparator(null), 3, 1, 2));
        for (Comparator<AdInfo> byEcpm : Arrays.asList(new EcpmDescComparator(null), new EcpmReverseComparator(null))) {
            // Input 2, 0, 5, 1 must come out as 0, then 5, 2, 1, so the two comparators have to
            // agree on this order.
            assertEquals("[0.0, 5.0, 2.0, 1.0]", sortedEcpms(byEcpm, 2, 0, 5, 1));
        }
    }
}
