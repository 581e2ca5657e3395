/*
 * Builds a network's AdTask for one unit; registered per platform in AdManager.
 */
package com.fentetor.sdk.core;

public interface AdProviderFactory {
    AdTask createTask(AdInfo info, AdCallback callback, long timeoutMillis);
}
