package com.evvirex.larkcore;

/**
 * Receives the events of a SocketChannelBase. Implementations are called on the socket's thread.
 */
public interface SocketChannelObserver {
    void onOpen();
    void onMessage(String message);
    void onMessage(byte[] message);
    void onClose();
    void onError(String errorStr);
}
