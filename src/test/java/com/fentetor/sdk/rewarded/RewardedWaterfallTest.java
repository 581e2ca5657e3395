package com.fentetor.sdk.rewarded;

import static com.fentetor.sdk.PlayingApp.idle;
import static com.fentetor.sdk.PlayingApp.list;
import static com.fentetor.sdk.PlayingApp.network;
import static com.fentetor.sdk.PlayingApp.unit;
import static org.junit.Assert.assertEquals;

import com.fentetor.sdk.core.AdConfig;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RewardedWaterfallTest {
    /**
     * With no ads below the price, each load tries the upper picks first. The first load, from 2.0, picks
     * among w3, w4 and w5: mode 1 takes w3, mode 2 tries w4 and then w3. The next load picks above the ad
     * that filled, with w5 and w4 (the newest) failed of late: mode 1 skips only the newest, mode 2 first
     * takes an ad with no recent failure (w6) and puts the other pick (w5) before it.
     */
    @Test
    public void upperPicksByModeSkipRecentFailures() {
        assertEquals(Arrays.asList("w3", "w5"), triedWithRecentFailures(1));
        assertEquals(Arrays.asList("w4", "w5"), triedWithRecentFailures(2));
    }

    private static ArrayList<String> triedWithRecentFailures(int upperMode) {
        network("w1:1", "w2:2", "w3:3", "w4:4", "w5:5", "w6:6", "pool:1");
        final ArrayList<String> tried = new ArrayList<>();
        RewardedWaterfall loader = new RewardedWaterfall() {
            @Override
            public AdObserver getOrCreateEntry(AdInfo info) {
                tried.add(info.getUnitId());
                return super.getOrCreateEntry(info);
            }
        };
        ArrayList<AdInfo> waterfall = list(unit("w1", 0, 1), unit("w2", 0, 2), unit("w3", 0, 3),
                unit("w4", 0, 4), unit("w5", 0, 5), unit("w6", 0, 6));
        loader.initialize(new AdConfig(10, 5, -1, 2, 2, upperMode, false), waterfall,
                list(unit("pool", 1, 0)), null, 2.0);
        loader.onAdRemoved(waterfall.get(4));
        loader.onAdRemoved(waterfall.get(3));
        idle();
        return tried;
    }
}
