/*
 * Describes one ad unit. The identity and price are fixed at construction, while ecpm is the
 * single mutable field. Loaders and AdScheduler pass these objects around to create entries and to
 * name which unit a result belongs to.
 */
package com.fentetor.sdk.core;

/**
 * One ad unit of a waterfall (load mode 0), a bidding pool (1) or a rotation list (2).
 */
public class AdInfo {
    private final int platform;
    private final String unitId;
    private final int slotId;
    private final int priority;
    private final int loadMode;
    private final double price;
    /**
     * The constructor does not set this, so it reads 0.0 until setEcpm is called; the price field,
     * by contrast, never changes.
     */
    private double ecpm;

    public AdInfo(int platform, String unitId, int slotId, int priority, int loadMode, double price) {
        this.platform = platform;
        this.unitId = unitId;
        this.slotId = slotId;
        this.priority = priority;
        this.loadMode = loadMode;
        this.price = price;
    }

    public int getPlatform() {
        return platform;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getSlotId() {
        return slotId;
    }

    public int getPriority() {
        return priority;
    }

    public int getLoadMode() {
        return loadMode;
    }

    public double getPrice() {
        return price;
    }

    /**
     * The value the network reported for this unit, 0 while unknown.
     */
    public double getEcpm() {
        return ecpm;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    @Override
    public String toString() {
        // For log lines: platform 7, unit waterfall-1, mode 0 and price 1.0, with no ecpm set,
        // give "7/waterfall-1 mode 0 price 1.0 ecpm 0.0".
        return platform + "/" + unitId + " mode " + loadMode + " price " + price + " ecpm " + ecpm;
    }
}
