/*
 * Connection events forwarded upward, each carrying a package and the connection's link id.
 */
package com.quavebex.netty.net;

import com.quavebex.netty.codec.NetPackage;

public interface ConnListener {
    void onError(NetPackage np,int linkId);
    void onConnect(NetPackage np,int linkId );
    void onRecv(NetPackage np,int linkId);
    void onClose(NetPackage np,int linkId);
}
