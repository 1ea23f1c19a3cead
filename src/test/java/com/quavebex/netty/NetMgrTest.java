/*
 * Tests the netty client layer against GameServerStub, which echoes each request back in a
 * response frame. The first test goes through NetMgr, which reads its servers from a system
 * property and reports events to a NetEventListener. It checks that one link is kept, that a
 * message with an extend block round-trips, that a heartbeat follows idleness, and that disconnect
 * closes the kept link. The other two tests feed frames built by responseFrame straight into Conn
 * and the codecs.
 */
package com.quavebex.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavebex.gameserver.GameServerStub;
import com.quavebex.netty.codec.ExtendCodec;
import com.quavebex.netty.codec.MainCodec;
import com.quavebex.netty.codec.NetPackage;
import com.quavebex.netty.net.Conn;
import com.quavebex.netty.net.ConnListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetMgrTest {

    @Test
    public void roundTripThroughNetMgr_keepingTheFirstConnectedLink() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the listening
        // socket afterwards.
        try (GameServerStub server = new GameServerStub(0)) {
            String address = "127.0.0.1:" + server.getPort();
            // Listing the same address twice makes NetMgr open two links to one server, of which
            // only one may stay.
            System.setProperty(NetMgr.SERVERS_PROPERTY, address + "," + address);
            // Listener calls arrive on network threads, hence thread-safe collections, and the
            // queues let the test block with a timeout.
            List<Integer> connected = new CopyOnWriteArrayList<>();
            BlockingQueue<NetPackage> received = new LinkedBlockingQueue<>();
            BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
            NetMgr.get().connect(new NetEventListener() {
                public void onConnect(NetPackage msg, int handleId) {
                    connected.add(handleId);
                }

                public void onRecv(NetPackage msg, int handleId) {
                    received.add(msg);
                }

                public void onClose(NetPackage msg, int handleId) {
                    closed.add(handleId);
                }

                public void onError(NetPackage msg, int handleId) {
                }

                public void onTimer(NetPackage msg, int handleId) {
                }
            });
            // both links connect; the second is closed as soon as it comes
            int rejected = closed.poll(10, TimeUnit.SECONDS);
            assertEquals(1, connected.size());
            // Only one onConnect reached the listener, and the handle that was closed is not the
            // one it reported.
            assertTrue(rejected != connected.get(0));
            List<String> info = NetMgr.get().getConnectionInfo();
            assertEquals(1, info.size());
            // Each kept link gives one JSON text in which status 1 and the server's port both
            // appear as quoted strings.
            assertTrue(info.get(0), info.get(0).contains("\"status\":\"1\"") && info.get(0).contains("\"port\":\"" + server.getPort() + "\""));

            ExtendCodec extend = new ExtendCodec();
            extend.SrvId = 7;
            extend.TableId = 1234567890123L;
            extend.SrvName = "table";
            extend.PayLoad = new byte[]{9, 8};
            NetMgr.get().sendMsg("Lobby", "Hello", "hi".getBytes(StandardCharsets.UTF_8), extend, 0);
            NetPackage answer = received.poll(10, TimeUnit.SECONDS);
            // The stub's response frame carries no service or function name, so Lobby and Hello
            // must be filled in on the client side, while the payload and extend fields come back
            // through the echo.
            assertEquals("Lobby", answer.codec.SvnName);
            assertEquals("Hello", answer.codec.FuncName);
            assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), answer.codec.resPayLoad);
            assertEquals(7, answer.codec.extend.resSrvId);
            // 1234567890123 lies beyond int range, so this checks that the table id keeps all 64
            // bits both ways.
            assertEquals(1234567890123L, answer.codec.extend.resTableId);
            assertEquals("table", answer.codec.extend.resSrvName);
            assertArrayEquals(new byte[]{9, 8}, answer.codec.extend.resPayLoad);

            // after 5 s with nothing written the heartbeat goes out, and its answer comes back as "heart"
            NetPackage heartbeat = received.poll(10, TimeUnit.SECONDS);
            assertEquals("heart", heartbeat.codec.FuncName);
            assertEquals(1, heartbeat.codec.resSeq);

            NetMgr.get().disconnect();
            // Disconnect must close the kept link, the handle that onConnect reported.
            assertEquals(connected.get(0), closed.poll(10, TimeUnit.SECONDS));
        } finally {
            // Clears the property even when the test fails, so it does not leak into other tests
            // in the same JVM.
            System.clearProperty(NetMgr.SERVERS_PROPERTY);
        }
    }

    /**
     * Builds a frame as GameServerStub writes one: a 4-byte big-endian body length, then version
     * 1, seq, code 0 and cmd 0, an empty token block, the payload block, and empty cookie and
     * extend blocks. For "first" the body is 37 bytes and the frame 41.
     */
    private static byte[] responseFrame(int seq, String payload) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(1);
        out.writeInt(seq);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(payload.length());
        // writeBytes keeps only the low byte of each char while the length counts chars, so the
        // two agree only for ASCII payloads.
        out.writeBytes(payload);
        out.writeInt(0);
        out.writeInt(0);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        new DataOutputStream(frame).writeInt(body.size());
        body.writeTo(frame);
        return frame.toByteArray();
    }

    @Test
    public void connReassemblesFramesSplitOrJoinedAcrossReads() throws Exception {
        List<String> payloads = new CopyOnWriteArrayList<>();
        Conn conn = new Conn();
        // Only onRecv records anything; the test drives the receive path by calling
        // onMessageResponseClient itself.
        conn.Init("127.0.0.1", 1, 0, 1, false, 5, null, 1000, 3, new ConnListener() {
            public void onError(NetPackage np, int linkId) {
            }

            public void onConnect(NetPackage np, int linkId) {
            }

            public void onRecv(NetPackage np, int linkId) {
                payloads.add(np.codec.resSeq + ":" + new String(np.codec.resPayLoad, StandardCharsets.UTF_8));
            }

            public void onClose(NetPackage np, int linkId) {
            }
        });
        byte[] first = responseFrame(2, "first");
        // Ten bytes are the 4-byte prefix plus 6 of the 37 body bytes, too few for a frame, so
        // nothing may be delivered until the remaining 31 bytes arrive.
        conn.onMessageResponseClient(Arrays.copyOfRange(first, 0, 10), 3);
        assertTrue(payloads.isEmpty());
        conn.onMessageResponseClient(Arrays.copyOfRange(first, 10, first.length), 3);
        assertEquals(Arrays.asList("2:first"), payloads);

        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(responseFrame(3, "second"));
        two.write(responseFrame(4, "third"));
        // Two whole frames in a single read must both be delivered, in order.
        conn.onMessageResponseClient(two.toByteArray(), 3);
        assertEquals(Arrays.asList("2:first", "3:second", "4:third"), payloads);

        // a frame that doesn't decode is dropped, and the next one still comes
        byte[] bad = responseFrame(5, "bad");
        // Byte 23 is the low byte of the token length, because the prefix, version, seq, code and
        // cmd fill bytes 0 to 19 and the token length fills 20 to 23. Setting it to 100 therefore
        // claims a token longer than the 35-byte body.
        bad[23] = 100;
        conn.onMessageResponseClient(bad, 3);
        conn.onMessageResponseClient(responseFrame(6, "fourth"), 3);
        // Seq 5 is absent because the bad frame was dropped, yet the frame after it still decoded.
        assertEquals(Arrays.asList("2:first", "3:second", "4:third", "6:fourth"), payloads);
    }

    @Test
    public void codecsRejectOrToleratePoorInput() throws Exception {
        MainCodec codec = new MainCodec();
        // Decode is handed whole frames including their length prefix. It gives -1 for 3 bytes and
        // for 20 zero bytes, and -2 for a buffer one byte over MAX_BODY.
        assertEquals(-1, codec.Decode(new byte[3]));
        assertEquals(-1, codec.Decode(new byte[20]));
        assertEquals(-2, codec.Decode(new byte[codec.MAX_BODY + 1]));
        byte[] badToken = responseFrame(2, "x");
        badToken[23] = 100;
        assertEquals(-1, codec.Decode(badToken));
        assertEquals(0, codec.Decode(responseFrame(2, "x")));

        ExtendCodec extend = new ExtendCodec();
        // The bytes 0,0,0,5 read as SrvId 5, and with only two bytes left the other fields keep
        // their defaults: table id 0, an empty name, and an empty payload array rather than null.
        assertEquals(0, extend.Decode(new byte[]{0, 0, 0, 5, 1, 2}));
        assertEquals(5, extend.resSrvId);
        assertEquals(0, extend.resTableId);
        assertEquals("", extend.resSrvName);
        assertEquals(0, extend.resPayLoad.length);
    }
}
