/*
 * Pairs a link id and error code and message with one MainCodec.
 */
package com.quavebex.netty.codec;

public class NetPackage {
    public int linkId;

    public int errorCode;
    public String errorMsg;

    public MainCodec codec;
}
