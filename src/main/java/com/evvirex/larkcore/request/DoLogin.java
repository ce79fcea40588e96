/*
 * Logs a user in by posting the account, password and captcha answer as form fields to /doLogin,
 * with the captcha id sent as a header. dorequest builds the request with its own headers and
 * enqueues it through Base. On a 2xx reply whose Result code is OK, the result string is converted
 * into a LoginBean and passed to onSuccess. A transport error, a bad status, a non-OK code or an
 * unparsable reply each reach onFail instead.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.request.Bean.LoginBean;
import com.evvirex.larkcore.unit.ToJavaBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public final class DoLogin extends Base {
    public static final String TAG = "DoLogin";

    public interface Callback {
        void onSuccess(LoginBean loginBean);

        void onFail(String message);
    }

    public Callback callback;

    public DoLogin(Callback callback) {
        this.callback = callback;
    }

    public void dorequest(String account, String pwd, String code,String captchaId) {
        // Logs the captcha answer and id, joined by an underscore.
        Log.e("dologin",code+"_"+captchaId);
        FormBody formBody = new FormBody.Builder()
                .add("loginId", account)
                .add("password", pwd)
                .add("captcha", code)
                .build();

        HttpUrl.Builder httpUrlBuilder = getServerUrl().getBuilder();
        httpUrlBuilder.addPathSegments("/doLogin");

        Request.Builder builder=new Request.Builder();
        // The captcha id travels in a header rather than in the form body. Connection: close asks
        // the server not to keep the connection open.
        builder.addHeader("captchaId",captchaId);
        builder.addHeader("Connection", "close");
        final Request request = builder
                .url(httpUrlBuilder.build())
                .post(formBody).build();

        // Goes through enqueueRequest rather than sendRequest, because sendRequest only builds GET
        // requests.
        enqueueRequest(request);
        Log.e("URL", String.valueOf(httpUrlBuilder.build()));
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());

        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) {

        if (!response.isSuccessful()) {

            if (callback != null) {
                // The endpoint is named in the message so the caller can tell which request
                // failed, for example "/doLogin http request failed 403".
                callback.onFail("/doLogin http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        // A missing body means neither callback method runs.
        if (body == null) return;
        String responseBody = null;

        try {
            // The body is read and closed here; it cannot be read again.
            responseBody = body.string();
            Result result = Result.fromJsonString(responseBody);
            if (result.getCode() == Result.RESPONSE_OK) {
                String jstring = result.getResult();
                // The result string is converted into LoginBean by ToJavaBean. Only the envelope
                // is parsed with org.json before this step.
                LoginBean loginBean = ToJavaBean.toJavaBean(jstring,LoginBean.class);
                if (callback != null) {
                    callback.onSuccess(loginBean);
                }
            } else if (callback != null) {
                // A non-OK code passes the server's message to the caller unchanged.
                callback.onFail(result.getMessage());
            }

        } catch (JSONException e) {
            // A JSONException from the envelope parse is logged with the raw body and then
            // reported through onFail.
            Log.w(TAG, "parse response body failed." + responseBody);

            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        } catch (IOException e) {
            // An I/O failure while reading the body is rethrown unchecked, so the callback never
            // hears about it.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
