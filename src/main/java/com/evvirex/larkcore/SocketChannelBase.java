/*
 * Base for socket channels that holds the observer fixed at construction; connect, send,
 * sendKeepAlive and close do nothing until overridden.
 */
package com.evvirex.larkcore;

public abstract class SocketChannelBase {
    public final SocketChannelObserver observer;

    public SocketChannelBase(final SocketChannelObserver observer) {
        this.observer = observer;
    }

    public void connect(String server, String wsPath, int port) {}
    public void send(byte[] buffer) {}
    public void sendKeepAlive() {}
    public void close() {}
}
