/*
 * Robolectric tests that drive the three loaders and a bare RewardedAd against the network
 * PlayingApp registers. They check loading, showing, refusals and reloading through the events a
 * PlayingApp collects. Work posted to the main looper, such as AdScheduler jobs and AdCallbacks
 * dispatches, runs only when idle() is called, so each test idles before checking a result. The
 * showsAndLoadsAgain tests subclass a loader only to count successful load answers before passing
 * them on to the real onLoadResult.
 */
package com.fentetor.sdk;

import static com.fentetor.sdk.PlayingApp.idle;
import static com.fentetor.sdk.PlayingApp.list;
import static com.fentetor.sdk.PlayingApp.network;
import static com.fentetor.sdk.PlayingApp.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentetor.sdk.core.AdConfig;
import com.fentetor.sdk.core.AdLoader;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.core.EMAdFormat;
import com.fentetor.sdk.interstitial.InterstitialAdController;
import com.fentetor.sdk.load.AdLoadListener;
import com.fentetor.sdk.rewarded.RewardedAd;
import com.fentetor.sdk.rewarded.RewardedWaterfall;
import com.fentetor.sdk.rewarded.RewardedWaterfall2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * In AdConfig order: a 10 s load timeout, 5 s between shows, 2 lower, 2 sequential, 2 batch,
     * upper mode 1 and rotation on.
     */
    private static final AdConfig CONFIG = new AdConfig(10, 5, 2, 2, 2, 1, true);
    /**
     * The same settings with only 1 s between shows, so the 1100 ms sleep below is enough to allow
     * another show.
     */
    private static final AdConfig ONE_SECOND_APART = new AdConfig(10, 1, 2, 2, 2, 1, true);
    /**
     * JUnit creates a new test instance for each test method, so events start empty every time.
     */
    private final PlayingApp app = new PlayingApp();
    /**
     * Counts successful load answers seen by the overriding loaders; showsAndLoadsAgain compares
     * it before and after a show.
     */
    private int loads;

    @Before
    public void fills() {
        // Runs before each test. Only the units named here get a price; waterfall-3, which has
        // none, is expected to fail to load.
        network("waterfall-1:1.0", "waterfall-2:2.0", "pool-1:2.5", "rotation-1:0.5");
    }

    @Test
    public void interstitialShowsAndLoadsAgain() {
        showsAndLoadsAgain(new InterstitialAdController() {
            @Override
            public synchronized void onLoadResult(boolean success, AdObserver ad, int code, int status, int category) {
                count(success);
                super.onLoadResult(success, ad, code, status, category);
            }
        }, EMAdFormat.INTERSTITIAL);
    }

    @Test
    public void rewardedWaterfallShowsAndLoadsAgain() {
        showsAndLoadsAgain(new RewardedWaterfall() {
            @Override
            public synchronized void onLoadResult(boolean success, AdObserver ad, int code, int status, int category) {
                count(success);
                super.onLoadResult(success, ad, code, status, category);
            }
        }, EMAdFormat.REWARDED);
    }

    @Test
    public void rewardedWaterfall2ShowsAndLoadsAgain() {
        showsAndLoadsAgain(new RewardedWaterfall2() {
            @Override
            public synchronized void onLoadResult(boolean success, AdObserver ad, int code, int status, int category) {
                count(success);
                super.onLoadResult(success, ad, code, status, category);
            }
        }, EMAdFormat.REWARDED);
    }

    @Test
    public void rewardedAdLoadsShowsAndRefusesAfterDestroy() throws Throwable {
        final ArrayList<String> heard = new ArrayList<>();
        AdLoadListener listener = new AdLoadListener() {
            @Override
            public void onLoaded(AdObserver ad) {
                heard.add("loaded " + ad.getAdInfo().getUnitId() + " " + ad.getLoadedAd().price);
            }

            @Override
            public void onFailed(AdObserver ad) {
                heard.add("failed " + ad.getAdInfo().getUnitId());
            }
        };
        // Loaded directly, with no loader or scheduler involved; the listener argument is null and
        // the timeout is 10000 ms.
        RewardedAd filled = new RewardedAd(unit("waterfall-1", 0, 1.0), null, 10000L);
        RewardedAd empty = new RewardedAd(unit("waterfall-3", 0, 3.0), null, 10000L);
        filled.load(listener);
        empty.load(listener);
        // Both loads finish here, in the order they were started, as the assertion on heard
        // expects.
        idle();
        assertEquals(Arrays.asList("loaded waterfall-1 1.0", "failed waterfall-3"), heard);
        assertTrue(filled.isReady());

        filled.show(app.request(EMAdFormat.REWARDED));
        idle();
        // A shown ad is no longer ready, and the show after destroy is expected to fail with
        // 50012.
        assertFalse(filled.isReady());
        filled.destroy();
        filled.show(app.request(EMAdFormat.REWARDED));
        idle();
        assertEquals(Arrays.asList("shown", "dismissed", "failed 50012"), app.events);
    }

    @Test
    public void requestsAreRefusedWithNothingReadyAndTooSoonAfterAShow() throws InterruptedException {
        InterstitialAdController loader = new InterstitialAdController();
        // Asked before initialize, so the first expected event is failed 50014.
        loader.requestAd(app.request(EMAdFormat.INTERSTITIAL));
        initialize(loader, ONE_SECOND_APART);
        loader.requestAd(app.request(EMAdFormat.INTERSTITIAL));
        idle();
        // Comes straight after a show, inside the 1 s interval, and is expected to fail with
        // 50015.
        loader.requestAd(app.request(EMAdFormat.INTERSTITIAL));
        idle();
        // Waits past the 1 s interval, so the fourth request is expected to show.
        Thread.sleep(1100);
        loader.requestAd(app.request(EMAdFormat.INTERSTITIAL));
        idle();
        assertEquals(Arrays.asList("failed 50014", "shown", "dismissed", "failed 50015", "shown", "dismissed"), app.events);
    }

    @Test
    public void loadersWithNoWaterfallLoadAndShowTheirRotationList() {
        for (AdLoader loader : Arrays.asList(new InterstitialAdController(), new RewardedWaterfall(), new RewardedWaterfall2())) {
            PlayingApp player = new PlayingApp();
            // No waterfall and one pool unit. rotation-2, which has no price, comes before
            // rotation-1, and the floor is 0.
            loader.initialize(CONFIG, null, list(unit("pool-1", 1, 0)),
                    list(unit("rotation-2", 2, 0), unit("rotation-1", 2, 0)), 0);
            // Nothing is ready until the main looper runs the posted load work.
            assertFalse(loader.isAdReady());
            idle();
            assertTrue(loader.isAdReady());

            // Asks for REWARDED even from the interstitial loader, and a show is expected anyway.
            loader.requestAd(player.request(EMAdFormat.REWARDED));
            idle();
            assertEquals(Arrays.asList("shown", "dismissed"), player.events);
            // After the show the loader is expected to have loaded again.
            assertTrue(loader.isAdReady());
        }
    }

    private void count(boolean success) {
        if (success) {
            loads++;
        }
    }

    private void showsAndLoadsAgain(AdLoader loader, EMAdFormat format) {
        initialize(loader, CONFIG);
        assertTrue(loader.isAdReady());
        assertTrue(loader.getTopPrice() > 0);
        // Taken after initialize, so the later check proves a load was answered after the request
        // and not during setup.
        int loadsBefore = loads;

        loader.requestAd(app.request(format));
        idle();
        assertEquals(Arrays.asList("shown", "dismissed"), app.events);
        assertTrue(loads > loadsBefore);
        assertTrue(loader.isAdReady());
    }

    private static void initialize(AdLoader loader, AdConfig config) {
        // The waterfall is out of price order. waterfall-3, pool-2 and rotation-2 have no price in
        // the network.
        loader.initialize(config,
                list(unit("waterfall-3", 0, 3.0), unit("waterfall-1", 0, 1.0), unit("waterfall-2", 0, 2.0)),
                list(unit("pool-1", 1, 0), unit("pool-2", 1, 0)),
                list(unit("rotation-1", 2, 0), unit("rotation-2", 2, 0)),
                0);
        // Lets the posted loads run, so callers can check readiness straight after.
        idle();
    }
}
