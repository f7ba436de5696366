/*
 * Posts the init request as JSON to /api/user/init and hands the parsed InitInfoRes to the
 * caller's callback. The call is enqueued, so reqInit returns at once and the callback runs later
 * on an OkHttp worker thread. A network failure, a non-2xx status, a parse error or an exception
 * while building the request each give null to the callback, which may itself be null.
 */
package com.quanefen.analytics.proxy;

import android.util.Log;

import com.quanefen.analytics.entity.InitInfoReq;
import com.quanefen.analytics.entity.InitInfoRes;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class InitProxy extends  BaseProxy{

    public void reqInit(InitInfoReq initInfoReq, IReqComplete<InitInfoRes> iReqComplete){
        try{
            String json = toJson(initInfoReq) ;
            // The request is sent only for a non-empty JSON string; otherwise nothing is sent and
            // the callback is never called.
            if (!json.isEmpty()){
                OkHttpClient  client = new OkHttpClient();
                MediaType type = MediaType.Companion.parse("application/json;charset=utf8");
                RequestBody requestBody = RequestBody.Companion.create(json,type);
                Request request = new Request.Builder()
                        .url(getUrl("/api/user/init"))
                        .post(requestBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "reqInit onFailure: " + e);
                        if(iReqComplete != null){
                            iReqComplete.onComplete(null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read in full before the status check, so error replies are
                        // logged too. A missing body makes requireNonNull throw out of onResponse,
                        // and the callback is skipped.
                        String resultJson = Objects.requireNonNull(response.body()).string();
                        Log.d(TAG, "reqInit onResponse: " + response.code() + " resultJson: " +resultJson);
                        if(!response.isSuccessful()){
                            if(iReqComplete != null){
                                iReqComplete.onComplete(null);
                            }
                            return;
                        }
                        try{
                            // toObject catches Gson errors itself and returns null, so a malformed
                            // reply reaches the callback as null through this branch and not
                            // through the catch below.
                            InitInfoRes res = toObject(resultJson,InitInfoRes.class);
                            if(iReqComplete != null){
                                iReqComplete.onComplete(res);
                            }
                        }catch (Exception e ){
                            Log.e(TAG, "reqInit onResponse Json Exception: " + e );

                            if(iReqComplete != null){
                                iReqComplete.onComplete(null);
                            }
                        }

                    }
                });

            }
        }catch (Exception e ){
            Log.e(TAG, "reqInit Http Exception: " + e );
            if(iReqComplete != null){
                iReqComplete.onComplete(null);
            }
        }
    }


}
