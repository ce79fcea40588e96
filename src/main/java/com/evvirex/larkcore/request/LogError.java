/*
 * Reports an error to the server by POSTing errorCode, errorMsg, params and clientMac as a form to
 * /client/log/error. Unlike the GET requests, dorequest builds the full Request itself and hands
 * it to enqueueRequest instead of sendRequest. The OkHttp callback methods onFailure and
 * onResponse then handle the reply. An OK result code hands the envelope's message to onSuccess.
 * Transport errors, non-2xx statuses, JSON errors and other codes go to onFail.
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

public final class LogError extends Base{
    public static final String TAG = LogError.class.getSimpleName();
    /**
     * May be null. Each notification is guarded.
     */
    public Callback callback;
    public LogError(Callback callback){
        this.callback=callback;
    }
    public   void dorequest(String errorCode,String errorMsg,String params,String clientMac){
        // The four values are form-encoded and sent in the request body, not in the URL.
        FormBody formBody = new FormBody.Builder()
                .add("errorCode",errorCode)
                .add("errorMsg",errorMsg)
                .add("params",params)
                .add("clientMac", clientMac)
                .build();
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        urlBuilder.addPathSegments("/client/log/error")
        ;
        // A POST with the form body. The URL holds only the path.
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(formBody)
                .build();
        enqueueRequest(request);
        // Logs the full target URL at error level.
        Log.e("URL",String.valueOf(urlBuilder.build()));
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
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onFail("/client/log/error http request failed " + response.code());
            }
            // The body is unread on this path, so the response is closed here.
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            // With no body, handling stops and no callback runs.
            return;
        }

        final String responseText = body.string();
        try {
            final Result result = Result.fromJsonString(responseText);
            if (result.getCode() == Result.RESPONSE_OK) {
                if (callback != null) {
                    // Success passes on the envelope's message. Any result field is ignored.
                    callback.onSuccess(result.getMessage());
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
        void onSuccess(String message);
        void onFail(String message);
    }
}
