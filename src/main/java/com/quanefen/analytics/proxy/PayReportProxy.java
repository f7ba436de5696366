/*
 * Posts one payment report as JSON to /api/product/pay_report and passes the parsed PayInfoRes, or
 * null, to the callback on an OkHttp worker thread. When the server answers with a non-2xx status,
 * the report is also saved to the retry queue in BaseProxy, which RestorePayReportProxy later
 * resends. Network failures, parse errors and exceptions while building the request give null
 * without saving the report.
 */
package com.quanefen.analytics.proxy;

import android.content.Context;
import android.util.Log;

import com.quanefen.analytics.entity.PayInfoReq;
import com.quanefen.analytics.entity.PayInfoRes;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PayReportProxy extends BaseProxy{

    /**
     * The callback keeps the context so the report can be queued in SharedPreferences after the
     * reply arrives.
     */
    public void reqPayReport(Context context,PayInfoReq payInfoReq, IReqComplete<PayInfoRes> iReqComplete){
        try{
            String json = toJson(payInfoReq) ;
            // An empty JSON string means nothing is sent and the callback is never called.
            if (!json.isEmpty()){
                OkHttpClient client = new OkHttpClient();
                MediaType type = MediaType.Companion.parse("application/json;charset=utf8");
                RequestBody requestBody = RequestBody.Companion.create(json,type);
                Request request = new Request.Builder()
                        .url(getUrl("/api/product/pay_report"))
                        .post(requestBody)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "reqPayProxy onFailure: " +e  );
                        if(iReqComplete != null){
                            iReqComplete.onComplete(null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resultJson = Objects.requireNonNull(response.body()).string();
                        Log.d(TAG, "reqPayProxy onResponse: " + response.code() + " resultJson: " + resultJson);
                        if(!response.isSuccessful()){
                            // The report is queued before the callback fires. apply() updates the
                            // in-memory preferences at once, so a read made from inside the
                            // callback already sees this report.
                            addRestorePayReportData(context,payInfoReq);
                            if(iReqComplete != null){
                                iReqComplete.onComplete(null);
                            }
                            return;
                        }

                        try{
                            // A malformed reply becomes null inside toObject and is passed on as
                            // null; the report is not queued in that case.
                            PayInfoRes payInfoRes = toObject(resultJson,PayInfoRes.class);
                            if(iReqComplete != null){
                                iReqComplete.onComplete(payInfoRes);
                            }
                        } catch (Exception e){
                            Log.e(TAG, "reqPayProxy onResponse Json Exception: " + e  );
                            if(iReqComplete != null){
                                iReqComplete.onComplete(null);
                            }
                        }

                    }
                });

            }
        }catch (Exception e ){
            Log.e(TAG, "reqPayProxy Http Exception: " + e  );
            if(iReqComplete != null){
                iReqComplete.onComplete(null);
            }
        }
    }
}
