/*
 * Reports whether an asynchronous load, such as the helper-app config fetch, succeeded.
 */
package com.fenrovan.yuki.gamedebugconfig;

public interface ICallback {
    public void OnResult(boolean success);
}
