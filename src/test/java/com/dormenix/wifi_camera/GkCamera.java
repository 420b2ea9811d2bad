/*
 * Plays the camera side of one DownLoad_GK transfer on its own thread, which the constructor
 * starts. run accepts a single connection and reads exactly 272 request bytes into request. It
 * then sends the reply, the headers and the blocks as piece-sized writes. The test reads request
 * and may set total and firstTotal from its own thread, which is why those fields are volatile.
 * close shuts the listening socket, and that also ends an accept that is still waiting.
 */
package com.dormenix.wifi_camera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: a camera on 127.0.0.1:28930 that answers one DownLoad_GK request with the 8-byte
 * reply, then 288-byte headers (block size at 0x100, total at 0x110) and data blocks, written in
 * pieces of the given size. With stall set it goes silent after the first block. The headers give
 * total as the file's size, the first header firstTotal; both are the file's length unless set.
 */
final class GkCamera extends Thread implements AutoCloseable {
    private final ServerSocket server;
    private final byte[] file;
    private final int block;
    private final int piece;
    private final boolean stall;
    volatile byte[] request;
    volatile long total, firstTotal;

    GkCamera(byte[] file, int block, int piece, boolean stall) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 28930));
        this.file = file;
        this.block = block;
        this.piece = piece;
        this.stall = stall;
        total = firstTotal = file.length;
        // start is called last, after every field is set, because run reads them all.
        start();
    }

    private void send(OutputStream out, byte[] data, int from, int len) throws IOException, InterruptedException {
        for (int i = 0; i < len; i += piece) {
            out.write(data, from + i, Math.min(piece, len - i));
            out.flush();
            // The flush and the short pause make it likely that each piece arrives as a separate
            // read.
            Thread.sleep(2);
        }
    }

    @Override
    public void run() {
        try (Socket s = server.accept()) {
            byte[] req = new byte[272];
            new DataInputStream(s.getInputStream()).readFully(req);
            request = req;
            OutputStream out = s.getOutputStream();
            send(out, new byte[8], 0, 8);
            for (int at = 0; at < file.length; at += block) {
                int len = Math.min(block, file.length - at);
                byte[] head = new byte[288];
                // The length is written little-endian, so 4000 becomes A0 0F 00 00.
                for (int i = 0; i < 4; i++) head[0x100 + i] = (byte) (len >> (8 * i));
                // Only the first header can carry a total that differs from the rest.
                long size = at == 0 ? firstTotal : total;
                for (int i = 0; i < 8; i++) head[0x110 + i] = (byte) (size >> (8 * i));
                send(out, head, 0, 288);
                send(out, file, at, len);
                if (stall) {
                    Thread.sleep(1500);
                    return;
                }
            }
            // After the last block the socket stays open briefly before try-with-resources closes
            // it.
            Thread.sleep(200);
        } catch (IOException | InterruptedException e) {
            // the test has ended the camera
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
