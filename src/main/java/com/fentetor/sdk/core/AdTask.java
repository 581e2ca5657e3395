package com.fentetor.sdk.core;

/**
 * A network adapter's ad; it answers through the {@link AdCallback} it was created with.
 */
public interface AdTask {
    void load();

    void show(AdContext context);

    boolean isValid();

    void destroy();

    AdInfo getAdInfo();
}
