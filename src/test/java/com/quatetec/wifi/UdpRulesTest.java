/*
 * Tests the UDP side of the app under Robolectric. FrameDecoder must build frames from start and
 * end markers with a 512 KiB cap, UdpCommandThread must turn one camera reply on port 13398 into
 * one Handler message, and UdpStreamThread must report its first frame and then 10 s of silence on
 * port 30865 through the EventBus. A local DatagramSocket plays the camera on loopback. The
 * threads post to the main looper, so each test idles that looper before it checks what arrived.
 */
package com.quatetec.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UdpRulesTest {

    /**
     * Narrows each int to a byte so unsigned values such as 0xFF or 200 need no cast; 0xFF becomes
     * -1.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** A start opens a frame, the end closes it, 512 KiB at most; with tracking a cut frame is told by number. */
    @Test
    public void frameDecoderStartAppendEndAndCut() {
        // decode is static, so the flag set through this instance reaches every later call:
        // tracking state is shared, not held per decoder.
        FrameDecoder tracker = new FrameDecoder();
        tracker.setTrackFrames(false);
        // No frame is open yet, so an end marker on its own yields nothing.
        assertNull(FrameDecoder.decode(bytes(1, 2, 0xFF, 0xD9), 4));
        // Only the first 3 bytes count: FF D8 1 opens a frame, and the 9 past len is dropped, as
        // the frame returned below shows.
        assertNull(FrameDecoder.decode(bytes(0xFF, 0xD8, 1, 9), 3));
        assertNull(FrameDecoder.decode(bytes(2, 3), 2));
        // The end marker closes the frame: FF D8 1, then 2 3, then 4, then FF D9, eight bytes in
        // all.
        assertArrayEquals(bytes(0xFF, 0xD8, 1, 2, 3, 4, 0xFF, 0xD9), FrameDecoder.decode(bytes(4, 0xFF, 0xD9), 3));

        assertNull(FrameDecoder.decode(bytes(0xFF, 0xD8, 1), 3));
        // A start while a frame is open cuts FF D8 1; without tracking the cut gives null, and FF
        // D8 2 becomes the open frame.
        assertNull(FrameDecoder.decode(bytes(0xFF, 0xD8, 2), 3));
        tracker.setTrackFrames(true);
        // With tracking on, cutting FF D8 2 returns a one-byte frame number instead of null.
        byte[] cut = FrameDecoder.decode(bytes(0xFF, 0xD8, 3), 3);
        assertEquals(1, cut.length);
        // The next cut, of FF D8 3, gives the next number, one higher.
        assertArrayEquals(new byte[]{(byte) (cut[0] + 1)}, FrameDecoder.decode(bytes(0xFF, 0xD8, 4), 3));
        // The frame begun after the last cut is still whole when the end arrives.
        assertArrayEquals(bytes(0xFF, 0xD8, 4, 0xFF, 0xD9), FrameDecoder.decode(bytes(0xFF, 0xD9), 2));
        tracker.setTrackFrames(false);

        byte[] big = new byte[200000];
        big[0] = (byte) 0xFF;
        big[1] = (byte) 0xD8;
        // The open frame grows to 200000 bytes, under the 524288-byte cap.
        assertNull(FrameDecoder.decode(big, big.length));
        assertNull(FrameDecoder.decode(new byte[200000], 200000));
        // 600000 bytes passes 524288, so the open frame is dropped.
        assertNull(FrameDecoder.decode(new byte[200000], 200000));
        // With the frame dropped, this end has nothing to close.
        assertNull(FrameDecoder.decode(bytes(0xFF, 0xD9), 2));
    }

    /** Each reply the camera sends to the command port is passed on as its message, or ignored when unknown. */
    @Test
    public void commandThreadReplyCodes() throws Exception {
        // Copies are kept because the looper recycles each Message once handleMessage returns.
        final List<Message> heard = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(Message.obtain(msg));
            }
        };
        // Each row holds the reply bytes, the expected what, the bundle key and the expected
        // value; a null value means the payload's first three bytes must equal the reply.
        Object[][] replies = {
                {bytes('C', 200), 5, "Status", 7}, {bytes('C', 201), 5, "Status", 12},
                {bytes('C', 16), 4, "ErrorCode", 1}, {bytes('C', 17), 4, "ErrorCode", 0},
                {bytes(32, 5, 6), 7, "DeviceData", bytes(32, 5, 6)}, {bytes('C', 224, 9), 18, "DeviceKey", null}};
        // This socket plays the camera and sends to the command thread's port 13398 on loopback.
        try (DatagramSocket camera = new DatagramSocket()) {
            for (Object[] reply : replies) {
                heard.clear();
                // A new thread is needed for each row, since each one ends after its first known
                // reply.
                UdpCommandThread thread = new UdpCommandThread(handler);
                thread.setSendData(false, false, new byte[2]);
                thread.setRunning(true);
                thread.start();
                byte[] data = (byte[]) reply[0];
                // Resends up to 40 times at 50 ms, about 2 s, because the thread may not be
                // listening yet; the X 1 packet sent before each reply is unknown and must yield
                // no message.
                for (int i = 0; i < 40 && thread.isAlive(); i++) {
                    camera.send(new DatagramPacket(bytes('X', 1), 2, new InetSocketAddress("127.0.0.1", 13398)));
                    camera.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", 13398)));
                    thread.join(50);
                }
                assertFalse(thread.isAlive());
                // Runs the messages the thread posted to the main looper.
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(1, heard.size());
                Message m = heard.get(0);
                assertEquals(reply[1], m.what);
                if (reply[3] instanceof Integer) {
                    assertEquals(reply[3], m.getData().getInt((String) reply[2]));
                } else if (reply[3] != null) {
                    assertArrayEquals((byte[]) reply[3], m.getData().getByteArray((String) reply[2]));
                } else {
                    // copyOf keeps only three bytes, so a longer key payload still passes.
                    assertArrayEquals(data, Arrays.copyOf(m.getData().getByteArray((String) reply[2]), 3));
                }
            }
        }
    }

    /**
     * Filled by onCode as the stream thread posts codes on the bus.
     */
    private final List<Integer> codes = new ArrayList<>();

    /**
     * A private method is allowed: the bus makes subscriber methods accessible when it registers
     * them.
     */
    @Subscriber(tag = "MSG_TYPE_ERROR_CODE")
    private void onCode(Integer code) {
        codes.add(code);
    }

    /** The stream reports its first frame with code 2, and after 10 s of silence code 6, and ends. */
    @Test
    public void streamEndsAfterTenSecondsOfSilence() throws Exception {
        EventBus.getDefault().register(this);
        UdpStreamThread thread = new UdpStreamThread();
        thread.setRunning(true);
        thread.start();
        // Gives the thread time to bind port 30865, since the frame is sent only once.
        Thread.sleep(200);
        try (DatagramSocket camera = new DatagramSocket()) {
            byte[] frame = bytes(0xFF, 0xD8, 7, 0xFF, 0xD9);
            camera.send(new DatagramPacket(frame, frame.length, new InetSocketAddress("127.0.0.1", 30865)));
        }
        // About 9 s after the frame, under the 10 s limit, so the thread is still running.
        thread.join(9000);
        assertEquals(true, thread.isAlive());
        // By about 12 s the silence has passed 10 s and the thread has ended.
        thread.join(3000);
        assertFalse(thread.isAlive());
        // Posts from the stream thread reach the subscriber only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        assertEquals(Arrays.asList(2, 6), codes);
    }
}
