/*
 * Receives a sign-in outcome: user id, ID token and code on success, or message and code on
 * failure.
 */
package com.fenrovan.utils;

public interface IGoogleSignCallback {
    public void onSuccess(String userId, String idToken, int code);
    public void onFailed(String message, int code);
}
