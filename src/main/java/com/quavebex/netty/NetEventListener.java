/*
 * Callbacks for connection events, each receiving a NetPackage and the integer handle of its
 * connection.
 */
package com.quavebex.netty;

import com.quavebex.netty.codec.NetPackage;

public interface NetEventListener {
    void onConnect(NetPackage msg,int handleId);
    void onRecv(NetPackage msg, int handleId);
    void onClose(NetPackage msg,int handleId);
    void onError(NetPackage msg,int handleId);
    void onTimer(NetPackage msg,int handleId);
}
