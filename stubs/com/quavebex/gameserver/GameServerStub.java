// Stand-in for the game server that NetMgr talks to (a game's server is not part of this app): a small TCP
// server on this machine. It reads request frames as MainCodec.Encode writes them and answers each with a
// response frame as MainCodec.Decode reads it: the same Version and Seq, Code and Cmd 0, and the request's
// token, payload, cookies and extend block sent back. Start: java ... GameServerStub [port] (default 9000).
package com.quavebex.gameserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServerStub implements AutoCloseable {

    private final ServerSocket serverSocket;

    public GameServerStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "game-server-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread link = new Thread(() -> serve(socket), "game-server-link");
                link.setDaemon(true);
                link.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    private static void writeBlock(DataOutputStream out, byte[] block) throws IOException {
        out.writeInt(block.length);
        out.write(block);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                DataInputStream frame = new DataInputStream(new ByteArrayInputStream(readBlock(in)));
                int version = frame.readInt();
                int seq = frame.readInt();
                String service = new String(readBlock(frame));
                String function = new String(readBlock(frame));
                byte[] token = readBlock(frame);
                byte[] payload = readBlock(frame);
                byte[] cookies = readBlock(frame);
                byte[] extend = readBlock(frame);
                System.out.println("GameServerStub: seq " + seq + " " + service + "." + function
                        + ", payload " + payload.length + " bytes, extend " + extend.length + " bytes");

                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream response = new DataOutputStream(body);
                response.writeInt(version);
                response.writeInt(seq);
                response.writeInt(0);
                response.writeInt(0);
                writeBlock(response, token);
                writeBlock(response, payload);
                writeBlock(response, cookies);
                writeBlock(response, extend);
                writeBlock(out, body.toByteArray());
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the link
        } catch (IOException e) {
            System.out.println("GameServerStub: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        GameServerStub server = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("GameServerStub listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
