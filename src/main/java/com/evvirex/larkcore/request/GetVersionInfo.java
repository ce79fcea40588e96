/*
 * Calls /getVersionInfo with no parameters and turns the reply into a VersionInfoBean for a
 * Callback. dorequest sends the request through sendRequest, and the OkHttp callback methods
 * onFailure and onResponse handle the reply. The body is first parsed as a Result envelope. On an
 * OK code, the bean is decoded from the envelope's message field. Transport errors, non-2xx
 * statuses, JSON errors and non-OK codes reach onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.VersionInfoBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetVersionInfo extends Base{
    public static final String TAG = GetVersionInfo.class.getSimpleName();
    /**
     * May be null, in which case each outcome is dropped.
     */
    public Callback callback;
    public GetVersionInfo(Callback callback){
        this.callback=callback;
    }
    public void dorequest(){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // Without a builder, no request is sent.
        if (urlBuilder == null) {
            return;
        }

        urlBuilder.addPathSegments("/getVersionInfo");

        sendRequest(urlBuilder.build(),"/getVersionInfo",null,false);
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
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onFail("/getVersionInfo http request failed " + response.code());
            }
            // The body stays unread here, so the response is closed to release it.
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            // Returns silently when no body is present.
            return;
        }

        final String responseText = body.string();
        try {
            final Result result = Result.fromJsonString(responseText);
            if (result.getCode() == Result.RESPONSE_OK) {
                // The version data is read from the message field. On the non-OK branch below, the
                // same field is passed on as the error text.
                String ver = result.getMessage();
                if (callback != null) {
                    // A JSONException thrown by this conversion is caught below and reported
                    // through onFail.
                    callback.onSuccess(ToJavaBean.toJavaBean(ver,VersionInfoBean.class));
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
        void onSuccess(VersionInfoBean versionInfoBean);
        void onFail(String message);
    }
}
