/*
 * Receives camera stream datagrams on a local port, hands each one to FrameDecoder.decode, and
 * posts the results on the default EventBus under string tags. One-byte results go out as frame
 * indexes and longer ones as JPEG buffers, with error code 2 posted when the first frame arrives.
 * Empty datagrams and receive timeouts share one silence timer; more than 10 seconds without data
 * posts error code 6 and stops. setRunning(true) must come before start, since run loops only
 * while running is set.
 */
package com.quatetec.wifi;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.simple.eventbus.EventBus;

public class UdpStreamThread extends Thread {
    static public long NANOS_PER_SEC = 1000000000L;
    Handler handler = null;
    public volatile boolean running = false;
    DatagramSocket socket;
    public final int remotePort = 30864;
    public final int MODE_1 = 1;
    public final int MODE_2 = 2;
    public final int MODE_3 = 3;
    public final int MODE_4 = 4;
    public final int MODE_5 = 5;
    public final int MODE_6 = 6;
    public final int MODE_7 = 7;
    public final int MODE_8 = 8;
    public final int MODE_9 = 9;
    public final int CODE_64 = 64;
    public final int CODE_65 = 65;
    public final int CODE_66 = 66;
    public final int CODE_128 = 128;// 0x80;
    public final int CODE_129 = 129;// 0x81;
    public final int RESULT_0 = 0;
    public final int RESULT_1 = 1;
    public final int RESULT_2 = 2;
    public final int RESULT_3 = 3;
    public final int RESULT_4 = 4;
    private String downloadDir = Environment.getExternalStorageDirectory() + "/Download/";
    DatagramPacket packet;
    InetAddress deviceAddress;
    public int packetCount;
    private byte[] headerBuffer;
    int copyIndex;
    int headerLength;
    int errorState;
    int frameSize;
    int frameIndex;
    int zeroCount;
    boolean trackFrames;
    String label;
    int dataLength;
    int lastCode;
    int errorCount;
    int retryCount;
    boolean frameStarted;
    boolean hasPacket;
    private byte[] frameBuffer;
    int frameStatus;
    int lastByte;
    int offset;
    int receivedCount;
    int thresholdValue;
    boolean endOfFrame;
    public int localPort = 30865;
    int packetLength;
    boolean paused;
    /**
     * Creating the loader runs its static initialiser, which loads the native library before run
     * is ever called.
     */
    UdpNativeLoader nativeLoader = new UdpNativeLoader();
    public final int STATE_6 = 6;

    boolean timingStarted = false;
    int tries = 0;
    int maxTries = 3;

    long startTime;
    long endTime;
    long elapsedTime;

    public UdpStreamThread() {
        handler = null;
        label = null;
        packetCount = 0;
        headerBuffer = new byte[17];
        copyIndex = 0;
        headerLength = 17;
        errorState = 0;
        frameSize = 0;
        frameBuffer = new byte[524288];
        frameIndex = 0;
        zeroCount = 0;
        trackFrames = false;
        dataLength = 0;
        lastCode = 0;
        errorCount = 0;
        retryCount = 0;
        frameStarted = false;
        hasPacket = false;
        thresholdValue = 589;
    }

    public void postErrorCode(int code) {
        EventBus.getDefault().post(code, "MSG_TYPE_ERROR_CODE");
    }

    public void setRunning(boolean flag) {
        this.running = flag;
    }

    public void postFrameIndex(byte[] data) {
        EventBus.getDefault().post(data, "MSG_TYPE_ERROR_INDEX");
    }

    /**
     * Returns false if the device address cannot be resolved or the local socket cannot be bound,
     * and run then stops without looping. One 1460-byte packet is reused for every receive, so
     * longer datagrams are cut to that size.
     */
    public boolean openSocket() {
        boolean isOpend = false;
        byte[] packetBuffer = new byte[1460];

        try {
            deviceAddress = InetAddress.getByName(System.getProperty("camera.udp", "192.168.123.1"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return isOpend;
        }
        try {
            packet = new DatagramPacket(packetBuffer, packetBuffer.length);

            socket = new DatagramSocket(localPort);

            //The datagram socket should be timeout.
            socket.setSoTimeout(500);
            isOpend = true;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return isOpend;
    }

    public void setTrackFrames(boolean flag) {
        trackFrames = flag;
    }

    public void postJpegBuffer(byte[] data) {
        EventBus.getDefault().post(data, "MSG_TYPE_JEPG_BUFFER");
    }

    public void run() {
        timingStarted = false;
        // The trackFrames flag is passed to a fresh FrameDecoder instance, while decoding below
        // goes through the static decode method.
        new FrameDecoder().setTrackFrames(trackFrames);
        frameIndex = 0;
        offset = 0;
        if (!openSocket()) {
            running = false;
            return;
        }

        while (running) {
            try {
                socket.receive(packet);
                packetLength = packet.getLength();
                if (packetLength > 0) {
                    // Any non-empty datagram clears the silence timer, even when decode yields
                    // nothing.
                    timingStarted = false;
                    zeroCount = 0;
                    byte[] responseBuffer = FrameDecoder.decode(packet.getData(), packetLength);

                    // A null result is skipped; a one-byte result is posted as a frame index and
                    // does not count as a frame.
                    if (responseBuffer != null && responseBuffer.length == 1) {
                        postFrameIndex(responseBuffer);
                    } else if (responseBuffer != null) {
                        // frameIndex was zeroed at the start of run, so error code 2 is posted
                        // once per run, on the first frame.
                        frameIndex++;
                        if (frameIndex == 1)
                            postErrorCode(2);
                        postJpegBuffer(responseBuffer);
                        lastByte = responseBuffer[responseBuffer.length - 1];
                    }
                } else {
                    // The first empty datagram starts the timer; later ones compare against it
                    // without restarting it.
                    if (!timingStarted) {
                        timingStarted = true;
                        startTime = System.currentTimeMillis();
                        Log.d("demo_user","length start_eTime = " + startTime);
                        continue;
                    } else {
                        endTime = System.currentTimeMillis();
                        elapsedTime = endTime -startTime;
                        Log.d("demo_user","length gap_eTime = " + elapsedTime);
                        if (elapsedTime > 10000) {
                            Log.d("demo_user","length gap_eTime > 10000");
                            timingStarted = false;
                            postErrorCode(6);
                            break;
                        } else {
                            continue;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("demo_user1","IOException e = " + e.toString());
                // With the 500 ms socket timeout, the timer starts at the first timeout, and the
                // check first passes 10000 ms about 21 timeouts later, at roughly 10.5 s of
                // silence.
                if (!timingStarted) {
                    timingStarted = true;
                    startTime = System.currentTimeMillis();
                    Log.d("demo_user","start_eTime = " + startTime);
                    continue;
                } else {
                    endTime = System.currentTimeMillis();
                    elapsedTime = endTime -startTime;
                    Log.d("demo_user","gap_eTime = " + elapsedTime);
                    if (elapsedTime > 10000) {
                        Log.d("demo_user","gap_eTime > 10000");
                        timingStarted = false;
                        postErrorCode(6);
                        break;
                    } else {
                        continue;
                    }
                }
            }catch (Exception e) {
                Log.e("demo_user1","Exception e = " + e.toString());
                continue;
            }

        }
        // Reached when running is cleared or the silence check breaks; the buffers and loader are
        // dropped and the socket is closed.
        frameBuffer = null;
        headerBuffer = null;
        nativeLoader = null;
        Log.e("wifi", "Exit A");
        socket.close();
    }

}
