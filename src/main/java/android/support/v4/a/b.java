package android.support.v4.a;

import android.app.Activity;

/**
 * Permission request from API 23: the activity asks the system, and the answer comes back through
 * its onRequestPermissionsResult.
 */
class b {
    static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
