/*
 * Requests a captcha image and returns it along with the captchaId response header. The base64
 * argument is sent as a query parameter and also stored in base64Mode, which onResponse reads to
 * choose how to decode the reply. The value "1" means a JSON envelope whose message text goes to
 * the String overload of onSuccess; any other value sends the raw body bytes to the byte[]
 * overload. A later getcaptcha call overwrites base64Mode for replies still pending.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetCaptcha extends Base {
    public final static String logTag = GetCaptcha.class.getSimpleName();
    public String base64Mode = "";
    public Callback callback;

    public interface Callback {
        void onSuccess(String base64, String captchaId);
        void onSuccess(byte[] data, String captchaId);
        void onFail(String errorMs);
    }

    public GetCaptcha(Callback cb) {
        callback = cb;
    }

    public void getcaptcha(String base64) {
        base64Mode = base64;
        HttpUrl.Builder build = getServerUrl().getBuilder();
        if (build == null) {
            return;
        }
        build.addPathSegments("/captcha")
          .addQueryParameter("base64", base64);
        sendRequest(build.build(), "/captcha", null, false);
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
             // OkHttp's header returns null when the header is absent, so captchaId may be null in
             // either onSuccess overload.
             String captchaId = response. header ("captchaId");
             // The stored mode must equal the exact text "1"; values such as "true" or "01" take
             // the raw-bytes branch.
             if(base64Mode.equals("1")){
                 final ResponseBody responseBody = response.body();
                 if (responseBody == null) {
                     return;
                 }
                 final String body_resp = responseBody.string();
                 try {
                     Result result = Result.fromJsonString(body_resp);
                     if (result.getCode() == Result.RESPONSE_OK) {
                        // The captcha text is taken from the envelope's message, not from its
                        // result field.
                        String body = result.getMessage();
                        if (callback != null) {
                            callback.onSuccess(body,captchaId);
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
             }
             else {
                byte[] body = response.body().bytes();
                if (callback != null) {
                    callback.onSuccess(body,captchaId);
                }
             }
        } else {
            // 请求失败
            if (callback != null) {
                callback.onFail("/captcha http request failed " + response.code());
            }
            response.close();
        }
    }
}
