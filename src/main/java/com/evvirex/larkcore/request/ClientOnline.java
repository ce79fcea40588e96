/*
 * Reports a client as online by posting its MAC address as a form field to /client/online, then
 * decodes the JSON reply with Result. dorequest enqueues the POST, and OkHttp answers later on a
 * worker thread through onResponse or onFailure. Both methods report to the stored Callback.
 * Success needs both a 2xx status and Result.RESPONSE_OK, and the result string is forwarded
 * unparsed.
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

public final class ClientOnline extends Base {
    public static final String TAG = "ClientOnline";

    public interface Callback {
        void onSuccess(String result);

        void onFail(String message);
    }

    public Callback callback;

    public ClientOnline(Callback callback) {
        this.callback = callback;
    }

    public void dorequest(String clientMac) {
        FormBody formBody = new FormBody.Builder()
                .add("clientMac", clientMac)

                .build();

        HttpUrl.Builder httpUrlBuilder = getServerUrl().getBuilder();
        // The path is appended to a fresh builder for each request, so the shared server address
        // stays unchanged.
        httpUrlBuilder.addPathSegments("/client/online");

        final Request request = new Request.Builder()
                .url(httpUrlBuilder.build())
                .post(formBody)
                .build();

        enqueueRequest(request);
        // This builds the URL a second time purely for the log entry.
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
                // The endpoint and the status code go into the message, for example
                // "/client/online http request failed 500".
                callback.onFail("/client/online http request failed " + response.code());
            }
            response.close();
            return;
        }

        ResponseBody body = response.body();
        // A missing body ends handling silently: neither onSuccess nor onFail is called.
        if (body == null) return;

        String responseBody = null;
        try {
            // The body is read in full and closed by string(); a second read would fail.
            responseBody = body.string();
            Result result = Result.fromJsonString(responseBody);

            // Any code other than RESPONSE_OK goes to onFail with the server's own message.
            if (result.getCode() == Result.RESPONSE_OK) {
                String jstring = result.getResult();

                if (callback != null) {
                    callback.onSuccess(jstring);
                }
            } else if (callback != null) {
                callback.onFail(result.getMessage());
            }

        } catch (JSONException e) {
            // Logs the body text that could not be parsed, together with the parser message sent
            // to onFail.
            Log.w(TAG, "parse response body failed." + responseBody);

            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        } catch (IOException e) {
            // An IOException from reading the body is rethrown unchecked instead of being reported
            // through onFail.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
