/*
 * Rebuilds frames in one static 512 KiB buffer that every instance shares, and decode is
 * synchronized over it. Each call copies the datagram into that buffer, so the caller may reuse
 * its array. Only a completed frame comes back as a fresh copy.
 */
package com.quatetec.wifi;

import java.util.Arrays;

/**
 * Gathers one JPEG from the stream's datagrams. A datagram starting with FF D8 starts a frame,
 * later ones are appended (512 KiB at most), and the one ending with FF D9 completes it.
 */
public class FrameDecoder {
    private static final byte[] frame = new byte[524288];
    private static int length = 0;
    private static boolean collecting = false;
    private static int frameNumber = 0;
    private static boolean trackFrames = false;

    /**
     * When set, a frame cut off by the next start is answered with one byte, its number.
     */
    public void setTrackFrames(boolean track) {
        trackFrames = track;
    }

    /**
     * Returns the whole frame when data ends one, the cut frame's number when tracking and data
     * cuts one off, and null otherwise. A frame that outgrows the buffer is dropped.
     */
    public static synchronized byte[] decode(byte[] data, int len) {
        byte[] answer = null;
        // The start check runs before anything else, so a start datagram always drops any
        // unfinished frame and restarts at offset 0.
        if (len >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
            if (collecting && trackFrames) {
                // Only the low eight bits of the count survive, so frame 300 is answered as 44.
                answer = new byte[]{(byte) frameNumber};
            }
            frameNumber++;
            length = 0;
            collecting = true;
        }
        if (!collecting) {
            return answer;
        }
        if (length + len > frame.length) {
            collecting = false;
            return answer;
        }
        System.arraycopy(data, 0, frame, length, len);
        length += len;
        if (len >= 2 && (data[len - 2] & 0xff) == 0xFF && (data[len - 1] & 0xff) == 0xD9) {
            collecting = false;
            return Arrays.copyOf(frame, length);
        }
        return answer;
    }
}
