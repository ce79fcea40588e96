package com.evvirex.larkcore;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * WebSocket to the render server at ws://server:port/wsPath. Sending, keep-alive, closing and the
 * observer callbacks work as in ImSocketChannel; binary messages go out through send(byte[]).
 */
public class WebSocketChannel extends ImSocketChannel {

    public WebSocketChannel(SocketChannelObserver observer) {
        super(observer, null);
    }

    @Override
    public void connect(String server, String wsPath, int port) {
        open("ws://" + server + ":" + port + "/" + wsPath);
    }

    /**
     * Returns at once; connected stays false until onOpen, so earlier sends are dropped.
     */
    public void open(String url) {
        synchronized (lock) {
            this.url = url;
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .build();
            Log.d("WebSocketChannel", "connect to " + url);
            webSocket = okHttpClient.newWebSocket(new Request.Builder().url(url).build(), socketListener);
        }
    }
}
