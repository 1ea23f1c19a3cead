package com.quavebex.netty.listener;

public interface MessageStateListener<T> {

    void isSendSuccss(boolean isSuccss, T send, int seq);
}
