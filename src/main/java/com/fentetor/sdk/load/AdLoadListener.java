package com.fentetor.sdk.load;

import com.fentetor.sdk.core.AdObserver;

/**
 * Hears how an ad's load ended.
 */
public interface AdLoadListener {
    void onLoaded(AdObserver ad);

    void onFailed(AdObserver ad);
}
