/*
 * Contract for the analytics facade: initialize with app id and channel, then report payments and
 * user ids.
 */
package com.quanefen.analytics;

import android.content.Context;

public interface ISDKAnalyticsHelper {
    void init(Context context, int appId, String channel, IUploadData initResult);

    void pay(String orderId, String itemName, int price, String currency);

    void setUserId(String UserId);

}
