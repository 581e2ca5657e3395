package com.fentetor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adnetwork.StandInAdNetwork;
import com.fentetor.sdk.core.AdCallback;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdManager;
import com.fentetor.sdk.core.AdResult;
import com.fentetor.sdk.core.EMAdError;
import com.fentetor.sdk.core.EMAdFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * What the tests share: the app's side of the SDK, as the example plays it.
 */
public class PlayingApp implements AdCallback {
    public static final int NETWORK = 7;

    /** The events the app heard, as "shown", "dismissed" or "failed CODE". */
    public final ArrayList<String> events = new ArrayList<>();

    /**
     * Registers a new stand-in network where each "unit:price" pair fills at that price.
     */
    public static StandInAdNetwork network(String... fills) {
        StandInAdNetwork network = new StandInAdNetwork(AdManager.getSource());
        for (String fill : fills) {
            String[] parts = fill.split(":");
            network.setPrice(parts[0], Double.parseDouble(parts[1]));
        }
        AdManager.getInstance().registerFactory(NETWORK, network);
        return network;
    }

    public static AdInfo unit(String unitId, int loadMode, double price) {
        return new AdInfo(NETWORK, unitId, 1, 1, loadMode, price);
    }

    public static ArrayList<AdInfo> list(AdInfo... ads) {
        return new ArrayList<>(Arrays.asList(ads));
    }

    /**
     * Sorts ads priced at {@code prices} and gives their prices in the order the comparator put them.
     */
    public static String sortedPrices(Comparator<AdInfo> comparator, double... prices) {
        ArrayList<AdInfo> ads = new ArrayList<>();
        for (double price : prices) {
            ads.add(unit("price", 0, price));
        }
        Collections.sort(ads, comparator);
        ArrayList<Double> sorted = new ArrayList<>();
        for (AdInfo ad : ads) {
            sorted.add(ad.getPrice());
        }
        return sorted.toString();
    }

    /**
     * Sorts ads whose networks reported {@code ecpms} and gives the ecpms in the order the comparator put them.
     */
    public static String sortedEcpms(Comparator<AdInfo> comparator, double... ecpms) {
        ArrayList<AdInfo> ads = new ArrayList<>();
        for (double ecpm : ecpms) {
            AdInfo ad = unit("ecpm", 1, 0);
            ad.setEcpm(ecpm);
            ads.add(ad);
        }
        Collections.sort(ads, comparator);
        ArrayList<Double> sorted = new ArrayList<>();
        for (AdInfo ad : ads) {
            sorted.add(ad.getEcpm());
        }
        return sorted.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public AdContext request(EMAdFormat format) {
        return new AdContext(new AdContext.Placement("test"), format, this);
    }

    @Override
    public void onLoadFailed(EMAdError error) {
    }

    @Override
    public void onAdLoaded(AdResult result) {
    }

    @Override
    public void onRewardShown(AdResult result, AdContext context) {
        events.add("shown");
    }

    @Override
    public void onAdClicked(AdContext context) {
    }

    @Override
    public void onAdDismissed(AdContext context) {
        events.add("dismissed");
    }

    @Override
    public void onAdCompleted(AdContext context) {
    }

    @Override
    public void onShowFailed(EMAdError error, AdContext context) {
        events.add("failed " + error.errorCode);
    }
}
