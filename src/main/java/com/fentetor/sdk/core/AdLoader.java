/*
 * Base of the format loaders. AdScheduler drives loads through getOrCreateEntry, onAdRemoved and
 * onLoadResult, the app side calls initialize, isAdReady and requestAd, and as an AdListener a
 * loader also hears show outcomes.
 */
package com.fentetor.sdk.core;

import java.util.ArrayList;

/**
 * What every loader overrides.
 */
public abstract class AdLoader implements AdListener {
    public abstract double getTopPrice();

    public abstract void requestAd(AdContext context);

    public abstract void onLoadResult(boolean success, AdObserver ad, int code, int status, int category);

    public abstract void initialize(AdConfig config, ArrayList<AdInfo> waterfall, ArrayList<AdInfo> pool,
                                    ArrayList<AdInfo> rotation, double floorPrice);

    public abstract int getFormatType();

    public abstract boolean isAdReady();

    /**
     * AdScheduler treats a null return as a skip: it calls onAdRemoved for that unit and moves on
     * to the next one.
     */
    public abstract AdObserver getOrCreateEntry(AdInfo info);

    public abstract void onAdRemoved(AdInfo info);

    public abstract AdConfig getConfig();
}
