package com.fentetor.sdk.core;

import com.fentetor.sdk.load.AdLoadListener;

/**
 * One ad of a network, as the loaders and the scheduler see it.
 */
public interface AdObserver {
    boolean isReady();

    void load(AdLoadListener listener);

    void destroy();

    AdResult getLoadedAd();

    AdResult getShowResult();

    AdInfo getAdInfo();

    int getFormat();
}
