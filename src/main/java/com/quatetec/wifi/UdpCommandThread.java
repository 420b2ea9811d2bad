/*
 * Runs a UDP exchange with the camera on a background thread: it sends a queued command to a fixed
 * server port, then waits for one reply and forwards it to the Handler as a Message. The caller
 * stores a command with setSendData and must call setRunning(true) before start, because the loop
 * only runs while running is set. A recognised reply or a retried send ends the thread, as do a
 * socket failure or a run of receive errors. Once the socket opens, it is closed on every exit.
 */
package com.quatetec.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpCommandThread extends Thread {
    Handler handler = null;

    public volatile boolean running = false;

    int pendingCount = 0;

    boolean sendWithRetry;

    public int stateCode;

    volatile boolean sendPending;
    byte[] sendData;
    byte[] keyBuffer;
    public final int serverPort = 30863;
    public int localPort = 13398;
    DatagramSocket socket;
    public final int MODE_1 = 1;
    public final int MODE_2 = 2;
    public final int MODE_3 = 3;
    public final int MODE_4 = 4;
    public final int MODE_5 = 5;
    public final int MODE_6 = 6;
    public final int MODE_7 = 7;
    public final int CODE_64 = 64;
    public final int CODE_65 = 65;
    public final int CODE_66 = 66;
    public final int CODE_128 = 128;// 0x80;
    public final int CODE_129 = 129;// 0x81;
    public final int MSG_DEVICE_KEY = 18;
    public final int RESULT_0 = 0;
    public final int RESULT_1 = 1;
    public final int RESULT_2 = 2;
    public final int RESULT_3 = 3;
    public final int RESULT_4 = 4;
    boolean ackReceived;
    DatagramPacket packet;
    InetAddress deviceAddress;
    int ioFailCount;
    int headerLength;
    int copyIndex;

    byte[] headerBuffer;
    String hostAddress;
    int errorState;

    public UdpCommandThread(Handler handler) {
        stateCode = 0;
        sendPending = false;
        ackReceived = false;
        deviceAddress = null;
        sendData = null;
        keyBuffer = new byte[1];
        sendWithRetry = false;
        hostAddress = null;
        ioFailCount = 0;
        copyIndex = 0;
        headerBuffer = new byte[17];
        headerLength = 17;
        pendingCount = 0;
        errorState = 0;
        this.handler = handler;
    }

    /**
     * Posts message what = 5 with the int under "Status"; nothing is sent when no Handler was
     * given.
     */
    public void sendStatus(int code) {
        if (handler != null) {
            Message message = Message.obtain(handler, 5);
            Bundle data = new Bundle();
            data.putInt("Status", code);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    public void setRunning(boolean run) {
        this.running = run;
    }

    /**
     * Copies data, so the caller may reuse its array. withRetry picks which send branch run takes,
     * and passing false for sendPending stores the command without sending it.
     */
    public void setSendData(boolean sendPending, boolean withRetry, byte[] data) {
        byte[] copy = new byte[data.length];
        for (copyIndex = 0; copyIndex < copy.length; copyIndex++)
            copy[copyIndex] = data[copyIndex];
        sendWithRetry = withRetry;
        this.sendData = copy;
        // Set last, so the worker that sees the flag also sees the whole command.
        this.sendPending = sendPending;
    }

    /**
     * Forwards a raw reply whose first byte is 32 as what = 7 under "DeviceData".
     */
    public void sendDeviceData(byte[] data) {
        Message message = Message.obtain(handler, 7);
        Bundle messageBundle = new Bundle();
        messageBundle.putByteArray("DeviceData", data);
        message.setData(messageBundle);
        handler.sendMessage(message);
    }

    /**
     * Reports a numeric code as what = 4 under "ErrorCode". run uses it for socket failure (15),
     * repeated receive failure (16) and the two acknowledgement replies (1 and 0).
     */
    public void sendErrorCode(int code) {
        Message message = Message.obtain(handler, 4);
        Bundle data = new Bundle();
        data.putInt("ErrorCode", code);
        message.setData(data);
        handler.sendMessage(message);
    }

    public void sendDeviceKey(byte[] data) {
        Message message = Message.obtain(handler, MSG_DEVICE_KEY);
        Bundle messageBundle = new Bundle();
        messageBundle.putByteArray("DeviceKey", data);
        message.setData(messageBundle);
        handler.sendMessage(message);
    }

    public void run() {
        byte[] tmpBuffer = new byte[100];
        try {
            // The device address can be overridden by the camera.udp system property.
            deviceAddress = InetAddress.getByName(System.getProperty("camera.udp", "192.168.123.1"));
            System.out.println("Host Ip: " + deviceAddress.toString());
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        try {
            socket = new DatagramSocket(localPort);
            // A 500 ms timeout keeps receive from blocking forever, so the running flag is
            // re-checked at least twice a second while idle and each silent half-second counts as
            // one failure.
            socket.setSoTimeout(500);
        } catch (SocketException e) {
            e.printStackTrace();
            sendErrorCode(15);
            return;
        }
        while (this.running) {
            ackReceived = false;

            if (sendPending) {
                packet = new DatagramPacket(sendData, sendData.length, deviceAddress, serverPort);

                // Without retry, the command is sent up to five times 50 ms apart, or just once
                // when its second byte is 100, and the loop then continues. sendPending is cleared
                // after a successful send, so the next pass waits for the reply; a send that keeps
                // failing leaves it set and repeats the burst.
                if (sendWithRetry == false) {
                    for (int i = 0; i < 5; i++) {
                        if (packet != null) {
                            try {
                                socket.send(packet);
                                sendPending = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                errorState = 2;
                            }
                            try {
                                sleep(50L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if ((sendData[1] & 0xff) == 100)
                            break;
                    }
                    continue;
                } else {
                    // With retry, five sends are made 50 ms apart, and the thread then ends
                    // without waiting for any reply.
                    for (int i = 0; i < 5; i++) {
                        if (packet != null) {
                            try {
                                socket.send(packet);
                                sendPending = false;
                            } catch (IOException e) {
                                e.printStackTrace();
                                errorState = 2;
                            }
                        }
                        try {
                            sleep(50L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Replies longer than the 100-byte buffer are cut to fit; deviceData copies only
                // the bytes actually received.
                packet = new DatagramPacket(tmpBuffer, tmpBuffer.length);

                if (packet != null) {
                    try {
                        socket.receive(packet);
                        ioFailCount = 0;
                        byte[] receivedData = packet.getData();
                        byte[] deviceData = new byte[packet.getLength()];
                        System.arraycopy(receivedData, 0, deviceData, 0, packet.getLength());

						// Replies starting with 'C' are matched on their second byte, and a reply
						// whose first byte is 32 is forwarded whole. Any other reply is ignored
						// and the wait goes on.
						if((receivedData[0] & 0xff) == 'C' && (receivedData[1] & 0xff) == 200) {
							sendStatus(7);
                        } else if((receivedData[0] & 0xff) == 'C' && (receivedData[1] & 0xff) == 201) {
							sendStatus(12);
                        } else if((receivedData[0] & 0xff) == 'C' && (receivedData[1] & 0xff) == 224) {
                            sendDeviceKey(deviceData);
                        } else if ((receivedData[0] & 0xff) == 32) {
                            sendDeviceData(deviceData);
                        } else if ((receivedData[0] & 0xff) == 'C' && (receivedData[1] & 0xff) == 16) {
                            ackReceived = true;
                            sendErrorCode(1);
                        } else if ((receivedData[0] & 0xff) == 'C' && (receivedData[1] & 0xff) == 17) {
                            ackReceived = false;
                            sendErrorCode(0);
                        } else {
                            continue;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Counts consecutive failures, and every successful receive resets the
                        // count. The seventh failure in a row, about 3.5 s of silence at 500 ms
                        // each, reports error 16 and stops.
                        ioFailCount++;

                        if (ioFailCount > 6) {
                            sendErrorCode(16);
                            break;
                        }
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // A retried send or a recognised reply ends the loop
            break;
        }

        if (socket != null) {
            socket.close();
        }
    }
}
