/*
 * Keeps one OkHttp WebSocket to the server's imServer endpoint, with the device MAC as the
 * clientMac query parameter. Socket events are forwarded to the observer passed to the base class.
 * connect() builds a ws or wss URL from Base's server URL and opens the socket. The listener sets
 * connected on open and clears it for the current socket. Every send path ends in the two locked
 * send overloads, which drop the message unless a socket exists and connected is true.
 */
package com.evvirex.larkcore;

import android.content.Context;
import android.util.Log;

import com.evvirex.larkcore.request.Base;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class ImSocketChannel extends SocketChannelBase{

    public static final String IM_MESSAGE_TYPE_KEEPALIVE = "000";
    public static final String IM_MESSAGE_TYPE_START = "003";
    public static final String IM_MESSAGE_TYPE_STOP = "004";
    public static final String IM_MESSAGE_TYPE_CONNECT_SUCCESS = "005";

    public Context context;
    public String url = "";
    public OkHttpClient okHttpClient;
    public WebSocket webSocket;
    /**
     * Set by onOpen, and cleared by close() or by onClosing, onClosed or onFailure of the current
     * socket. send() drops messages while it is false.
     */
    public boolean connected = false;
    /**
     * Guards webSocket and connected in connect, close, both send overloads, and the listener's
     * onClosed and onFailure.
     */
    public final Object lock = new Object();

    public ImSocketChannel(SocketChannelObserver observer, Context context){
        super(observer);
        this.context = context;
    }

    /**
     * OkHttp calls these methods on its own threads. connected and webSocket are cleared under
     * lock so send() and close() see both change together, and only for the current socket: a
     * socket closed or replaced earlier leaves the one that connect() made since alone.
     */
    public final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            connected = true;
            if (observer != null){
                observer.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            if (observer != null){
                observer.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            if (observer != null){
                observer.onMessage(bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            // webSocket itself stays set until onClosed or onFailure; in the meantime send() sees
            // a socket but connected false, and drops messages.
            if (webSocket == ImSocketChannel.this.webSocket) {
                connected = false;
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            synchronized (lock){
                if (webSocket == ImSocketChannel.this.webSocket) {
                    connected = false;
                    ImSocketChannel.this.webSocket = null;
                }
            }
            // This is outside the identity check, so the observer hears every close, including
            // that of a replaced socket.
            if (observer != null){
                observer.onClose();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            synchronized (lock){
                if (webSocket == ImSocketChannel.this.webSocket) {
                    connected = false;
                    ImSocketChannel.this.webSocket = null;
                }
            }
            if (observer != null){
                // getLocalizedMessage can be null for a throwable without a message; the observer
                // receives it as is.
                observer.onError(t.getLocalizedMessage());
            }
        }
    };

    @Override
    public void send(byte[] message) {
        try {
            // ByteString.of copies the array, so later changes to message do not affect the frame.
            // A null array throws and is caught below.
            ByteString byteString = ByteString.of(message);
            send(byteString);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void sendKeepAlive() {
        // Goes as a text frame through the locked send(String), so it is dropped when not
        // connected.
        send("1000");
    }

    public void connect() {
        synchronized (lock){
            // The scheme follows Base's URL: https maps to wss, anything else to ws. Host and port
            // are taken from the same URL.
            String scheme = Base.getServerUrl().getUrl().isHttps() ? "wss://" : "ws://";
            url = scheme + Base.getServerUrl().getUrl().host() + ":" + Base.getServerUrl().getUrl().port() + "/websocket/imServer?clientMac=" + Util.getLocalMacAddress(context);
            // A new client is built on every connect, with a 2-second connect timeout.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url(url).build();
            Log.d("ImSocketChannel", "connect to " + url);
            // Returns at once; onOpen sets connected later on an OkHttp thread, so sends made
            // right after connect() are dropped.
            webSocket = okHttpClient.newWebSocket(request, socketListener);
        }
    }

    @Override
    public void close() {
        synchronized (lock){
            if (webSocket != null){
                // 1000 is the normal-closure code. webSocket and connected are cleared at once, so
                // later sends are dropped before onClosed arrives.
                webSocket.close(1000, null);
                webSocket = null;
                connected = false;
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(ByteString message){
        synchronized (lock){
            if (webSocket != null && connected){
                webSocket.send(message);
            }
        }
    }

    public void send(String message){
        synchronized (lock){
            if (webSocket != null && connected){
                webSocket.send(message);
            }
        }
    }
}
