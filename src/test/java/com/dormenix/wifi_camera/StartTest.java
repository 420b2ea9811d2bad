/*
 * Checks app start-up: settings stored in the "lock" preferences take effect when the application
 * is created, and the splash screen then hands off to MainActivity.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher hands off to MainActivity after 100 ms, with the stored settings applied. */
    @Test
    public void splashOpensMainWithStoredSettings() {
        Application context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the values are in place when onCreate reads them; nLanguage_JX
        // 1 is expected to give Chinese, and bBtnMusic false turns button sound off.
        context.getSharedPreferences("lock", 0).edit()
                .putInt("nLanguage_JX", 1).putBoolean("bBtnMusic", false).commit();
        MyApp app = MyApp.getInstance();
        // onCreate runs again on the existing instance so that it reads the preferences set above.
        app.onCreate();
        assertFalse(app.buttonSound);
        assertEquals(Locale.CHINESE.getLanguage(), context.getResources().getConfiguration().locale.getLanguage());
        assertNotNull(app.cachePrefix);

        ActivityController<splash> controller = Robolectric.buildActivity(splash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, controller.get().isFinishing());
        // MainActivity is then set up from that same intent to show that it starts.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
