/*
 * Single-method callback that delivers an integer flag as its result.
 */
package com.fenrovan.utils;

public interface IResult {
    void onResult(int flag);
}
