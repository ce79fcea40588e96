/*
 * Asks /client/getRunMode for the run mode of the client identified by a MAC address, and returns
 * the decoded GetRunModeBean to a Callback. dorequest adds clientMac as the only query parameter
 * and sends the request through sendRequest. onResponse decodes the whole body into GetRunModeBean
 * and checks that bean's own code against RESPONSE_OK. An OK code hands the bean to onSuccess.
 * Transport errors, non-2xx statuses, parse errors and non-OK codes become onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetRunMode extends Base{
    public static final String TAG = GetRunMode.class.getSimpleName();
    /**
     * May be null. Every notification checks for that first.
     */
    public Callback callback;
    public GetRunMode(Callback callback){
        this.callback=callback;
    }
    public void dorequest(String clientMac){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // Without a builder, no request is made.
        if (urlBuilder == null) {
            return;
        }
        urlBuilder.addPathSegments("/client/getRunMode")
                .addQueryParameter("clientMac", clientMac);

        sendRequest(urlBuilder.build(),"/client/getRunMode",null,false);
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
                callback.onFail("/client/getRunMode http request failed " + response.code());
            }
            // The body is not consumed on this path, so the response is closed to free it.
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            // Ends without any callback when the body is absent.
            return;
        }

        final String responseText = body.string();
        try {
            // Unlike a Result envelope, the bean is built from the complete response text and
            // carries the code and message itself.
            final GetRunModeBean result = ToJavaBean.toJavaBean(responseText,GetRunModeBean.class);
            if (result.getCode() == Result.RESPONSE_OK) {
                if (callback != null) {
                    // The same bean whose code was just checked is passed on as is.
                    callback.onSuccess(result);
                }
            } else {
                if (callback != null) {
                    callback.onFail(result.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "parse response body failed." + responseText);
            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }
        }
    }

    public interface Callback {
        void onSuccess(GetRunModeBean runModeBean);
        void onFail(String message);
    }
}
