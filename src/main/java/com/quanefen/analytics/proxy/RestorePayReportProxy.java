/*
 * Resends all queued payment reports in one request to /api/product/restore_pay_report, then
 * removes the sent entries from the queue. It reads the queue through BaseProxy, decodes each
 * stored JSON string, stamps it with the given user id and posts the list as a single JSON array.
 * No callback is offered; results are only logged.
 */
package com.quanefen.analytics.proxy;

import android.content.Context;
import android.util.Log;

import com.quanefen.analytics.entity.PayInfoReq;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestorePayReportProxy extends BaseProxy{

    public void reqRestorePayReport(Context context,int user_id){
        try {
            Set<String> data = getRestorePayReportData(context);
            Log.d(TAG, "reqRestorePayReport: size -> " + data.size());
            // An empty queue sends nothing, so calling this often costs only a preferences read.
            if(data.size() == 0){
                return;
            }
            List<PayInfoReq> payInfoReqList = new ArrayList<>();
            for (String itemJson:data){
                PayInfoReq payInfoReq = toObject(itemJson,PayInfoReq.class);
                // Each stored report takes the current user id in place of the one it was saved
                // with. Two entries that differ only in user_id stay separate strings in the set
                // but are sent with equal contents.
                payInfoReq.user_id = user_id;
                payInfoReqList.add(payInfoReq);
            }

            String json = toJson(payInfoReqList);
            OkHttpClient client = new OkHttpClient();
            MediaType type = MediaType.Companion.parse("application/json;charset=utf8");
            RequestBody requestBody = RequestBody.Companion.create(json,type);

            Request request = new Request.Builder()
                    .url(getUrl("/api/product/restore_pay_report"))
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "reqRestorePayReport onFailure: " + e );
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String resultJson = Objects.requireNonNull(response.body()).string();
                    Log.d(TAG, "reqRestorePayReport onResponse: " + response.code() + " resultJson: " + resultJson);
                    // The sent reports are cleared on any 2xx reply and also on 500. Other statuses
                    // and onFailure keep them for a later call.
                    if(!response.isSuccessful() &&  response.code() != 500){
                        return;
                    }

                    // Passes the same set that was read and sent, so reports queued while this
                    // request was in flight stay for the next call.
                    clearRestorePayReportData(context, data);
                }
            });

        }catch (Exception e){
            Log.e(TAG, "reqRestorePayReport Http Exception: " + e );
        }
    }
}
