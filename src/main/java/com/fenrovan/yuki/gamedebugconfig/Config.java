/*
 * Boolean debug switches serialized with Gson; each @Since value is the config version from which
 * versioned parsing includes that field, so with version 1.3 the 1.4 and 1.5 fields are skipped
 * and stay false, while isDebug, having no @Since, is always read.
 */
package com.fenrovan.yuki.gamedebugconfig;

import com.google.gson.annotations.Since;

public class Config {
    public Config() {

    }
    public boolean isDebug = false;

    @Since(1.1)
    public boolean testVar = false;

    @Since(1.2)
    public boolean testStuck = false;

    @Since(1.3)
    public boolean testDevelop = false;

    @Since(1.3)
    public boolean skipInitialEvent = false;

    @Since(1.4)
    public boolean IsDisableUnityAds = false;
    @Since(1.4)
    public boolean IsInReview = false;

    @Since(1.5)
    public boolean UseLanAssetBundle = false;
}
