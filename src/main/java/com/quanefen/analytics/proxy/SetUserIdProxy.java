/*
 * Posts a SetUserIdInfoReq as JSON to /api/user/set_user_id and hands the parsed SetUserIdInfoRes,
 * or null, to the callback. The request is enqueued, so the method returns at once and the
 * callback runs later on an OkHttp worker thread. Failures at any stage, from building the request
 * to parsing the reply, are logged and reported as null; nothing is stored for retry.
 */
package com.quanefen.analytics.proxy;

import android.util.Log;

import com.quanefen.analytics.entity.SetUserIdInfoReq;
import com.quanefen.analytics.entity.SetUserIdInfoRes;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SetUserIdProxy extends BaseProxy{
    public void reqSetUserIdInfo(SetUserIdInfoReq req, IReqComplete<SetUserIdInfoRes> iReqComplete){
        try{
            String json = toJson(req) ;
            // An empty JSON string skips the request, and the callback is then never called.
            if (!json.isEmpty()){
                OkHttpClient  client = new OkHttpClient();
                MediaType type = MediaType.Companion.parse("application/json;charset=utf8");
                RequestBody requestBody = RequestBody.Companion.create(json,type);
                Request request = new Request.Builder()
                        .url(getUrl("/api/user/set_user_id"))
                        .post(requestBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "reqSetUserIdInfo onFailure: " + e);
                        if(iReqComplete != null){
                            iReqComplete.onComplete(null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String resultJson = Objects.requireNonNull(response.body()).string();
                        Log.d(TAG, "reqSetUserIdInfo onResponse: " + response.code() + " resultJson: " +resultJson);
                        // A non-2xx status gives null even when the body holds a readable error
                        // message, because the body is only logged.
                        if(!response.isSuccessful()){
                            if(iReqComplete != null){
                                iReqComplete.onComplete(null);
                            }
                            return;
                        }
                        try{
                            // toObject returns null on malformed JSON instead of throwing, so this
                            // path forwards null as well; the catch below is reached mainly when
                            // the callback itself throws.
                            SetUserIdInfoRes res = toObject(resultJson,SetUserIdInfoRes.class);
                            if(iReqComplete != null){
                                iReqComplete.onComplete(res);
                            }
                        }catch (Exception e ){
                            Log.e(TAG, "reqSetUserIdInfo onResponse Json Exception: " + e );
                            if(iReqComplete != null){
                                iReqComplete.onComplete(null);
                            }
                        }

                    }
                });

            }
        }catch (Exception e ){
            Log.e(TAG, "reqSetUserIdInfo Http Exception: " + e );
            if(iReqComplete != null){
                iReqComplete.onComplete(null);
            }
        }
    }
}
