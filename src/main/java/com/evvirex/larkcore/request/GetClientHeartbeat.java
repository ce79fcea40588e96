/*
 * Sends one heartbeat for a client MAC address and reports the server's answer through Callback.
 * dorequest puts the MAC into the clientMac query parameter. onResponse unwraps the Result
 * envelope and passes its message to onSuccess or onFail, depending on the code.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetClientHeartbeat extends Base {
    public final static String logTag = GetClientHeartbeat.class.getSimpleName();
    public Callback callback;

    public interface Callback {
        void onSuccess(String   ms);
        void onFail(String errorMs);
    }

    public GetClientHeartbeat(Callback cb) {
        callback = cb;
    }

    public void dorequest(String  clientmac) {
        HttpUrl.Builder build = getServerUrl().getBuilder();
        // Without a builder, nothing is sent and no callback runs.
        if (build == null) {
            return;
        }
        build.addPathSegments("/client/heartbeat")
          .addQueryParameter("clientMac",clientmac);
        sendRequest(build.build(), "/client/heartbeat", null, false);
        Log.d(logTag, "get captcha " + build);

    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(logTag, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {
             final ResponseBody responseBody = response.body();
             // A successful reply with no body ends here without calling either callback method.
             if (responseBody == null) {
                return;
             }
             final String body_resp = responseBody.string();
             try {
                 Result result = Result.fromJsonString(body_resp);
                 // Both outcomes pass the envelope's message text, so onSuccess and onFail receive
                 // the same field, told apart only by the code.
                 if (result.getCode() == Result.RESPONSE_OK) {
                    if (callback != null) {
                        callback.onSuccess(result.getMessage());
                    }
                 }
                 else{
                    if (callback != null) {
                        callback.onFail(result.getMessage());
                    }
                 }
             }
             catch (JSONException e) {
                Log.w(logTag, "parse response body failed." + body_resp);
                if (callback != null) {
                    callback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
             }
        } else {
            // 请求失败
            if (callback != null) {
                // A non-2xx reply reports its status code, e.g. 503 gives "/client/heartbeat http
                // request failed 503", and the response is then closed.
                callback.onFail("/client/heartbeat http request failed " + response.code());
            }
            response.close();
        }
    }

}
