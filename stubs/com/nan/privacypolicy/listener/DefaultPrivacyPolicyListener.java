package com.nan.privacypolicy.listener;

import android.app.Activity;

/**
 * Stand-in for the privacy-policy dialog library's listener (the library is served by no
 * registry here): agreeing does nothing by default, disagreeing finishes the activity.
 */
public class DefaultPrivacyPolicyListener {
    protected final Activity activity;

    public DefaultPrivacyPolicyListener(Activity activity) {
        this.activity = activity;
    }

    public void onPolicyAgree() {
    }

    public void onPolicyDisagree() {
        activity.finish();
    }
}
