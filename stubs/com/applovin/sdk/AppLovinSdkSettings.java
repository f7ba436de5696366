package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AppLovin's SDK settings (the ad SDK is not part of this project). */
public class AppLovinSdkSettings {
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds = new ArrayList<>(ids);
    }

    public List<String> getTestDeviceAdvertisingIds() {
        return testDeviceAdvertisingIds;
    }
}
