/*
 * Downloads an image from a path on the configured server and decodes it into a Bitmap. getBitmap
 * stores the callback, builds the URL and issues an asynchronous GET through Base. OkHttp then
 * calls onResponse or onFailure, and these forward either the Bitmap or an error message to the
 * stored callback on a worker thread.
 */
package com.evvirex.larkcore.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BitmapLoader extends Base {
    /**
     * Image paths relative to the server root, meant to be passed as the constructor's path.
     */
    static public String IMAGE_START_LOGO="/images/start_logo.png";
    static public String IMAGE_FOOTER_LOGO="/images/footer.png";
    public String path = "";

    public interface Callback {
        void onSuccess(Bitmap bitmap);
        void onFail(String message);
    }

    public Callback callback = null;

    public BitmapLoader(String path) {
        this.path = path;
    }

    public BitmapLoader(String path, Callback callback) {
        this.path = path;
        this.callback = callback;
    }

    public void getBitmap(Callback cb) {
        callback = cb;

        HttpUrl.Builder builder = getServerUrl().getBuilder();

        // When no server builder is available, no request is sent and the callback is never
        // invoked.
        if (builder != null) {
            builder.addEncodedPathSegments(path);
            HttpUrl url = builder.build();
            // The path doubles as the request tag, so failure logs show which image was being
            // loaded.
            sendRequest(url, path, null, false);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d("StartLogo", "call start appinfo failed." + e.getLocalizedMessage());

        if (callback != null)
            callback.onFail(e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (callback == null) {
            Log.d("StartLogo", "start logo with out callback.");
            // Closing the response releases the connection even though nobody consumes the image.
            response.close();
            return;
        }

        if (!response.isSuccessful()) {
            // The status code goes into the message, so a 404 gives "http request failed 404".
            callback.onFail("http request failed " + response.code());
            response.close();
            return;
        }

        ResponseBody body = response.body();
        if (body != null) {
            // decodeStream returns null for data it cannot decode, and that case is reported
            // through onFail instead of onSuccess.
            Bitmap logo = BitmapFactory.decodeStream(body.byteStream());
            body.close();
            if (logo != null) {
                callback.onSuccess(logo);
            }
            else
                callback.onFail("decode stream failed.");
        }
    }
}
