/*
 * Helpers shared by the player tests in both packages: join fakes the phone's Wi-Fi connection,
 * until waits for work done on the app's own threads, field reads a private field, and next
 * reports which screen an activity started.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** Test helpers: the phone's Wi-Fi, waiting for the app's threads, the next screen. */
public final class Support {
    /**
     * Replaces the shadow Wi-Fi manager's connection info; the SSID is passed with quotes, as
     * Android reports it, and the rssi drives the signal icon.
     */
    public static WifiInfo join(String ssid, String ip, int rssi) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setRssi(rssi);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        return info;
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of running the main looper and sleeping 10 ms, about 10 s, before
        // giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more run and check after the loop, so a condition that became true in the last round
        // still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A private field of the app's, read as the screen holds it. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so it does not find fields inherited
        // from a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The class name of the screen the activity started last, or null. */
    public static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // started screen or null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
