package com.dormenix.wifi_camera;

import android.graphics.Bitmap;

/**
 * One frame's bitmap, file details and timing. The strings start empty rather than null.
 */
public class FrameInfo {

    public static int TYPE_DEFAULT = 0;
    public static int TYPE_ALT = 1;

    public Bitmap bitmap;
    public String fileName;
    public String filePath;
    public long timeStamp;
    public long startTime;
    public long endTime;
    public int size;
    public int type;
    public String label;
    public int sequence;
    public int retryCount;

    public FrameInfo() {
        this.retryCount = 0;
        this.type = TYPE_DEFAULT;
        this.bitmap = null;
        this.fileName = "";
        this.filePath = "";
        this.label = "";
    }

    /**
     * retryCount and sequence keep Java's default of zero here.
     */
    public FrameInfo(int type) {
        this.type = type;
        this.bitmap = null;
        this.fileName = "";
        this.filePath = "";
        this.label = "";
    }

}
