package com.dormenix.wifi_camera;

import android.graphics.Bitmap;

/**
 * One entry of the media grid: its thumbnail, its paths on the phone and on the card, and its
 * download state and progress. The strings start empty rather than null.
 */
public class FrameInfo {

    public static int TYPE_LOCAL = 0;
    public static int TYPE_REMOTE = 1;

    public Bitmap bitmap;
    public String localPath;
    public String remotePath;
    public long progress;
    public long bytesRead;
    public long bytesTotal;
    public int index;
    public int type;
    public String label;
    public int mediaType;
    public int downloadState;

    public FrameInfo() {
        this.downloadState = 0;
        this.type = TYPE_LOCAL;
        this.bitmap = null;
        this.localPath = "";
        this.remotePath = "";
        this.label = "";
    }

    /**
     * downloadState and mediaType keep Java's default of zero here.
     */
    public FrameInfo(int type) {
        this.type = type;
        this.bitmap = null;
        this.localPath = "";
        this.remotePath = "";
        this.label = "";
    }

}
