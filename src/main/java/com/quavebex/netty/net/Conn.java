/*
 * Wraps one NettyTcpClient as a request/response connection; Init builds the client and registers
 * this object for its callbacks, so Init must run before send, connect or close. send stamps each
 * package with a fresh sequence number, encodes it, records it as pending in dicRequest and writes
 * its bytes. Incoming bytes collect in oneRead and are split into frames of a 4-byte length header
 * plus body. Each frame is decoded with MainCodec, matched back to its pending request by response
 * sequence and handed to the ConnListener, which also receives status changes as onConnect,
 * onClose and onError.
 */
package com.quavebex.netty.net;

import android.util.Log;

import com.garletia.utils.LogUtils;
import com.quavebex.netty.NettyTcpClient;
import com.quavebex.netty.codec.MainCodec;
import com.quavebex.netty.codec.NetPackage;
import com.quavebex.netty.listener.MessageStateListener;
import com.quavebex.netty.listener.NettyClientListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Conn implements NettyClientListener<byte[]> {



    private String TAG = Conn.class.getName();
    //连接唯一标示
    public int ConnlinkId = -1;
    /**
     * Last sequence number handed out; send increments it before use, so the first package gets 2.
     */
    private int AutoIncrSeq = 1;
    /**
     * Packages sent but not yet answered, keyed by sequence number; send adds, a matching response
     * or a failed write removes.
     */
    Map<Integer, NetPackage> dicRequest = new ConcurrentHashMap<Integer, NetPackage>();
    public NettyTcpClient mNettyTcpClient;
    private ConnListener connlistener = null;
    /**
     * Holds received bytes across callbacks until a whole frame is present.
     */
    private ByteBuf oneRead;

    //连接配置信息
    public int Init(String ip, int port, int MaxReconnectTimes, int ReconnectIntervalTime, boolean SendheartBeat, int HeartBeatInterval, Object HeartBeatData, int ConnectTimeoutMills, int linkId, ConnListener connlis) {
        mNettyTcpClient = new NettyTcpClient.Builder()
                .setHost(ip) // 设置服务端地址
                .setTcpPort(port) // 设置服务端端口号
                .setMaxReconnectTimes(MaxReconnectTimes) // 设置重连次数
                .setReconnectIntervalTime(ReconnectIntervalTime) // 设置重连间隔时间。单位：毫秒
                .setSendheartBeat(SendheartBeat) // 设置是否发送心跳
                .setHeartBeatInterval(HeartBeatInterval) // 设置心跳间隔时间。单位：秒
                .setHeartBeatData(HeartBeatData) // 设置心跳数据，可以是String类型，也可以是byte[]
                .setIndex(linkId) // 设置客户端标识.(因为可能存在多个tcp连接)
                .setConnectTimeoutMills(ConnectTimeoutMills)//设置客户端连接超时时长
                .build();
        mNettyTcpClient.setListener(this);

        this.ConnlinkId = linkId;
        this.connlistener = connlis;
        oneRead = Unpooled.buffer(1024);
        return 0;
    }

    //发送数据
    public int send(NetPackage np) {
        // Returns -1 before Init, -2 while disconnected and -3 without a codec; no sequence number
        // is used up in these cases.
        if (mNettyTcpClient == null) {
            return -1;
        }
        if (!mNettyTcpClient.getConnectStatus()) {
            return -2;
        }

        if (np.codec == null) {
            return -3;
        }

        //编码
        synchronized (this) {
            //防止Seq为1的和心跳冲突
            AutoIncrSeq++;
            // The counter only reaches 1 again after wrapping past Integer.MAX_VALUE through the
            // negatives; 1 is skipped because unmatched responses with sequence 1 are treated as
            // heartbeat replies.
            if (AutoIncrSeq == 1) {
                AutoIncrSeq = 2;
            }
            np.codec.Seq = AutoIncrSeq;
        }
        np.codec.Encode();
        // Record the request before writing, so a reply arriving right after the write can already
        // be matched.
        synchronized (dicRequest) {
            dicRequest.put(np.codec.Seq, np);
        }
        String hexString = "";
        for (int i = 0; i < np.codec.Bytes.length; i++) {
            String hex = String.format("%02x", np.codec.Bytes[i]);
            hexString += hex;
        }
        LogUtils.e(TAG, "in conn SEND INFO:" + hexString);
        // The listener given to Init must also implement MessageStateListener, as NetDemo does, or
        // this cast fails at run time.
        boolean isSent = mNettyTcpClient.sendMsgToServer(np.codec.Bytes, (MessageStateListener) connlistener);
        if (!isSent) {
            dicRequest.remove(np.codec.Seq);
            return -4;
        }
        return 0;
    }

    //未连接则连接，已连接则断开
    public void connect() {
        Log.d(TAG, "connect");

        // Toggles: connects a disconnected client and disconnects a connected one.
        if (!mNettyTcpClient.getConnectStatus()) {
            mNettyTcpClient.connect(); // 连接服务器
        } else {
            mNettyTcpClient.disconnect();
        }
    }

    //关闭
    public void close() {
        this.mNettyTcpClient.disconnect();
    }

    @Override
    public void onMessageResponseClient(byte[] bytes, int id) {
        oneRead.writeBytes(bytes);
        // A frame is a 4-byte length followed by that many body bytes. With 10 bytes buffered and
        // a header of 6, one 10-byte frame is taken; with a header of 8 the loop stops and waits
        // for 2 more bytes.
        while (true) {
            bytes = ByteBufUtil.getBytes(oneRead);
            int curLen = bytes.length;
            if (curLen < 4) {
                break;
            }

            byte[] lenBytes = new byte[4];
            System.arraycopy(bytes, 0, lenBytes, 0, 4);

            int expectLen = MainCodec.Bytes2int(lenBytes);
            // A negative length cannot be framed, so everything buffered is dropped, including
            // later frames already received.
            if (expectLen < 0) {
                LogUtils.e(TAG, "in conn invalid package length:" + expectLen);
                oneRead.clear();
                break;
            }
            if ((curLen - 4) < expectLen) {
                break;
            }
            // The frame is consumed before decoding, so a frame that fails to decode, or arrives
            // while no listener is set, is skipped and the loop moves on.
            int readIndex = oneRead.readerIndex();
            byte[] oneFull = ByteBufUtil.getBytes(oneRead, readIndex, expectLen + 4);
            oneRead.skipBytes(expectLen + 4);

            //一个完整包
            if (this.connlistener != null) {
                String hexString = "";
                for (int i = 0; i < oneFull.length; i++) {
                    String hex = String.format("%02x", oneFull[i]);
                    hexString += hex;
                }
                LogUtils.e(TAG, "in conn DECODE Str:" + hexString);
                NetPackage np = new NetPackage();
                np.codec = new MainCodec();
                if (np.codec.Decode(oneFull) != 0) {
                    LogUtils.e(TAG, "in conn invalid package dropped:" + oneFull.length);
                    continue;
                }
                LogUtils.e(TAG, "in conn DECODE Info:" + oneFull.length +"\n"+np.codec.resSeq+"\n");
                // The pending request with the same sequence supplies FuncName and SvnName for the
                // response.
                if (this.dicRequest.containsKey(np.codec.resSeq)) {
                    NetPackage request = this.dicRequest.get(np.codec.resSeq);
                    if (request != null) {
                        np.codec.FuncName = request.codec.FuncName;
                        np.codec.SvnName = request.codec.SvnName;
                    }
                } else {
                    // An unmatched sequence 1 is labelled as a heartbeat reply; other unmatched
                    // responses keep the names Decode produced.
                    if (np.codec.resSeq == 1) {
                        np.codec.FuncName = "heart";
                        np.codec.SvnName = "Heart";
                    }
                }
                np.linkId = this.ConnlinkId;
                // Removed even when nothing matched, so each request is answered at most once.
                synchronized (this.dicRequest) {
                    this.dicRequest.remove(np.codec.resSeq);
                }

                this.connlistener.onRecv(np, this.ConnlinkId);
            }
        }
        // Compact the buffer so consumed frames free their space while a partial frame stays at
        // the start.
        oneRead.discardReadBytes();
    }

    /**
     * Only status 1, 0 and -1 are forwarded, each as a new NetPackage with only linkId assigned;
     * other codes are ignored.
     */
    @Override
    public void onClientStatusConnectChanged(int statusCode, int id) {

        // 1: 连接成功
        if (statusCode == 1) {
            LogUtils.e(TAG, "STATUS_CONNECT_SUCCESS:");
            if (this.connlistener != null) {
                NetPackage np = new NetPackage();
                np.linkId = this.ConnlinkId;
                this.connlistener.onConnect(np, this.ConnlinkId);
            }
        }
        // 0: 连接关闭
        if (statusCode == 0) {
            LogUtils.e(TAG, "onServiceStatusConnectChanged Close:" + statusCode);
            if (this.connlistener != null) {
                NetPackage np = new NetPackage();
                np.linkId = this.ConnlinkId;
                this.connlistener.onClose(np, this.ConnlinkId);
            }
        }
        // -1: 连接出错
        if (statusCode == -1) {
            LogUtils.e(TAG, "onServiceStatusConnectChanged Error:" + statusCode);
            if (this.connlistener != null) {
                NetPackage np = new NetPackage();
                np.linkId = this.ConnlinkId;
                this.connlistener.onError(np, this.ConnlinkId);
            }
        }
    }
}
