package com.fentetor.sdk.core;

/**
 * The loaders' settings; each has one value, the same for every price.
 */
public class AdConfig {
    private final int loadTimeoutSeconds;
    private final int intervalSeconds;
    private final int lowerCount;
    private final int sequentialCount;
    private final int batchCount;
    private final int upperMode;
    private final boolean rotationEnabled;

    public AdConfig(int loadTimeoutSeconds, int intervalSeconds, int lowerCount, int sequentialCount,
                    int batchCount, int upperMode, boolean rotationEnabled) {
        this.loadTimeoutSeconds = loadTimeoutSeconds;
        this.intervalSeconds = intervalSeconds;
        this.lowerCount = lowerCount;
        this.sequentialCount = sequentialCount;
        this.batchCount = batchCount;
        this.upperMode = upperMode;
        this.rotationEnabled = rotationEnabled;
    }

    public int getLoadTimeoutSeconds() {
        return loadTimeoutSeconds;
    }

    /**
     * Least seconds between an ad shown and the next show.
     */
    public int getIntervalSeconds() {
        return intervalSeconds;
    }

    /**
     * How many waterfall ads at or below the price to load.
     */
    public int getLowerCount(double price) {
        return lowerCount;
    }

    /**
     * How many waterfall ads above the price to load one after another.
     */
    public int getSequentialCount(double price) {
        return sequentialCount;
    }

    /**
     * How many waterfall ads above the price to load in a batch.
     */
    public int getBatchCount(double price) {
        return batchCount;
    }

    /**
     * 1 or 2: how {@code RewardedWaterfall} picks the ads above the price.
     */
    public int getUpperMode(double price) {
        return upperMode;
    }

    public boolean isRotationEnabled() {
        return rotationEnabled;
    }
}
