/*
 * A list of loaded ads plus a preferred flag that callers set and read; the list behaves as a
 * plain ArrayList.
 */
package com.fentetor.sdk.core;

import java.util.ArrayList;

/**
 * A loader's loaded ads.
 */
public class TaskQueue extends ArrayList<AdObserver> {
    private boolean preferred;

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }
}
