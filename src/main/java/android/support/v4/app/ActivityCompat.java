/*
 * Forwards a permission request to the system from API 23 on, through ActivityCompatApi23. Below
 * API 23 it answers only activities that implement OnRequestPermissionsResultCallback:
 * PackageManager checks each requested permission for the package, and the results go to that
 * callback. Below API 23, an activity that does not implement the callback gets no answer at all.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Permission helper: below API 23 it reports the grants already held instead of prompting.
 */
public class ActivityCompat extends android.support.v4.content.ContextCompat {
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompatApi23.requestPermissions(activity, permissions, requestCode);
        } else if (activity instanceof OnRequestPermissionsResultCallback) {
            // Posted to the main looper so the callback runs on the UI thread, after this method
            // has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // results[i] matches permissions[i]: PERMISSION_GRANTED or PERMISSION_DENIED.
                    int[] results = new int[permissions.length];
                    PackageManager packageManager = activity.getPackageManager();
                    String packageName = activity.getPackageName();
                    int permissionCount = permissions.length;
                    for (int i = 0; i < permissionCount; i++) {
                        // An empty permissions array still fires the callback, with an empty
                        // results array.
                        results[i] = packageManager.checkPermission(permissions[i], packageName);
                    }
                    ((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, results);
                }
            });
        }
    }

    /**
     * Below API 23 only the activity itself can receive the answer, because requestPermissions
     * casts the activity to this interface.
     */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
