/*
 * Checks that PriceTracker's floor price ignores a zero update, keeping 2.5, and then follows the
 * next positive update down to 1.5.
 */
package com.fentetor.sdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PriceTrackerTest {
    @Test
    public void keepsTheLastPriceAboveZero() {
        PriceTracker tracker = new PriceTracker();
        tracker.update(2.5);
        tracker.update(0);
        assertEquals(2.5, tracker.getFloorPrice(), 0);
        tracker.update(1.5);
        assertEquals(1.5, tracker.getFloorPrice(), 0);
    }
}
