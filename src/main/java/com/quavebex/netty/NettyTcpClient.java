package com.quavebex.netty;

import com.garletia.utils.LogUtils;
import com.quavebex.netty.listener.MessageStateListener;
import com.quavebex.netty.listener.NettyClientListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * One TCP link on Netty. Bytes read are handed on raw (the listener does the framing); the status goes to
 * the listener as 1 connected, 0 closed, -1 error. A link that fails or drops is tried again after the
 * reconnect interval, up to the maximum number of times, unless disconnect() closed it.
 */
public class NettyTcpClient {

    private static final String TAG = NettyTcpClient.class.getName();

    private static final int STATUS_CONNECT_SUCCESS = 1;
    private static final int STATUS_CONNECT_CLOSED = 0;
    private static final int STATUS_CONNECT_ERROR = -1;

    private final String host;
    private final int tcpPort;
    private final int mIndex;
    private final int maxReconnectTimes;
    private final long reconnectIntervalTime;
    private final boolean isSendheartBeat;
    private final long heartBeatInterval;
    private final Object heartBeatData;
    private final int connectTimeoutMills;

    private NettyClientListener<byte[]> listener;
    private EventLoopGroup group;
    private Channel channel;
    private volatile boolean isConnect = false;
    private volatile boolean isConnecting = false;
    private volatile boolean isNeedReconnect = true;
    private int reconnectNum;

    private NettyTcpClient(Builder builder) {
        this.host = builder.host;
        this.tcpPort = builder.tcpPort;
        this.mIndex = builder.index;
        this.maxReconnectTimes = builder.maxReconnectTimes;
        this.reconnectIntervalTime = builder.reconnectIntervalTime;
        this.isSendheartBeat = builder.isSendheartBeat;
        this.heartBeatInterval = builder.heartBeatInterval;
        this.heartBeatData = builder.heartBeatData;
        this.connectTimeoutMills = builder.connectTimeoutMills;
    }

    public void setListener(NettyClientListener<byte[]> listener) {
        this.listener = listener;
    }

    public synchronized void connect() {
        if (isConnecting || isConnect) {
            return;
        }
        isNeedReconnect = true;
        reconnectNum = maxReconnectTimes;
        if (group == null) {
            group = new NioEventLoopGroup(1);
        }
        connectServer();
    }

    private synchronized void connectServer() {
        if (!isNeedReconnect) {
            return;
        }
        isConnecting = true;
        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMills)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (isSendheartBeat) {
                            ch.pipeline().addLast(new IdleStateHandler(0, heartBeatInterval, 0, TimeUnit.SECONDS));
                        }
                        ch.pipeline().addLast(new ClientHandler());
                    }
                });
        bootstrap.connect(host, tcpPort).addListener((ChannelFutureListener) future -> {
            isConnecting = false;
            if (future.isSuccess()) {
                LogUtils.d(TAG, "connected " + host + ":" + tcpPort);
                synchronized (NettyTcpClient.this) {
                    channel = future.channel();
                    reconnectNum = maxReconnectTimes;
                }
                isConnect = true;
                notifyStatus(STATUS_CONNECT_SUCCESS);
            } else {
                LogUtils.e(TAG, "connect failed " + host + ":" + tcpPort);
                notifyStatus(STATUS_CONNECT_ERROR);
                reconnect();
            }
        });
    }

    private synchronized void reconnect() {
        if (isNeedReconnect && reconnectNum > 0 && group != null) {
            reconnectNum--;
            group.schedule(this::connectServer, reconnectIntervalTime, TimeUnit.MILLISECONDS);
        } else {
            shutdown();
        }
    }

    public synchronized void disconnect() {
        isNeedReconnect = false;
        if (channel != null) {
            channel.close();
            channel = null;
        }
        shutdown();
    }

    private synchronized void shutdown() {
        if (group != null) {
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            group = null;
        }
    }

    public boolean sendMsgToServer(byte[] data, MessageStateListener<byte[]> listener) {
        Channel ch = channel;
        if (!isConnect || ch == null) {
            return false;
        }
        ch.writeAndFlush(Unpooled.copiedBuffer(data)).addListener((ChannelFutureListener) future -> {
            if (listener != null) {
                listener.isSendSuccess(future.isSuccess(), data, mIndex);
            }
        });
        return true;
    }

    private void notifyStatus(int status) {
        if (listener != null) {
            listener.onClientStatusConnectChanged(status, mIndex);
        }
    }

    public boolean getConnectStatus() {
        return isConnect;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public String getHost() {
        return host;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    private class ClientHandler extends SimpleChannelInboundHandler<ByteBuf> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            if (listener != null) {
                listener.onMessageResponseClient(ByteBufUtil.getBytes(msg), mIndex);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent && ((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
                byte[] heartBeat = heartBeatData instanceof String
                        ? ((String) heartBeatData).getBytes(StandardCharsets.UTF_8) : (byte[]) heartBeatData;
                ctx.writeAndFlush(Unpooled.copiedBuffer(heartBeat));
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            super.channelInactive(ctx);
            isConnect = false;
            notifyStatus(STATUS_CONNECT_CLOSED);
            reconnect();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LogUtils.e(TAG, "exceptionCaught " + cause);
            notifyStatus(STATUS_CONNECT_ERROR);
            ctx.close();
        }
    }

    public static class Builder {
        private String host;
        private int tcpPort;
        private int index;
        private int maxReconnectTimes;
        private long reconnectIntervalTime;
        private boolean isSendheartBeat;
        private long heartBeatInterval;
        private Object heartBeatData;
        private int connectTimeoutMills;

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setTcpPort(int tcpPort) {
            this.tcpPort = tcpPort;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setMaxReconnectTimes(int maxReconnectTimes) {
            this.maxReconnectTimes = maxReconnectTimes;
            return this;
        }

        /** Milliseconds. */
        public Builder setReconnectIntervalTime(long reconnectIntervalTime) {
            this.reconnectIntervalTime = reconnectIntervalTime;
            return this;
        }

        public Builder setSendheartBeat(boolean isSendheartBeat) {
            this.isSendheartBeat = isSendheartBeat;
            return this;
        }

        /** Seconds. */
        public Builder setHeartBeatInterval(long heartBeatInterval) {
            this.heartBeatInterval = heartBeatInterval;
            return this;
        }

        /** A byte[] or a String. */
        public Builder setHeartBeatData(Object heartBeatData) {
            this.heartBeatData = heartBeatData;
            return this;
        }

        public Builder setConnectTimeoutMills(int connectTimeoutMills) {
            this.connectTimeoutMills = connectTimeoutMills;
            return this;
        }

        public NettyTcpClient build() {
            return new NettyTcpClient(this);
        }
    }
}
