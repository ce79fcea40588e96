/*
 * Sends a device resource report as a form POST to the server's /client/reportResource path and
 * turns the reply into a single callback. The report holds memory, disk, SD card and battery
 * readings plus the client's identity. The request is built from the shared server URL and queued
 * through Base. onResponse or onFailure then unwraps the Result envelope. A null callback is
 * tolerated: the reply is still processed but not reported.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class ReportResource extends Base {

    public static final String TAG = "ReportResource";

    public Callback callback;

    public interface Callback {

        void onSuccess(String ret);

        void onFail(String error);
    }
    public ReportResource(Callback callback) {
        this.callback = callback;
    }

    /**
     * All eleven values are sent as form fields named after their parameters. The call returns
     * before any reply, which arrives later through the Callback.
     */
    public void dorequest(String clientMac,String clientBrand,String memTotal,String memUsed,String diskTotal,String diskUsed,String sdTotal,String sdUsed,String batteryHead,
                          String batteryHandLeft,String batteryHandRight)
    {
        FormBody formBody = new FormBody.Builder()
                .add("clientMac",clientMac)
                .add("clientBrand",clientBrand)
                .add("memTotal",memTotal)
                .add("memUsed",memUsed)
                .add("diskTotal",diskTotal)
                .add("diskUsed",diskUsed)
                .add("sdTotal",sdTotal)
                .add("sdUsed",sdUsed)
                .add("batteryHead",batteryHead)
                .add("batteryHandLeft",batteryHandLeft)
                .add("batteryHandRight",batteryHandRight)
                .build();
        // The builder already carries the server's scheme, host, port and language query, and the
        // report path is appended to it.
        HttpUrl.Builder builder = Base.getServerUrl().getBuilder();
        builder.addPathSegments("/client/reportResource");
        enqueueRequest(new Request.Builder().url(builder.build()).post(formBody).build());
        Log.e("URL", String.valueOf(builder.build()));

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status is reported with its code, and the response is closed because its body
        // will not be read.
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onFail("/client/reportResource http request failed " + response.code());
            }
            response.close();
            return;
        }
        ResponseBody body = response.body();
        // With no body, neither callback runs.
        if (body == null) {
            return;
        }
        String responseBody = null;
        try {
            responseBody = body.string();
            Result ret = Result.fromJsonString(responseBody);
            // Only code 1000 counts as success. Any other code, including the 0 used when "code"
            // is absent, passes the server's message to onFail.
            if (ret.getCode() == Result.RESPONSE_OK) {
                String result = ret.getResult();
                if (callback != null) {
                    callback.onSuccess(result);
                }
            } else {
                if (callback != null) {
                    callback.onFail(ret.getMessage());
                }
            }
        } catch (JSONException e) {
            // A body that is not JSON ends in onFail with the parser's message.
            Log.w(TAG, "parse response body failed." + responseBody);
            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }
}
