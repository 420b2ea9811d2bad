/*
 * Hands the request straight to Activity.requestPermissions, which exists only from API 23, so
 * callers check the SDK level first.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Permission request from API 23: the activity asks the system, and the answer comes back through
 * its onRequestPermissionsResult.
 */
class ActivityCompatApi23 {
    static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
