/*
 * Callbacks for received client messages and connection status changes, tagged by connection
 * index.
 */
package com.quavebex.netty.listener;

public interface NettyClientListener<T> {

    void onMessageResponseClient(T msg, int index);

    void onClientStatusConnectChanged(int statusCode, int index);

}
