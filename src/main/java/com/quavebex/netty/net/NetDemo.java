/*
 * Front end over the Conns pool that picks one connection as the active link and forwards events
 * to a NetEventListener. connect builds the pool. The first connection to report onConnect with a
 * positive link id is stored in the static sitting field, and later ones with other ids are
 * closed. onClose of that link resets sitting to -1 so the next connection to arrive takes over.
 * Both send methods route every package through the sitting link only.
 */
package com.quavebex.netty.net;

import com.garletia.utils.LogUtils;
import com.quavebex.netty.NetEventListener;
import com.quavebex.netty.codec.ExtendCodec;
import com.quavebex.netty.codec.MainCodec;
import com.quavebex.netty.codec.NetPackage;
import com.quavebex.netty.listener.MessageStateListener;

import java.util.ArrayList;

public class NetDemo implements ConnListener, MessageStateListener<byte[]> {

    private String TAG = NetDemo.class.getName();
    /**
     * Link id of the active connection, or -1 when none; static, so shared by all instances.
     */
    public static int sitting = -1;
    private NetEventListener mNetEventListener;
    public Conns conns;
    private boolean hasInit = false;
    private boolean watchRunning = true;

    public NetDemo(NetEventListener listener) {
        mNetEventListener = listener;
        conns = new Conns(this);
        hasInit = true;
    }

    public int connect(int MaxReconnectTimes, int ReconnectIntervalTime, boolean SendheartBeat, Object HeartBeatData, int HeartBeatInterval, int ConnectTimeoutMills) {
        if (!hasInit) {
            return -10001;
        }
        return conns.ConnectPool(MaxReconnectTimes, ReconnectIntervalTime, SendheartBeat, HeartBeatData, HeartBeatInterval, ConnectTimeoutMills);
    }

    public ArrayList<String> connsInfo() {
        ArrayList<String> ret = new ArrayList<>();
        if (conns != null) {
            ret = conns.PrintConns();
        }

        return ret;
    }

    /**
     * Always returns 0, whatever CloseConn reports.
     */
    public int CloseById(int id) {
        conns.CloseConn(id);

        return 0;
    }


    public int send(NetPackage np) {
        LogUtils.d(TAG, "send");
        //检测有没有客户端存在
        int sitting = NetDemo.sitting;
        // Error codes: -10002 with no active link, -10003 when the pool has no such connection.
        if (sitting < 0) {
            return -10002;
        }

        //发送
        int ret = conns.SendById(sitting, np);
        if (ret < 0) {
            LogUtils.e(TAG, "conns.SendById ERROR, sitting:["+NetDemo.sitting+"] ret:["+ret+"]");
            return -10003;
        }
        return 0;
    }

    public int send(String SvnName, String FuncName, byte[] payload, ExtendCodec extend, int Seq) {
        LogUtils.d(TAG, "send " + SvnName + "." + FuncName);
        // Builds a version 1 MainCodec; its sequence number is assigned later, inside Conn.send.
        MainCodec codec = new MainCodec();
        codec.Version = 1;
        codec.SvnName = SvnName;
        codec.FuncName = FuncName;
        codec.PayLoad = payload;
        if (extend != null) {
            codec.extend = extend;
        }
        NetPackage np = new NetPackage();
        np.codec = codec;
        int ret = this.send(np);
        if (ret < 0) {
            return -10004;
        }
        return 0;
    }

    @Override
    public void onError(NetPackage np, int linkId) {
        LogUtils.e(TAG, "netDemo onError:" + linkId);
        mNetEventListener.onError(np, linkId);
    }

    @Override
    public void onConnect(NetPackage np, int linkId) {
        synchronized (this) {
            //保留第一个连上来的客户端(避免同一时刻多条连接进来)(如若时间差一点可能就发过来第二个连接了)
            //如若当前已有正常运作的连接中的客户端直接将新加入的连接断开掉
            //如若没有客户端则指定当前的连接客户端为正常运作的客户端
            if (NetDemo.sitting > 0) {
                if (NetDemo.sitting != linkId) {
                    //防止新连接不用的话,一直不被使用而导致资源耗费(默认主动调用一次关闭该连接)
                    this.conns.CloseConn(linkId);
                    LogUtils.e(TAG, "连接正常关闭" + linkId);
                } else {
                    LogUtils.e(TAG, "sitting 重连了" + linkId);
                }
            } else {
                if (linkId > 0) {
                    LogUtils.e(TAG, "onConnect sitting:" + linkId);
                    NetDemo.sitting = linkId;
                    mNetEventListener.onConnect(np, linkId);
                } else {
                    LogUtils.e(TAG, "onConnect error :" + linkId);
                }
            }
        }
    }

    @Override
    public void onRecv(NetPackage np, int linkId) {
        LogUtils.d(TAG, "onRecv " + np.codec.SvnName + "." + np.codec.FuncName);
        mNetEventListener.onRecv(np, linkId);
    }

    @Override
    public void onClose(NetPackage np, int linkId) {
        LogUtils.e(TAG, "netDemo onClose:" + linkId);
        synchronized (this) {
            // Only the active link clears sitting; onClose is forwarded for every link.
            if (linkId == NetDemo.sitting) {
                LogUtils.e(TAG, "!!! netDemo sitting onClose:" + linkId);
                NetDemo.sitting = -1;
            }
        }
        mNetEventListener.onClose(np, linkId);
    }

    @Override
    public void isSendSuccess(boolean isSuccess, byte[] send, int seq) {
        LogUtils.e(TAG, "isSendSuccess:" + seq);
    }

    public void onTimer(NetPackage np, int linkId) {
        LogUtils.e(TAG, "netDemo onTimer:" + linkId);

        mNetEventListener.onTimer(np, linkId);
    }
}
