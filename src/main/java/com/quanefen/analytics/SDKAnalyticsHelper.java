/*
 * Analytics facade that gathers app and device data once, then registers with the server through
 * InitProxy to obtain a numeric user id. When the reply carries a positive id, it is stored in
 * mUserId and a restore-payment report is scheduled three seconds later. pay and setUserId route
 * through UploadData, which requires init to have run first. If no user id has arrived yet,
 * UploadData calls init again and only reports once the new reply succeeds. All requests share the
 * fields captured during the first init.
 */
package com.quanefen.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quanefen.analytics.entity.InitInfoReq;
import com.quanefen.analytics.entity.InitInfoRes;
import com.quanefen.analytics.entity.PayInfoReq;
import com.quanefen.analytics.entity.SetUserIdInfoReq;
import com.quanefen.analytics.proxy.IReqComplete;
import com.quanefen.analytics.proxy.InitProxy;
import com.quanefen.analytics.proxy.PayReportProxy;
import com.quanefen.analytics.proxy.RestorePayReportProxy;
import com.quanefen.analytics.proxy.SetUserIdProxy;
import com.quanefen.device.DeviceIdUtils;

public class SDKAnalyticsHelper implements ISDKAnalyticsHelper {

    private final String VER = "1.1.0";
    private final String TAG = "SDKAnalyticsHelper";
    /**
     * Sent as-is in the init, pay and set-user-id requests.
     */
    private final int TARGET_API = 2;

    private String mPkgName;
    private String mVersionName;
    private String mDeviceId;
    private String mDeviceId2;
    private String mLocale;
    /**
     * Stays 0 until a server reply sets it. UploadData treats any value at or below 0 as not yet
     * registered.
     */
    private int mUserId;
    private int mAppId;
    private String mChannel;
    private InitProxy mInitProxy;
    private PayReportProxy mPayReportProxy;
    private SetUserIdProxy mSetUserIdProxy;
    private RestorePayReportProxy mRestorePayReportProxy;
    private Context mContext;
    private boolean mInitDone = false;

    public SDKAnalyticsHelper() {
    }

    private static SDKAnalyticsHelper instance;

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static SDKAnalyticsHelper getInstance() {
        if (instance == null) {
            instance = new SDKAnalyticsHelper();
        }
        return instance;
    }

