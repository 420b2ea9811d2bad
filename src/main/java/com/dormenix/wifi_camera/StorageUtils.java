package com.dormenix.wifi_camera;

import android.os.Environment;

/**
 * Static helper returning the deprecated shared storage root.
 */
public class StorageUtils {
    /**
     * Returns the external storage path.
     */
    public static String getExternalStoragePath() {
        //noinspection deprecation
        return Environment.getExternalStorageDirectory().getPath();
    }
}
