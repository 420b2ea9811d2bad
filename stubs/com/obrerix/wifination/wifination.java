// Stand-in for the camera SDK's binding to its native library and the camera, which can't be had here.
package com.obrerix.wifination;

import android.util.Log;
import android.view.Surface;

import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the camera SDK's binding to its native library and the camera, which can't be had
 * here. Each call is logged under the tag "wifination" with its arguments (command bytes in hex),
 * so a run can read what the app asked. naInit answers 0 and opens a new session; naSaveVideo,
 * naSN_WriteFrame and naStopSaveVideo write the frames to a file; naGetPhotoDir and naGetVideoDir
 * post the "GetFiles" listing of the camera card, a folder named by the setting wifination.card.
 */
public class wifination {
    private static final String TAG = "wifination";
    private static int sessionId = 0;
    private static FileOutputStream video;

    private static void log(String call, Object... args) {
        Log.i(TAG, call + " " + Arrays.deepToString(args));
    }

    public static void naSetIcType(int type) {
        log("naSetIcType", type);
    }

    public static void naSetVideoSurface(Surface surface) {
        log("naSetVideoSurface", surface);
    }

    public static int naInit(String url) {
        sessionId++;
        log("naInit", url);
        return 0;
    }

    public static int naGetSessionId() {
        log("naGetSessionId", sessionId);
        return sessionId;
    }

    public static void naPlay() {
        log("naPlay");
    }

    public static void naStop() {
        log("naStop");
    }

    public static void naSentCmd(byte[] cmd, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; i++) {
            hex.append(String.format("%02X", cmd[i] & 0xff));
        }
        log("naSentCmd", hex.toString(), len);
    }

    public static void naSnapPhoto(String path, int where) {
        log("naSnapPhoto", path, where);
    }

    public static void naStartRecord(String path, int where) {
        log("naStartRecord", path, where);
    }

    public static void naStopRecord_All() {
        log("naStopRecord_All");
    }

    public static void naRemoteSnapshot() {
        log("naRemoteSnapshot");
    }

    public static void naRemoteSaveVideo() {
        log("naRemoteSaveVideo");
    }

    public static void naSet3D(boolean on) {
        log("naSet3D", on);
    }

    public static void naSetFlip(boolean on) {
        log("naSetFlip", on);
    }

    public static void naStartCheckSDStatus(boolean on) {
        log("naStartCheckSDStatus", on);
    }

    public static synchronized void naSaveVideo(String path) {
        log("naSaveVideo", path);
        try {
            video = new FileOutputStream(path);
        } catch (IOException e) {
            video = null;
        }
    }

    public static synchronized void naSN_WriteFrame(byte[] frame, int len) {
        log("naSN_WriteFrame", len);
        try {
            if (video != null) video.write(frame, 0, len);
        } catch (IOException e) {
            Log.e(TAG, "naSN_WriteFrame " + e);
        }
    }

    public static synchronized void naStopSaveVideo() {
        log("naStopSaveVideo");
        try {
            if (video != null) video.close();
        } catch (IOException e) {
            Log.e(TAG, "naStopSaveVideo " + e);
        }
        video = null;
    }

    public static void naGetPhotoDir() {
        log("naGetPhotoDir");
        postListing("PHOTO");
    }

    public static void naGetVideoDir() {
        log("naGetVideoDir");
        postListing("VIDEO");
    }

    private static void postListing(String folder) {
        EventBus.getDefault().post("---start", "GetFiles");
        String card = System.getProperty("wifination.card");
        File[] files = card == null ? null : new File(card, folder).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                EventBus.getDefault().post("/" + folder + "/" + f.getName(), "GetFiles");
            }
        }
        EventBus.getDefault().post("---end", "GetFiles");
    }
}