    @Override
    public void init(Context context, int appId, String channel, IUploadData initResult) {
        // Only the first call captures context, app id, channel and device data. Later calls reuse
        // them, ignore the new arguments, and still send a fresh init request.
        if (!mInitDone) {
            mAppId = appId;
            mChannel = channel;
            mContext = context;
            // mDeviceId2 comes from DeviceIdUtil's preferences/media/Android ID chain, while
            // mDeviceId comes from a separate utility.
            mDeviceId2 = getDeviceId(mContext);
            mLocale = getLocaleIdentifier();
            mVersionName = getLocalVersion(mContext);
            mPkgName = mContext.getPackageName();
            mDeviceId = DeviceIdUtils.getDeviceID(context);
            mInitProxy = new InitProxy();
            mSetUserIdProxy = new SetUserIdProxy();
            mPayReportProxy = new PayReportProxy();
            mRestorePayReportProxy = new RestorePayReportProxy();
            mInitDone = true;
            Log.d(TAG, "init: " +
                    "\nver= " + VER +
                    "\npkgName= " + mPkgName +
                    "\nlocale= " + mLocale +
                    "\noldDevice= " + mDeviceId +
                    "\noldDevice2= " + mDeviceId2);
        }

        InitInfoReq initReq = new InitInfoReq(
                mAppId,
                mDeviceId,
                mDeviceId2,
                mChannel,
                mVersionName,
                mPkgName,
                VER,
                mLocale,
                getAndroidId(context),
                getBrand(),
                getModel(),
                getOSVer(),
                TARGET_API
        );

        Log.d(TAG, "initReq: " + initReq.toString());
        mInitProxy.reqInit(initReq, new IReqComplete<InitInfoRes>() {
            @Override
            public void onComplete(InitInfoRes initInfoRes) {
                if (initInfoRes != null && initInfoRes.data != null) {
                    //UserID
                    mUserId = initInfoRes.data.id;
                    // Zero or a negative id counts as failure, so callers are told false and
                    // nothing is scheduled.
                    if (mUserId > 0) {
                        // 恢复充值上报, on the main looper, so this reply's thread is free once it returns
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "run: reqRestorePayReport");
                                mRestorePayReportProxy.reqRestorePayReport(mContext, mUserId);
                            }
                        }, 3000);
                        // The caller learns of success right away, before the delayed restore
                        // report runs.
                        if (initResult != null) {
                            initResult.checkComplete(true);
                        }
                    } else {
                        Log.e(TAG, "onComplete: 获取用户id失败");
                        if (initResult != null) {
                            initResult.checkComplete(false);
                        }
                    }
                } else {
                    Log.e(TAG, "init onComplete: -获取data失败-");
                    if (initResult != null) {
                        initResult.checkComplete(false);
                    }
                }
            }
        });
    }

    @Override
    public void pay(String orderId, String itemName, int price, String currency) {
        Log.d(TAG, "pay: " +
                "\norderId: " + orderId +
                "\nitemName: " + itemName +
                "\nprice: " + price +
                "\ncurrency: " + currency);
        UploadData(new IUploadData() {
            @Override
            public void checkComplete(boolean initOk) {
                // When init fails, the payment is dropped rather than queued.
                if (!initOk) return;

                PayInfoReq payInfoReq = new PayInfoReq(
                        mUserId,
                        mVersionName,
                        orderId,
                        itemName,
                        price,
                        currency,
                        TARGET_API
                );
                // No completion callback is passed, so the outcome of the report is not seen here.
                mPayReportProxy.reqPayReport(mContext, payInfoReq, null);
            }
        });
    }

    @Override
    public void setUserId(String UserId) {
        Log.d(TAG, "setUserId: " + UserId);
        // new Handler() binds to the calling thread's Looper, so setUserId must be called from a
        // thread that has one. The report is sent two seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UploadData(new IUploadData() {
                    @Override
                    public void checkComplete(boolean initOk) {
                        if (!initOk) return;
                        SetUserIdInfoReq setUserIdInfoReq =
                                new SetUserIdInfoReq(mUserId, UserId, TARGET_API);
                        mSetUserIdProxy.reqSetUserIdInfo(setUserIdInfoReq, null);
                    }
                });
            }
        }, 2000);
    }

    private void UploadData(IUploadData uploadData) {
        // Before any init call, the request is logged and dropped, and the callback is never
        // invoked.
        if (!mInitDone) {
            Log.e(TAG, " UploadData: 未初始化,请先调用init");
            return;
        }
        if (mUserId <= 0) {
            Log.e(TAG, " UploadData: 获取UserID=" + mUserId + ",自动调用Init");
            // Re-runs init with the pending callback, so the report goes out only after the server
            // returns a positive id. With no registration yet, each pay or setUserId call triggers
            // its own init request.
            init(mContext, mAppId, mChannel, uploadData);
        } else {
            if (uploadData != null) {
                uploadData.checkComplete(true);
            }
        }
    }

    private static String getLocalVersion(Context context) {
        String localVersion = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Falls back to "" when the package is not found. versionName itself may still be
            // null.
            localVersion = packageInfo.versionName;
            Log.d("TAG", "当前版本名称：" + localVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Instance wrappers that let callers reach DeviceIdUtil's static helpers through this object.
     */
    public String getAndroidId(Context context) {
        return DeviceIdUtil.getAndroidId(context);
    }

    public String getAndroidId_MD5(Context context) {
        return DeviceIdUtil.getAndroidId_MD5(context);
    }

    public String getBrand() {
        return DeviceIdUtil.getBrand();
    }

    public String getDeviceId(Context context) {
        return DeviceIdUtil.getDeviceId(context);
    }

    public String getLocaleIdentifier() {
        return DeviceIdUtil.getLocaleIdentifier();
    }

    public String getModel() {
        return DeviceIdUtil.getModel();
    }

    public String getOSVer() {
        return DeviceIdUtil.getOSVer();
    }
}
