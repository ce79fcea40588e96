/*
 * Requests a room code from the server's /getRoomCode path and hands the reply to a Callback. The
 * callback can be set in the constructor or in getRoomCode; a later non-null argument replaces the
 * earlier one. onResponse unwraps the Result envelope and prefers the result field, falling back
 * to the message.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

public class RoomCode extends Base {

    public interface Callback {

        void onSuccess(String ret);

        void onFail(String error);
    }
    public Callback callback;

    public RoomCode(Callback callback)
    {
        this.callback = callback;
    }

    public RoomCode()
    {

    }

    /**
     * A null argument keeps the callback set earlier. When no server address is set, getBuilder
     * returns null, so no request is sent and no callback runs.
     */
    public void getRoomCode(Callback callback){
        Log.e("getRoomCode","inside");
        if (callback != null ) {
            this.callback = callback;
        }
        HttpUrl.Builder builder = Base.getServerUrl().getBuilder();
        if (builder != null) {
            Log.e("getRoomCode","builder");
            builder.addEncodedPathSegments("/getRoomCode");
            sendRequest(builder.build(), "/getRoomCode", null, false);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.e("getRoomCode","onResponse");
        // Without a callback, the response is closed and dropped without being read.
        if (callback == null) {
            Log.d("RoomCode", "start logo with out callback.");
            response.close();
            return;
        }
        if (!response.isSuccessful()) {
            callback.onFail("http request failed " + response.code());
            response.close();
            return;
        }
        ResponseBody body = response.body();
        // With no body, neither callback runs.
        if (body == null) {
            return;
        }
        String responseBody = null;
        try {
            responseBody = body.string();
            Result ret = Result.fromJsonString(responseBody);
            if (ret.getCode() == Result.RESPONSE_OK) {
                if (callback != null) {
                    // On success the result is passed when it is non-empty, otherwise the message;
                    // for example {"code":1000,"message":"ok"} gives onSuccess("ok").
                    if (ret.getResult() != null && !ret.getResult().equals("")) {
                        callback.onSuccess(ret.getResult());
                    } else {
                        callback.onSuccess(ret.getMessage());
                    }
                }
            } else {
                if (callback != null) {
                    callback.onFail(ret.getMessage());
                }
            }
        } catch (JSONException e) {
            // A body that is not JSON ends in onFail with the parser's message.
            Log.w("RoomCode", "parse response body failed." + responseBody);
            if (callback != null) {
                callback.onFail(e.getLocalizedMessage());
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("RoomCode", "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }


}
