/*
 * Application subclass whose startup runs only the platform's default initialization.
 */
package com.fenrovan.yuki.forensdk;

import android.app.Application;

public class GameApplication extends Application {
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public void onCreate() {
        super.onCreate();
    }
}
