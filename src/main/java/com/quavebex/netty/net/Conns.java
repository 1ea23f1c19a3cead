/*
 * Keeps a pool of Conn objects, one per "host:port" entry in ips, keyed by an id that is also each
 * Conn's link id. ConnectPool creates and starts every connection, then saves the settings so
 * ReconnectAll can close all connections and rebuild the pool with them. Initialize closes
 * everything and clears the saved settings and id counter. The other methods look up a connection
 * by id to close it, send through it or report its state, and NetDemo is the listener every Conn
 * reports to.
 */
package com.quavebex.netty.net;

import com.garletia.utils.LogUtils;
import com.quavebex.netty.codec.NetPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Conns {
    private String TAG = Conns.class.getName();
    /**
     * Each entry must be "host:port"; the part after the colon is parsed as an int.
     */
    public ArrayList<String> ips = new ArrayList<>();
    private HashMap<Integer, Conn> conns = new HashMap<Integer, Conn>();
    /**
     * Last id handed out; ids start at 1 and only Initialize resets the counter, so two addresses
     * get ids 1 and 2, then 3 and 4 after ReconnectAll.
     */
    private int connSeq = 0;
    private configSet config = new configSet();
    private NetDemo netDemo;

    public class configSet {
        int MaxReconnectTimes;
        int ReconnectIntervalTime;
        boolean SendheartBeat;
        int HeartBeatInterval;
        Object HeartBeatData;
        int ConnectTimeoutMills;
    }

    Conns(NetDemo netDemo) {
        this.netDemo = netDemo;
    }

    /**
     * The argument order puts HeartBeatData before HeartBeatInterval, unlike connectById and
     * Conn.Init. Returns -1 with no addresses and -2 when the pool ends up empty; in both cases
     * the saved settings stay unchanged.
     */
    public int ConnectPool(int MaxReconnectTimes, int ReconnectIntervalTime, boolean SendheartBeat, Object HeartBeatData, int HeartBeatInterval, int ConnectTimeoutMills) {
        Conn item;

        int ip_size = ips.size();
        if (ip_size == 0) {
            return -1;
        }
        for (int idx = 0; idx < ip_size; idx++) {
            String ipstr = ips.get(idx);
            String[] str = ipstr.split(":");
            // Entries without exactly one colon are skipped without using an id.
            if (str.length != 2) {
                continue;
            }
            synchronized (this) {
                connSeq += 1;
            }
            item = connectById(str[0], Integer.parseInt(str[1]), MaxReconnectTimes, ReconnectIntervalTime, SendheartBeat, HeartBeatInterval, HeartBeatData, ConnectTimeoutMills, connSeq, netDemo);
            LogUtils.e(TAG, "in Conns connSeq:" + connSeq );
            conns.put(connSeq, item);
        }

        if (conns.size() == 0) {
            return -2;
        }

        config.MaxReconnectTimes = MaxReconnectTimes;
        config.ReconnectIntervalTime = ReconnectIntervalTime;
        config.SendheartBeat = SendheartBeat;
        config.HeartBeatInterval = HeartBeatInterval;
        config.HeartBeatData = HeartBeatData;
        config.ConnectTimeoutMills = ConnectTimeoutMills;

        return 0;
    }


    private Conn connectById(String ip, int port, int MaxReconnectTimes, int ReconnectIntervalTime, boolean SendheartBeat, int HeartBeatInterval, Object HeartBeatData, int ConnectTimeoutMills, int connid, ConnListener netDemo) {
        Conn item = new Conn();
        item.Init(ip, port, MaxReconnectTimes, ReconnectIntervalTime,SendheartBeat, HeartBeatInterval, HeartBeatData, ConnectTimeoutMills,connid,netDemo);
        item.connect();
        return item;
    }

    //关闭某个连接
    public int CloseConn(int connid) {
        // Returns -1 for an unknown id; otherwise closes and removes the connection.
        if (conns.containsKey(connid)) {
            Conn conn = conns.get(connid);
            if (conn != null) {
                conn.close();
            }
            conns.remove(connid);
        } else {
            return -1;
        }

        return 0;
    }

    //通过客户端ID发送给该连接的服务器
    public int SendById(int connid, NetPackage np) {
        // Returns 0 once a connection exists for the id; the result of conn.send is not passed on,
        // so a failed send still reports 0 here.
        if (conns.containsKey(connid)) {
            Conn conn = conns.get(connid);
            if (conn != null) {
                conn.send(np);
            } else {
                return -2;
            }
        } else {
            return -1;
        }

        return 0;
    }

    public void Initialize() {
        Iterator<Integer> it = conns.keySet().iterator();
        while (it.hasNext()) {
            int connid = it.next();
            Conn conn = conns.get(connid);
            if (conn != null) {
                conn.close();
            }
        }
        conns.clear();
        config = new configSet();

        connSeq = 0;
    }

    /**
     * Uses the settings saved by the last successful ConnectPool; if none were saved, the fields
     * hold their defaults of 0, false and null.
     */
    public int ReconnectAll() {
        for (Conn item : conns.values()) {
            if (item != null) {
                item.close();
            }
        }
        conns.clear();

        return ConnectPool(config.MaxReconnectTimes, config.ReconnectIntervalTime, config.SendheartBeat, config.HeartBeatData, config.HeartBeatInterval, config.ConnectTimeoutMills);
    }

    public Conn getConnById(int connid) {
        if (conns.containsKey(connid)) {
            Conn conn = conns.get(connid);
            if (conn != null) {
                return conn;
            }
        }

        return null;
    }

    /**
     * Returns the live map itself, so callers' changes affect the pool.
     */
    public HashMap<Integer, Conn> getAllConns() {
        return conns;
    }

    public ArrayList<String> PrintConns() {

        ArrayList<String> list = new ArrayList<>();

        Iterator<Integer> it = conns.keySet().iterator();
        while (it.hasNext()) {
            int connid = it.next();
            Conn conn = conns.get(connid);
            if (conn != null) {
                int status = 0;
                // Status codes: 1 connected, 2 connecting, 0 otherwise.
                if (conn.mNettyTcpClient.getConnectStatus()) {
                    status = 1;
                } else {
                    if (conn.mNettyTcpClient.isConnecting()) {
                        status = 2;
                    } else {
                        status = 0;
                    }
                }
                Map<String, String> infosmap = new HashMap<>();
                infosmap.put("ip", conn.mNettyTcpClient.getHost());
                infosmap.put("port", String.valueOf(conn.mNettyTcpClient.getTcpPort()));
                infosmap.put("status", String.valueOf(status));
                infosmap.put("linkid", String.valueOf(conn.ConnlinkId));
                // Each connection becomes one JSON string with ip, port, status and linkid.
                JSONObject object = new JSONObject(infosmap);
                list.add(object.toString());
            }
        }

        return list;
    }


}
