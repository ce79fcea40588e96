/*
 * Fetches one task by its id from /taskInfo/getTask and passes the envelope's result to a Callback
 * as a raw string. dorequest adds taskId as the only query parameter and sends the request through
 * sendRequest. The OkHttp callback methods handle the reply. An OK result code leads to onSuccess.
 * A transport error, a non-2xx status, a JSON parse error or any other code leads to onFail with a
 * message.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetTask extends Base {
    public static final String TAG = GetTask.class.getSimpleName();
    /**
     * May be null. All notifications are guarded.
     */
    public Callback callback;
    public  GetTask(Callback callback){
        this.callback=callback;
    }
    public void dorequest(String taskId){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // Without a builder, nothing is sent.
        if (urlBuilder == null) {
            return;
        }

        urlBuilder.addPathSegments("/taskInfo/getTask")
                .addQueryParameter("taskId", taskId);

        sendRequest(urlBuilder.build(),"/taskInfo/getTask",null,false);
        Log.d(TAG, "get task " + urlBuilder);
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
                callback.onFail("/taskInfo/getTask http request failed " + response.code());
            }
            // The response is closed here because its body is never read on this path.
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            // A missing body returns without notifying anyone.
            return;
        }

        final String responseText = body.string();
        try {
            final Result result = Result.fromJsonString(responseText);
            if (result.getCode() == Result.RESPONSE_OK) {
                // The result is passed on as text, so any structure inside it is for the callback
                // to parse. It may be null if the envelope had no result.
                String taskResult = result.getResult();
                if (callback != null) {
                    callback.onSuccess(taskResult);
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
        void onSuccess(String task);
        void onFail(String message);
    }
}
