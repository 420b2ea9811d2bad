/*
 * Scales a dp value by the display density and truncates toward zero, so 10.5 dp at density 1.5
 * gives 15.
 */
package com.dormenix.wifi_camera;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public class DisplayUtil {
    /**
     * dp times the display density, truncated: 40 dp at density 2 gives 80.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
