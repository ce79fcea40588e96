/*
 * Sends a GET to /client/info with task, application, region, product, client type, OS version and
 * device details as query parameters, and reports the outcome to a Callback. dorequest builds the
 * URL from the server address supplied by Base and passes it to sendRequest. The reply arrives in
 * the OkHttp callback methods onFailure and onResponse. A transport error, a non-2xx status, a
 * JSON parse error or a non-OK result code each become onFail with a message. An OK code becomes
 * onSuccess with no payload.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetClientInfo  extends Base {
    public static final String TAG =GetClientInfo.class.getSimpleName();
    /**
     * Receives the outcome. It may be null, because every notification below is guarded and is
     * then dropped silently.
     */
    public Callback callback;
    public  GetClientInfo(Callback callback){
        this.callback=callback;
    }

    public void dorequest(String tastId,String appliId,String regionId,String prodType,String clientType,String osVersion,String deviceInfo){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // Without a builder, no request is sent and the callback is not called.
        if (urlBuilder == null) {
            return;
        }

        urlBuilder.addPathSegments("/client/info")
                .addQueryParameter("tastId", tastId)
                .addQueryParameter("appliId", appliId)
                .addQueryParameter("regionId", regionId)
                .addQueryParameter("prodType", prodType)
                .addQueryParameter("clientType", clientType)
                .addQueryParameter("osVersion", osVersion)
                .addQueryParameter("deviceInfo", deviceInfo);

        sendRequest(urlBuilder.build(),"/client/info",null,false);
        Log.d(TAG, "get captcha " + urlBuilder);
    }

    @Override
    public void onFailure(Call call, IOException e) {

        Log.d(TAG, "on call:" + call.request().url()+ " ;failure:" + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is not read on this path, so the response is closed here to release it.
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onFail("/client/info http request failed " + response.code());
            }
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        // A missing body ends handling without notifying the callback.
        if (body == null) {
            return;
        }

        // string() reads the whole body into memory and closes it, so no separate close is needed
        // afterwards.
        final String responseText = body.string();
        try {
            final Result result = Result.fromJsonString(responseText);
            // Only the envelope's code decides success. Any result payload is ignored.
            if (result.getCode() == Result.RESPONSE_OK) {
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onFail(result.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "parse response body failed." + responseText);
            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }

            e.printStackTrace();
        }
    }

    public interface Callback {
        void onSuccess();
        void onFail(String message);
    }
}
