/*
 * Carries a show request through the loaders: the scene it came from, the format asked for, and
 * the callback that AdCallbacks later calls on the main thread.
 */
package com.fentetor.sdk.core;

/**
 * One show request from the app.
 */
public class AdContext {
    public final Placement placement;
    public final EMAdFormat format;
    public final AdCallback callback;

    public AdContext(Placement placement, EMAdFormat format, AdCallback callback) {
        this.placement = placement;
        this.format = format;
        this.callback = callback;
    }

    public static class Placement {
        public final String scene;

        public Placement(String scene) {
            this.scene = scene;
        }
    }
}
