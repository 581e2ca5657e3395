/*
 * A process-wide singleton. Adapters register one AdProviderFactory per platform id and are looked
 * up by that id. The other methods only write a debug line.
 */
package com.fentetor.sdk.core;

import com.fentetor.sdk.logging.AdLogger;

import java.util.HashMap;

/**
 * Holds the network adapters the app hands in, and notes what the loaders report.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    /** The id of this SDK's own demand source. */
    private static final int SOURCE = 1;
    private static final AdManager instance = new AdManager();

    /**
     * Keyed by platform id. Registering the same id again replaces the earlier factory, and an
     * unknown id yields null. Access is synchronized on the instance.
     */
    private final HashMap<Integer, AdProviderFactory> factories = new HashMap<>();

    public static AdManager getInstance() {
        return instance;
    }

    public static int getSource() {
        return SOURCE;
    }

    public synchronized void registerFactory(int platform, AdProviderFactory factory) {
        factories.put(platform, factory);
    }

    public synchronized AdProviderFactory getFactory(int platform) {
        return factories.get(platform);
    }

    public void onAdLoaded(EMAdFormat format) {
        AdLogger.getInstance().log(TAG, "loaded " + format);
    }

    public void onAdShown() {
        AdLogger.getInstance().log(TAG, "shown");
    }

    public void updateMaxPrice(double price, int format) {
        AdLogger.getInstance().log(TAG, "max price " + price + " format " + format);
    }
}
