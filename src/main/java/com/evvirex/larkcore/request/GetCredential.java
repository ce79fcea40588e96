/*
 * Looks up a credential by sending an authorization value to /credential/search, then hands the
 * decoded CredentialBean to a Callback. doget builds the URL and sends it through sendRequest. The
 * OkHttp callback methods onFailure and onResponse then report the outcome. On an OK result code,
 * the envelope's result string is converted by ToJavaBean into a CredentialBean. A transport
 * error, a non-2xx status, a non-OK code or a JSON error becomes onFail instead.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class GetCredential extends Base {
    public static final String TAG = GetCredential.class.getSimpleName();
    /**
     * May be null, in which case every notification is skipped.
     */
    public Callback callback;
    public GetCredential(Callback callback){
        this.callback=callback;
    }
    public void doget(String authorization){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        // Without a builder, nothing is sent or logged.
        if (urlBuilder == null) {
            return;
        }
        urlBuilder.addPathSegments("/credential/search")
                .addQueryParameter("authorization", authorization);

        sendRequest(urlBuilder.build(),"/credential/search",null,false);
        // the query carries the authorization token, so only the path is logged
        Log.d(TAG, "get captcha " + urlBuilder.build().encodedPath());
    }
    @Override
    public void onFailure(Call call, IOException e) {

        // Only the path is logged here, for the same reason as in doget.
        Log.d(TAG, "on call:" + call.request().url().encodedPath()+ " ;failure:" + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (callback != null) {
                callback.onFail("/credential/search http request failed " + response.code());
            }
            // The body is left unread on this path, so the response is closed explicitly.
            response.close();
            return;
        }

        final ResponseBody body = response.body();
        // Returns without notifying the callback.
        if (body == null) {
            return;
        }

        final String responseText = body.string();
        try {
            final Result result = Result.fromJsonString(responseText);
            if (result.getCode() == Result.RESPONSE_OK) {
                if (callback != null) {
                    // Conversion happens only for an OK code. It is the envelope's result string,
                    // not the whole response text, that maps onto CredentialBean.
                    callback.onSuccess(ToJavaBean.toJavaBean(result.getResult(),CredentialBean.class));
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
        void onSuccess(CredentialBean credential);
        void onFail(String message);
    }
}
