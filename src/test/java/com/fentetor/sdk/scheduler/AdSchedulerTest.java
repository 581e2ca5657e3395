/*
 * Drives the shared AdScheduler with a Recorder loader and compares the callbacks it hears against
 * the expected order. Units a, b and c fill at set prices, while other ids get no price and fail,
 * which shows up as an onAdRemoved call. Each job answers only after idle(), so every assertion
 * about results follows an idle() call. The last test also checks that canLoad blocks a second job
 * of the same kind for the same loader until the running job answers.
 */
package com.fentetor.sdk.scheduler;

import static com.fentetor.sdk.PlayingApp.idle;
import static com.fentetor.sdk.PlayingApp.list;
import static com.fentetor.sdk.PlayingApp.network;
import static com.fentetor.sdk.PlayingApp.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentetor.sdk.core.AdConfig;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdLoader;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdSchedulerTest {
    /**
     * The scheduler is a singleton shared by every test, so each test waits for its jobs to finish
     * before it ends.
     */
    private final AdScheduler scheduler = AdScheduler.getInstance();
    private final Recorder loader = new Recorder();

    @Before
    public void fills() {
        network("a:1.0", "b:2.0", "c:3.0");
    }

    @Test
    public void jobGoesThroughItsListsInOrderAndAnswersTheListThatFilled() {
        // The lists are indexes 0, 1 and 2, and the null list at index 1 is skipped; b fills in
        // list 2, so code is 2 and c is never tried.
        scheduler.loadSequentialWithFallback(loader, list(unit("x", 0, 1)), null, list(unit("y", 0, 1), unit("b", 0, 1), unit("c", 0, 1)), 0);
        idle();
        assertEquals(Arrays.asList("removed x", "removed y", "loaded b code 2 category 0"), loader.heard);

        loader.heard.clear();
        // Here a fills in list 0, giving code 0, and the fallback list holding c is never loaded.
        scheduler.loadSequentialWithFallback(loader, list(unit("a", 1, 1)), list(unit("c", 1, 1)), 1);
        idle();
        assertEquals(Arrays.asList("loaded a code 0 category 1"), loader.heard);
    }

    @Test
    public void batchThatGoesOnAnswersEachAdThatLoads() {
        // With false the batch keeps going past each result, so every ad is reported in list
        // order, whether it loads or fails.
        scheduler.loadBatch(loader, list(unit("a", 1, 1), unit("x", 1, 1), unit("b", 1, 1), unit("y", 1, 1)), false, 1);
        idle();
        assertEquals(Arrays.asList("loaded a code 0 category 1", "removed x", "loaded b code 0 category 1", "removed y"), loader.heard);
    }

    @Test
    public void jobWithNoAdOrOnlyFailuresAnswersStatus4Or5() {
        // An empty list answers status 4, while lists that only fail answer status 5; after both
        // lists fail, the fallback job reports code 1.
        scheduler.loadSequential(loader, new ArrayList<AdInfo>(), 1);
        idle();
        scheduler.loadSequentialWithFallback(loader, list(unit("x", 0, 1)), list(unit("y", 0, 1)), 0);
        idle();
        scheduler.loadRotation(loader, list(unit("z", 2, 0)), 2);
        idle();
        assertEquals(Arrays.asList("failed code 0 status 4 category 1",
                "removed x", "removed y", "failed code 1 status 5 category 0",
                "removed z", "failed code 0 status 5 category 2"), loader.heard);
    }

    @Test
    public void canLoadIsFalseWhileAJobOfThatKindRunsForThatLoader() {
        Recorder other = new Recorder();
        // A batch with category 0 blocks only canLoad(false) for this loader; the other kind and
        // other loaders stay free.
        scheduler.loadBatch(loader, list(unit("a", 0, 1)), true, 0);
        assertFalse(AdScheduler.canLoad(false, loader));
        assertTrue(AdScheduler.canLoad(true, loader));
        assertTrue(AdScheduler.canLoad(false, other));
        // This is reset so that the true value seen after idle() can only come from onLoadResult,
        // which shows the job was already released when it answered.
        loader.canLoadWhenAnswered = false;
        idle();
        assertTrue(loader.canLoadWhenAnswered);

        // A rotation with category 2 blocks the true kind instead, until idle() lets it finish.
        scheduler.loadRotation(loader, list(unit("b", 2, 0)), 2);
        assertFalse(AdScheduler.canLoad(true, loader));
        assertTrue(AdScheduler.canLoad(false, loader));
        idle();
        assertTrue(AdScheduler.canLoad(true, loader));
    }

    /**
     * A loader that notes what the scheduler tells it.
     */
    static class Recorder extends AdLoader {
        final ArrayList<String> heard = new ArrayList<>();
        boolean canLoadWhenAnswered;

        @Override
        public void onLoadResult(boolean success, AdObserver ad, int code, int status, int category) {
            // The kind is taken from the category, with 2 meaning rotation, so that the last test
            // can read canLoad at the moment of the answer.
            canLoadWhenAnswered = AdScheduler.canLoad(category == 2, this);
            heard.add(success ? "loaded " + ad.getAdInfo().getUnitId() + " code " + code + " category " + category
                    : "failed code " + code + " status " + status + " category " + category);
        }

        @Override
        public AdObserver getOrCreateEntry(AdInfo info) {
            // If RewardedAd cannot be built, null is returned instead of letting the exception
            // reach the scheduler.
            try {
                return new RewardedAd(info, this, 1000L);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public void onAdRemoved(AdInfo info) {
            // Each failed unit is recorded here, which is how x, y and z appear in the expected
            // lists.
            heard.add("removed " + info.getUnitId());
        }

        @Override
        public double getTopPrice() {
            return 0;
        }

        @Override
        public void requestAd(AdContext context) {
        }

        @Override
        public void initialize(AdConfig config, ArrayList<AdInfo> waterfall, ArrayList<AdInfo> pool,
                               ArrayList<AdInfo> rotation, double floorPrice) {
        }

        @Override
        public int getFormatType() {
            return 0;
        }

        @Override
        public boolean isAdReady() {
            return false;
        }

        @Override
        public AdConfig getConfig() {
            return null;
        }

        @Override
        public void onShown(AdObserver ad) {
        }

        @Override
        public void onShowFailed(AdObserver ad) {
        }
    }
}
