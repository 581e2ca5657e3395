package com.fentetor.sdk.core;

/**
 * What a network answers for a load or a show.
 */
public class AdResult {
    public double price;
    /** Which demand source filled. */
    public int source;
    /** 0: the value comes with the load, 1: with the show. */
    public int type;
    public double value;
    /** 1: the price is exact. */
    public int priceType;
}
