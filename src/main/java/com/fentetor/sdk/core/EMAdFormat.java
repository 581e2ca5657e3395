/*
 * Ad formats with the int type others compare against: interstitial 1, rewarded 2.
 */
package com.fentetor.sdk.core;

public enum EMAdFormat {
    INTERSTITIAL(1),
    REWARDED(2);

    private final int type;

    EMAdFormat(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
