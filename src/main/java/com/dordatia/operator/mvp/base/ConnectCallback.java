package com.dordatia.operator.mvp.base;

/**
 * Events of a socket link: connected, bytes received, and the link closed (on error or not).
 */
public interface ConnectCallback {
    void connected();

    void receive(byte[] buffer);

    void disconnect(boolean isError);
}
