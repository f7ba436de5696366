/*
 * Single-method callback that receives a token string when one is obtained.
 */
package com.fenrovan.utils;

public interface IToken {
    void onTokenSuccess(String token);
}
