package com.evvirex.larkcore;

import com.evvirex.larkcore.request.Base;

/**
 * The render server's WebSocket, reached through the web server, which relays every message both
 * ways. The one URL form, on the web server's scheme, host and port, is
 * /websocket/proxy?server=renderServer&amp;port=renderPort&amp;path=wsPath
 */
public class WebSocketProxyChannel extends WebSocketChannel {

    public WebSocketProxyChannel(SocketChannelObserver observer) {
        super(observer);
    }

    @Override
    public void connect(String server, String wsPath, int port) {
        // OkHttp opens a WebSocket on an http(s) URL as on ws(s).
        open(Base.getServerUrl().getUrl().newBuilder()
                .encodedPath("/websocket/proxy")
                .addQueryParameter("server", server)
                .addQueryParameter("port", String.valueOf(port))
                .addQueryParameter("path", wsPath)
                .build().toString());
    }
}
