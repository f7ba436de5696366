/*
 * A pending activity request: its request code and the handler for the returned result code and
 * intent.
 */
package com.fenrovan.yuki.gamedebugconfig;

import android.content.Intent;

public interface IActivityData {
    public int ID();
    public void OnResult(int resultCode, Intent data);
}
