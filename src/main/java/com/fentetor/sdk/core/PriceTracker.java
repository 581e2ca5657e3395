package com.fentetor.sdk.core;

/**
 * Keeps the last price above 0 it was given.
 */
public class PriceTracker {
    private double floorPrice;

    public void update(double price) {
        if (price > 0) {
            floorPrice = price;
        }
    }

    public double getFloorPrice() {
        return floorPrice;
    }
}
