/*
 * Drives NetMgr end to end under JUnit: main runs the single test, which connects with a listener,
 * waits on two latches for the connect and receive callbacks, sends one Lobby.Hello message, then
 * prints the connection info and disconnects. The latches are the only state shared between the
 * callbacks and the test thread.
 */
package com.garletia.host;

import com.quavebex.netty.NetEventListener;
import com.quavebex.netty.NetMgr;
import com.quavebex.netty.codec.NetPackage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The NetMgr example: connects to the servers that the setting netmgr.servers names (the stand-in game server),
 * sends one message, prints what comes back and the connection info, then disconnects. It runs under
 * Robolectric, since the client logs through android.util.Log. Not a test.
 * Run: mvn -q test-compile exec:exec@net -Dservers=127.0.0.1:9000
 */
@RunWith(RobolectricTestRunner.class)
public class NetExample {

    /**
     * Exits with 0 only when the test passed, and prints each failure's stack trace to standard
     * error first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(NetExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Each latch starts at one, so a single onConnect or onRecv call releases the matching
        // await.
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch received = new CountDownLatch(1);
        NetMgr.get().connect(new NetEventListener() {
            @Override
            public void onConnect(NetPackage msg, int handleId) {
                System.out.println("connected, link " + handleId);
                connected.countDown();
            }

            @Override
            public void onRecv(NetPackage msg, int handleId) {
                System.out.println("received " + msg.codec.SvnName + "." + msg.codec.FuncName + " seq " + msg.codec.resSeq
                        + ": " + new String(msg.codec.resPayLoad, StandardCharsets.UTF_8));
                received.countDown();
            }

            @Override
            public void onClose(NetPackage msg, int handleId) {
                System.out.println("closed, link " + handleId);
            }

            @Override
            public void onError(NetPackage msg, int handleId) {
                System.out.println("error, link " + handleId);
            }

            @Override
            public void onTimer(NetPackage msg, int handleId) {
            }
        });
        // Gives up after ten seconds with no onConnect and names the servers setting in the
        // message.
        if (!connected.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no server answered at " + System.getProperty(NetMgr.SERVERS_PROPERTY));
        }
        NetMgr.get().sendMsg("Lobby", "Hello", "hello from NetMgr".getBytes(StandardCharsets.UTF_8));
        // Waits up to ten seconds for a reply but carries on either way, so the connection info
        // and disconnect still run when nothing arrives.
        received.await(10, TimeUnit.SECONDS);
        System.out.println("connection info " + NetMgr.get().getConnectionInfo());
        NetMgr.get().disconnect();
        // Leaves half a second for a close callback to print before main ends the process with
        // System.exit.
        Thread.sleep(500);
    }
}
