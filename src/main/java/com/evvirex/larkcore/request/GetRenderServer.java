/*
 * Fetches the render-server region list from /renderServer/regionList, with no parameters, and
 * delivers it as a RenderServerBean. dorequest sends the request through sendRequest, and the
 * OkHttp callback methods handle the reply. Unlike the requests that use Result, onResponse maps
 * the entire response text straight onto RenderServerBean. It then reads the status code and
 * message from that bean. Transport errors, non-2xx statuses, parse errors and non-OK codes all
 * become onFail.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetRenderServer  extends Base {
    public static final String TAG = GetRenderServer.class.getSimpleName();
    /**
     * May be null. Each notification is guarded, so the result is then dropped.
     */
    public Callback callback;
    public GetRenderServer(Callback callback){
        this.callback=callback;
    }
    public void dorequest(){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // Without a builder, nothing is sent and the callback stays silent.
        if (urlBuilder == null) {
            return;
        }

        urlBuilder.addPathSegments("/renderServer/regionList");

        sendRequest(urlBuilder.build(),"/renderServer/regionList",null,false);
        Log.d(TAG, "renderServer " + urlBuilder);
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
                callback.onFail("/renderServer/regionList http request failed " + response.code());
            }
            // The unread body is released by closing the response here.
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            // A missing body returns without calling the callback.
            return;
        }

        final String responseText = body.string();
        try {
            // The whole body is decoded in one step. Text that does not parse lands in the catch
            // below and becomes onFail.
            RenderServerBean renderServerBean = ToJavaBean.toJavaBean(responseText,RenderServerBean.class);
            // Compared with the same RESPONSE_OK constant that the Result-based requests use.
            if (renderServerBean.getCode() == Result.RESPONSE_OK) {
                if (callback != null) {
                    // The callback receives the full bean, code and message included, not just the
                    // region data.
                    callback.onSuccess(renderServerBean);
                }
            } else {
                if (callback != null) {
                    callback.onFail(renderServerBean.getMessage());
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
        void onSuccess(RenderServerBean renderServerBean);
        void onFail(String message);
    }
}
