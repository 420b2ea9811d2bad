package android.support.v4.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Permission helper: below API 23 it reports the grants already held instead of prompting.
 */
public class a extends android.support.v4.b.a {
    public static void a(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            b.a(activity, permissions, requestCode);
        } else if (activity instanceof a_2) {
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
                        results[i] = packageManager.checkPermission(permissions[i], packageName);
                    }
                    ((a_2) activity).a(requestCode, permissions, results);
                }
            });
        }
    }

    public interface a_2 {
        void a(int requestCode, String[] permissions, int[] grantResults);
    }
}
