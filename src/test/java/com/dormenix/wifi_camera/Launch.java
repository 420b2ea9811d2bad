/*
 * Opens the splash screen and lets the main looper run for 100 ms so that splash's delayed start
 * can fire. It then builds whatever activity was started, with that intent, and prints its class
 * name.
 */
package com.dormenix.wifi_camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as its launcher does, in Robolectric: README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(shown).getNextStartedActivity();
        // asSubclass throws if the started class is not an Activity.
        shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Now showing: " + shown.getClass().getSimpleName());
    }
}
