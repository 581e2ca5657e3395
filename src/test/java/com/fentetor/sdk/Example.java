/*
 * Runs the SDK end to end against StandInAdNetwork and prints what happens. It registers the
 * network under platform 7 and prices four units. For each of the three loaders it initializes,
 * shows once, then asks again at once. Finally it loads one RewardedAd by hand and shows it before
 * and after destroy. The app side is an AdCallback that prints every event, and because loading
 * and dispatching are posted to the main looper, each step is followed by idle().
 */
package com.fentetor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adnetwork.StandInAdNetwork;
import com.fentetor.sdk.core.AdCallback;
import com.fentetor.sdk.core.AdConfig;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdLoader;
import com.fentetor.sdk.core.AdManager;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.core.AdResult;
import com.fentetor.sdk.core.EMAdError;
import com.fentetor.sdk.core.EMAdFormat;
import com.fentetor.sdk.interstitial.InterstitialAdController;
import com.fentetor.sdk.load.AdLoadListener;
import com.fentetor.sdk.rewarded.RewardedAd;
import com.fentetor.sdk.rewarded.RewardedWaterfall;
import com.fentetor.sdk.rewarded.RewardedWaterfall2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plays an app that uses the SDK with the stand-in network, and prints what happens.
 * Run it with: mvn -B -q test -Dtest=Example -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The platform id carried by every AdInfo here and the key the network is registered under;
     * both must match for a lookup by platform to find it.
     */
    static final int NETWORK = 7;

    @Test
    public void playApp() throws Throwable {
        // Built with AdManager.getSource(), which is 1.
        StandInAdNetwork network = new StandInAdNetwork(AdManager.getSource());
        // Registered under 7; a later registration under the same id would replace it.
        AdManager.getInstance().registerFactory(NETWORK, network);
        network.setPrice("waterfall-1", 1.0);
        network.setPrice("waterfall-2", 2.0);
        network.setPrice("pool-1", 2.5);
        network.setPrice("rotation-1", 0.5);
        // waterfall-3, pool-2 and rotation-2 get no fill
        // load timeout 10 s, 5 s between shows, 2 ads below, 2 above one by one, 2 above in a batch, upper mode 1, rotation on
        AdConfig config = new AdConfig(10, 5, 2, 2, 2, 1, true);

        // The three loaders run one after another against the same network and config.
        play("InterstitialAdController", new InterstitialAdController(), config, EMAdFormat.INTERSTITIAL);
        play("RewardedWaterfall", new RewardedWaterfall(), config, EMAdFormat.REWARDED);
        play("RewardedWaterfall2", new RewardedWaterfall2(), config, EMAdFormat.REWARDED);

        System.out.println("== RewardedAd alone");
        // Platform 7, slot 1, priority 1, load mode 0 (waterfall) and price 1.0; the listener
        // argument is null and the timeout is 10000 ms.
        RewardedAd ad = new RewardedAd(new AdInfo(NETWORK, "waterfall-1", 1, 1, 0, 1.0), null, 10000L);
        ad.load(new AdLoadListener() {
            @Override
            public void onLoaded(AdObserver loaded) {
                System.out.println("app: loaded " + loaded.getAdInfo() + " at " + loaded.getLoadedAd().price);
            }

            @Override
            public void onFailed(AdObserver failed) {
                System.out.println("app: load failed " + failed.getAdInfo());
            }
        });
        // Lets the load finish before the show is asked for.
        idle();
        ad.show(request(EMAdFormat.REWARDED));
        idle();
        ad.destroy();
        // A show after destroy; AdJobsTest expects the app to hear failed 50012 here.
        ad.show(request(EMAdFormat.REWARDED));
        idle();
    }

    /**
     * For each loader: initialize and let the loads run, print readiness and top price, show once,
     * print again, then ask a second time right away.
     */
    private static void play(String name, AdLoader loader, AdConfig config, EMAdFormat format) {
        System.out.println("== " + name);
        // Out of price order. Slot ids 1 to 7 tell the units apart, and priority is 1 throughout.
        ArrayList<AdInfo> waterfall = new ArrayList<>(Arrays.asList(
                new AdInfo(NETWORK, "waterfall-3", 3, 1, 0, 3.0),
                new AdInfo(NETWORK, "waterfall-1", 1, 1, 0, 1.0),
                new AdInfo(NETWORK, "waterfall-2", 2, 1, 0, 2.0)));
        // Load mode 1 with price 0; pool-2 has no price in the network.
        ArrayList<AdInfo> pool = new ArrayList<>(Arrays.asList(
                new AdInfo(NETWORK, "pool-1", 4, 1, 1, 0),
                new AdInfo(NETWORK, "pool-2", 5, 1, 1, 0)));
        // Load mode 2; rotation-2 has no price in the network.
        ArrayList<AdInfo> rotation = new ArrayList<>(Arrays.asList(
                new AdInfo(NETWORK, "rotation-1", 6, 1, 2, 0),
                new AdInfo(NETWORK, "rotation-2", 7, 1, 2, 0)));
        // Floor price 0.
        loader.initialize(config, waterfall, pool, rotation, 0);
        idle();
        System.out.println("ready: " + loader.isAdReady() + ", top price: " + loader.getTopPrice());
        loader.requestAd(request(format));
        idle();
        System.out.println("ready after the show: " + loader.isAdReady() + ", top price: " + loader.getTopPrice());
        System.out.println("a second request at once:");
        // Comes right after a show, before the config's 5 s between shows has passed.
        loader.requestAd(request(format));
        idle();
    }

    private static AdContext request(EMAdFormat format) {
        // Every request uses the scene level-end, which onRewardShown prints.
        return new AdContext(new AdContext.Placement("level-end"), format, new AdCallback() {
            @Override
            public void onLoadFailed(EMAdError error) {
                System.out.println("app: load failed " + error.errorCode);
            }

            @Override
            public void onAdLoaded(AdResult result) {
                System.out.println("app: loaded");
            }

            @Override
            public void onRewardShown(AdResult result, AdContext context) {
                System.out.println("app: shown in " + context.placement.scene);
            }

            @Override
            public void onAdClicked(AdContext context) {
                System.out.println("app: clicked");
            }

            @Override
            public void onAdDismissed(AdContext context) {
                System.out.println("app: dismissed");
            }

            @Override
            public void onAdCompleted(AdContext context) {
                System.out.println("app: completed");
            }

            @Override
            public void onShowFailed(EMAdError error, AdContext context) {
                System.out.println("app: show refused, " + error.errorCode);
            }
        });
    }

    private static void idle() {
        // Runs everything queued on the main looper, including AdScheduler jobs and AdCallbacks
        // dispatches; without it nothing loads and no event reaches the app.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
