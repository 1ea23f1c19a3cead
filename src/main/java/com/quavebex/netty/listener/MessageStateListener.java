/*
 * Callback reporting whether a message was sent, with its bytes and sequence.
 */
package com.quavebex.netty.listener;

public interface MessageStateListener<T> {

    void isSendSuccess(boolean isSuccess, T send, int seq);
}
