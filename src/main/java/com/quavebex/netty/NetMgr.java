/*
 * Keeps one lazily created NetDemo behind a process-wide singleton and forwards connect,
 * disconnect, status and send calls to it. connect must run first: until then, and after
 * disconnect, m_netDemo is null, so sends are silently dropped and getConnectionInfo returns an
 * empty list.
 */
package com.quavebex.netty;

import com.garletia.utils.LogUtils;
import com.quavebex.netty.codec.ExtendCodec;
import com.quavebex.netty.net.Conn;
import com.quavebex.netty.net.NetDemo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NetMgr {

    private static final String TAG = NetMgr.class.getName();
    public static final String SERVERS_PROPERTY = "netmgr.servers";
    private static NetMgr m_instance = null;

    private NetDemo m_netDemo = null;


    public static NetMgr get() {
        if (m_instance == null) {
            m_instance = new NetMgr();
        }

        return m_instance;
    }


    // Heart data package
    private byte[] heartData = new byte[]{0x00, 0x00, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x05, 0x68, 0x65, 0x61, 0x72, 0x74, 0x00, 0x00, 0x00, 0x05, 0x48, 0x65, 0x61, 0x72, 0x74, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public void connect(NetEventListener listener) {
        // The listener is used only when the NetDemo is first built; later connect calls keep the
        // original listener until disconnect drops it.
        if (m_netDemo == null)
            m_netDemo = new NetDemo(listener);

        // The address list is reset on every call so repeated connects do not pile up duplicate
        // addresses.
        m_netDemo.conns.ips.clear();
        // The setting netmgr.servers ("host:port,host:port") replaces the address list.
        String servers = System.getProperty(SERVERS_PROPERTY);
        if (servers != null) {
            // Split on commas with no trimming: "h1:80,h2:81" gives two entries, but "h1:80,
            // h2:81" keeps the leading space in the second.
            m_netDemo.conns.ips.addAll(Arrays.asList(servers.split(",")));
        } else {
            m_netDemo.conns.ips.add("203.0.113.10:8002");
            m_netDemo.conns.ips.add("203.0.113.10:8003");
            m_netDemo.conns.ips.add("203.0.113.20:8002");
            m_netDemo.conns.ips.add("203.0.113.20:8003");
        }
        m_netDemo.connect(10, 2, true, heartData, 5, 5000);
    }

    public void disconnect()
    {
        if(m_netDemo == null)
            return;

        // Addresses are cleared before every stored connection is closed, then the container is
        // reinitialized and the NetDemo dropped, so the next connect builds a fresh one.
        m_netDemo.conns.ips.clear();
        HashMap<Integer, Conn> allConns = m_netDemo.conns.getAllConns();
        for (Integer key : allConns.keySet()) {
            Conn conn = allConns.get(key);
            if(conn != null)
            {
                conn.close();
            }
        }
        m_netDemo.conns.Initialize();
        m_netDemo = null;
    }


    public ArrayList<String> getConnectionInfo() {
        if (m_netDemo != null) {
            ArrayList<String> list = m_netDemo.connsInfo();
            LogUtils.e(TAG, "xxxxx 2:" + list.toString());
            LogUtils.e(TAG, "xxxxx size:" + list.size());
            return list;
        }
        // When not connected a new empty list is returned.
        return new ArrayList<>();
    }

    public void sendMsg(String serviceName, String methodName, byte[] body, ExtendCodec extend, int callback) {
        if(m_netDemo == null)
            return;

        m_netDemo.send(serviceName, methodName, body, extend, callback);
    }

    public void sendMsg(String serviceName, String methodName, byte[] body)
    {
        // Logged before the null check, so sends that are dropped while disconnected still show up
        // in the log.
        LogUtils.e(TAG, "send:" + serviceName + "." + methodName);

        if(m_netDemo == null)
            return;

        // Sends with no extend data and callback 0.
        m_netDemo.send(serviceName, methodName, body, null, 0);
    }

}
