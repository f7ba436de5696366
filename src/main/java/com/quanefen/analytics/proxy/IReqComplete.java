/*
 * Receives a proxy's parsed reply, or null when the request fails.
 */
package com.quanefen.analytics.proxy;

public interface IReqComplete<T> {
    void onComplete(T result);
}
