/*
 * Base for the HTTP request classes, and also the OkHttp callback for every call it enqueues.
 * Subclasses override onResponse and onFailure to handle their results. All instances share one
 * static server-address holder, and each instance has its own OkHttpClient. sendRequest sends a
 * GET either on the calling thread or through the dispatcher, and both routes end in the same two
 * callback methods.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Base implements Callback {
    /**
     * This holder is shared by every request object. After releaseUrl, getServerUrl creates a new
     * instance, so settings applied before the release are not carried over.
     */
    public static ServerUrl serverUrl = new ServerUrl();
    public OkHttpClient client;

    /**
     * The dispatcher allows at most 8 asynchronous calls in total and 8 per host; any further
     * enqueued calls wait in its queue.
     */
    public Base() {
        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .build();
        client.dispatcher().setMaxRequestsPerHost(8);
        client.dispatcher().setMaxRequests(8);
    }

    public static ServerUrl getServerUrl() {
        if (serverUrl == null) {
            serverUrl = new ServerUrl();
        }

        return serverUrl;
    }

    public static void releaseUrl() {
        serverUrl = null;
    }

    public static void setServerAddr(String server) {
        getServerUrl().updateServerAddr(server);
    }

    public static void setServerAddr(boolean https, String server) {
        getServerUrl().updateServerAddr(https, server);
    }

    public static void setUseSecurityProtocol(boolean value) {
        getServerUrl().setUseSecurityProtocol(value);
    }

    /**
     * A null URL is only logged: neither onResponse nor onFailure runs. The tag is attached to the
     * request so that onFailure can name the call in its log.
     */
    public void sendRequest(HttpUrl httpUrl, String tag, Callback callback, boolean sync) {
        if (httpUrl == null) {
            Log.d("RequestBase", "server addr is empty");
            return;
        }

        Request request;
        try {
            Request.Builder builder = new Request.Builder();
            // Asks the server to close the connection after this response instead of keeping it
            // open for reuse.
            builder.addHeader("Connection", "close");
            builder.url(httpUrl).get()
                    .tag(tag);

            request = builder.build();
        } catch (Exception e) {
            Log.d("RequestBase", httpUrl.toString() + " request fialed:" + e.getMessage());
            return;
        }

        Call call = client.newCall(request);

        // A synchronous call blocks the caller until the response arrives, and any IOException is
        // routed to onFailure. An asynchronous call reports back later on an OkHttp worker thread.
        if (sync) {
            try {
                onResponse(call, call.execute());
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
            }
        } else {
            call.enqueue(this);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("RequestBase", "call: " + call.request().tag() + ";failure.");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
    }

    /**
     * Used for prebuilt requests such as POSTs; this object receives the result through its own
     * callback methods.
     */
    public void enqueueRequest(Request request) {
        Call call = client.newCall(request);
        call.enqueue(this);
    }
}
