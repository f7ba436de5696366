package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network's ad settings (the ad SDK is not part of this
 * project): it keeps what it was told.
 */
public class AdSettings {
    private static boolean testMode;
    private static boolean debugBuild;
    private static int testDevicesCleared;

    public static void setTestMode(boolean testMode) {
        AdSettings.testMode = testMode;
    }

    public static void clearTestDevices() {
        testDevicesCleared++;
    }

    public static void setDebugBuild(boolean debugBuild) {
        AdSettings.debugBuild = debugBuild;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static boolean isDebugBuild() {
        return debugBuild;
    }

    public static int getTestDevicesCleared() {
        return testDevicesCleared;
    }
}
