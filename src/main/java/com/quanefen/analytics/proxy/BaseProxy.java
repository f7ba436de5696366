/*
 * Base class for the request proxies. It builds endpoint URLs from one base address, converts
 * objects to and from JSON with a new Gson for each call, and keeps a queue of failed payment
 * reports in SharedPreferences. PayReportProxy adds to that queue; RestorePayReportProxy reads it,
 * resends it and then removes what it sent. Each helper catches its own exceptions, logs them and
 * falls back to null or an empty set instead of throwing.
 */
package com.quanefen.analytics.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.quanefen.analytics.entity.PayInfoReq;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseProxy {

    /**
     * Used both as the SharedPreferences file name and as the key of the string set inside that
     * file.
     */
    protected static final String KEY_RESTORE_PAY_REPORT = "_sdk_analytics_restore_pay_report" ;
    protected static final String TAG = "Proxy" ;
    protected static final String SUCCESS = "success" ;
    // the report server; the system property quanefen.analytics.url points it elsewhere
    private String _url = System.getProperty("quanefen.analytics.url", "https://www.report-server.example:8499");

    // 保存 上报重试内容
    protected void addRestorePayReportData(Context context,PayInfoReq payInfoReq){
       try{
           SharedPreferences spf = context.getSharedPreferences(KEY_RESTORE_PAY_REPORT, Context.MODE_PRIVATE);
           // copy, since the set returned by SharedPreferences must not be modified
           Set<String> data = new HashSet<>(spf.getStringSet(KEY_RESTORE_PAY_REPORT,new HashSet<>()));
           SharedPreferences.Editor editor = spf.edit();
           // Each report is stored as its JSON text in a set. Two reports with identical fields
           // produce the same string, so adding a duplicate leaves the size unchanged: 3 before, 3
           // after.
           data.add(toJson(payInfoReq));

           Log.d(TAG, "addRestorePayReportData: editor size -> " + data.size());
           editor.putStringSet(KEY_RESTORE_PAY_REPORT,data);
           editor.apply();

       }catch (Exception e ){
           Log.e(TAG, "addRestorePayReportData: " + e );
       }
    }

    /**
     * Removes the given reports, keeping any stored after they were read. Stores the rest, perhaps
     * an empty set, rather than removing the key.
     */
    protected void clearRestorePayReportData(Context context, Set<String> sent){
       try {
           SharedPreferences spf = context.getSharedPreferences(KEY_RESTORE_PAY_REPORT, Context.MODE_PRIVATE);
           Set<String> data = new HashSet<>(spf.getStringSet(KEY_RESTORE_PAY_REPORT,new HashSet<>()));
           data.removeAll(sent);
           SharedPreferences.Editor editor = spf.edit();
           editor.putStringSet(KEY_RESTORE_PAY_REPORT,data);
           editor.apply();
           Log.d(TAG, "clearRestorePayReportData: ");
       }catch (Exception e ){
           Log.e(TAG, "clearRestorePayReportData: " + e );
       }

    }

    protected Set<String> getRestorePayReportData(Context context){
        try {
            SharedPreferences spf = context.getSharedPreferences(KEY_RESTORE_PAY_REPORT, Context.MODE_PRIVATE);
            // Returns the set as SharedPreferences gives it, without copying; callers here only
            // read and iterate it.
            Set<String> data = spf.getStringSet(KEY_RESTORE_PAY_REPORT,new HashSet<>());
            Log.d(TAG, "getRestorePayReportData: size -> " + data.size());
            return data ;
        }catch (Exception e ){
            Log.e(TAG, "getRestorePayReportData: " + e);
        }

        return new HashSet<>();
    }

    /**
     * Appends the path to the base address with no separator, so each path passed in must begin
     * with a slash.
     */
    protected String getUrl(String path){
        return _url + path ;
    }

    protected String toJson(Object o){
        try{
            return new Gson().toJson(o);
        }catch (Exception e){
            Log.e(TAG, "toJson: Error" + e);
        }
        return null ;
    }

    protected <T> T toObject(String json, Class<T> tClass){
        try{
            return new Gson().fromJson(json,tClass);
        }catch (Exception e){
            Log.e(TAG, "toObject: Error" + e);
        }
        return null ;
    }

 }
