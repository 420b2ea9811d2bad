/*
 * Drives the player screen against the camera SDK, whose calls the app logs under the tag
 * "wifination" as the call name followed by its arguments in brackets. The helpers here read that
 * log back, so each test checks which calls were made and in what order. Each test starts with a
 * faked Wi-Fi connection and a gravity sensor, opens the screen and waits for naInit. It then
 * clicks views, posts status words on the event bus or broadcasts network changes. Packets come
 * from the control loop's own thread after the main looper is advanced.
 */
package com.dormenix.wifi_camera;

import static com.dormenix.wifi_camera.Support.next;
import static com.dormenix.wifi_camera.Support.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.obrerix.jh_camera_wifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.simple.eventbus.EventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;
    private MyApp app;

    @Before
    public void setUp() throws Exception {
        app = MyApp.getInstance();
        // The chip type is a static field and must be set before the screen is built, because the
        // screen chooses its stream address from it.
        MyApp.icType = 2;
        // The joined network's rssi of -40 is what the signal icon test later expects to show as
        // the strongest band.
        Support.join("\"CAM_1234\"", "192.168.234.5", -40);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A gravity sensor is registered so that the gyro button has a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    @After
    public void tearDown() {
        // The controller stays null when a test fails before opening the screen; tests that open
        // the screen again replace it with the newest one.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The player on a chip-type-2 camera, once it has connected. */
    static ActivityController<PlayerActivity> connected() throws Exception {
        // Sets the chip type itself, because PlayerRulesTest calls this without running this
        // class's setUp.
        MyApp.icType = 2;
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        // Returns only once naInit has been logged with the chip-type-2 stream address; otherwise
        // until fails after about 10 s.
        until(() -> calls().contains("naInit [rtsp://192.168.234.1/12]"));
        return controller;
    }

    private void open() throws Exception {
        controller = connected();
        player = controller.get();
    }

    /**
     * Rebuilds the list from the log on each call, so a size taken earlier serves as a mark for
     * the calls made since.
     */
    static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wifination")) calls.add(item.msg);
        return calls;
    }

    static String last(String call) {
        String found = null;
        // The trailing space stops, for example, "naStopRecord" from matching "naStopRecord_All";
        // the last match wins, so the newest call is returned, or null if there is none.
        for (String c : calls()) if (c.startsWith(call + " ")) found = c;
        return found;
    }

    /** The newest control packet, in hex, after 30 ms more of the loop that sends one every 30 ms, once its thread has sent it. */
    static String packet() throws InterruptedException {
        // The count of sends so far lets the wait below tell when the sending thread has added a
        // new one.
        long sent = sent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // Waits up to 100 rounds of 10 ms for that send; if none comes, the previous packet, or
        // null, is returned.
        for (int i = 0; i < 100 && sent() == sent; i++) Thread.sleep(10);
        String p = last("naSentCmd");
        // The hex runs from just after "naSentCmd [" to the first comma, so "naSentCmd [6680…, …]"
        // gives "6680…".
        return p == null ? null : p.substring("naSentCmd [".length(), p.indexOf(','));
    }

    private static long sent() {
        return calls().stream().filter(c -> c.startsWith("naSentCmd ")).count();
    }

    static int at(String packet, int i) {
        // Byte i is hex digits 2i and 2i+1, so at("6680800080000200808080", 0) is 0x66 = 102 and
        // at(…, 6) is 2.
        return Integer.parseInt(packet.substring(2 * i, 2 * i + 2), 16);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, and the event goes straight to the view's
        // onTouchEvent rather than being dispatched from the window.
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void status(int word) {
        // The word is posted boxed as an Integer under the tag "gotSDStatus", which is where the
        // app receives the SD status.
        EventBus.getDefault().post(word, "gotSDStatus");
    }

    private int background(int id) {
        // Gives the resource id the view's background was created from, for comparison with
        // R.mipmap ids.
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The loading dialog shows, the chip type's address goes to naInit, then naPlay, and the dialog goes; a resume connects again. */
    @Test
    public void connectsForTheChipType() throws Exception {
        // Uses chip type 1, so the HTTP stream address is expected here instead of the RTSP one.
        MyApp.icType = 1;
        // Only create runs at first, so the loading dialog can be caught while it shows, before
        // start and resume.
        controller = Robolectric.buildActivity(PlayerActivity.class).create();
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        player = controller.start().resume().visible().get();
        until(() -> !loading.isShowing());
        List<String> calls = calls();
        int init = calls.indexOf("naInit [http://192.168.25.1:8080/?action=stream]");
        // naSetIcType [1] must appear somewhere before naInit, and naPlay must come immediately
        // after it.
        assertTrue(calls.subList(0, init).contains("naSetIcType [1]"));
        assertEquals("naPlay []", calls.get(init + 1));
        // Calls logged before the pause are skipped, so only a naPlay that follows the resume
        // counts.
        final int paused = calls().size();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        until(() -> calls().stream().skip(paused).anyMatch("naPlay []"::equals));
    }

    /** Power sends the 11-byte packet every 30 ms; sticks, trims and buttons show in it. */
    @Test
    public void flightControlPackets() throws Exception {
        open();
        click(R.id.button_Power);
        // With power on and the sticks centred, the first packet is exactly this 11-byte value.
        assertEquals("6680800080000200808080", packet());
        int sent = calls().size();
        // Ten more 30 ms steps must add at least nine logged calls, so the loop keeps sending
        // rather than sending only once.
        for (int i = 0; i < 10; i++) packet();
        assertTrue(calls().size() - sent >= 9);

        MyRockeView left = player.findViewById(R.id.RockedLeft);
        MyRockeView right = player.findViewById(R.id.RockedRight);
        // Pressing the left stick at (100, 60) raises bytes 3 and 4 to 229 and 228.
        touch(left, MotionEvent.ACTION_DOWN, 100, 60);
        String p = packet();
        assertEquals(229, at(p, 3));
        assertEquals(228, at(p, 4));

        right.draw(new Canvas(Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888)));
        // Releasing the right stick at (143, 50) sets bit 16 in byte 6 beside the 2 already there
        // and puts 130 in byte 9; 200 ms later bit 16 is cleared again.
        touch(right, MotionEvent.ACTION_UP, 143, 50);
        shadowOf(Looper.getMainLooper()).idle();
        p = packet();
        assertEquals(2 | 16, at(p, 6));
        assertEquals(130, at(p, 9));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, at(packet(), 6));

        // Speed changes byte 6 from 2 to 1.
        click(R.id.button_Speed);
        assertEquals(1, at(packet(), 6));
        // The height limit sets byte 5 to 64, is saved as bLimit in the "lock" preferences and
        // shows the one-key-up button.
        click(R.id.button_height_limit);
        assertEquals(64, at(packet(), 5));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lock", 0).getBoolean("bLimit", false));
        assertEquals(View.VISIBLE, player.findViewById(R.id.Btn_1KeyUP).getVisibility());
        click(R.id.flip_btn);
        assertEquals("naSetFlip [true]", last("naSetFlip"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("lock", 0).getBoolean("bFlip", false));
        // These five clicks add their bits to byte 5, giving 64|16|1|2|128|8 = 219, and byte 9 is
        // back at 128.
        click(R.id.btn_mode_wt);
        click(R.id.Btn_1KeyUP);
        click(R.id.Btn_1KeyDN);
        click(R.id.btn_stop_a);
        click(R.id.button_Gay_adj);
        assertEquals(64 | 16 | 1 | 2 | 128 | 8, at(p = packet(), 5));
        assertEquals(128, at(p, 9));
        // The roll button sets bit 32 of byte 5 and clears byte 6 to 0.
        click(R.id.fg_jh);
        p = packet();
        assertEquals(32, at(p, 5) & 32);
        assertEquals(0, at(p, 6));

        click(R.id.button_Gay);
        SensorManager sensors = (SensorManager) player.getSystemService(Context.SENSOR_SERVICE);
        // With the gyro on, gravity of -9.8 on the Y axis drives byte 1 to 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[]{0, -9.8f, 0}).build());
        assertEquals(0, at(packet(), 1));

        // A second power click stops the loop: packet() waits its full second and the send count
        // stays the same.
        click(R.id.button_Power);
        long none = sent();
        packet();
        assertEquals(none, sent());
    }

    /** Photo and record, twice, through the SDK; the status word drives the card icon, the mirror and photos. */
    @Test
    public void photoRecordAndStatusWord() throws Exception {
        open();
        click(R.id.Play_Photo_Btn);
        // The photo goes to the app's photo folder under a timestamp name of
        // year-month-day-HHmmss, and the call's second argument is 3.
        assertTrue(last("naSnapPhoto").matches("naSnapPhoto \\[" + app.photoDir + "/\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.png, 3]"));
        click(R.id.Play_Rectord_Btn);
        assertTrue(last("naStartRecord").matches("naStartRecord \\[" + app.videoDir + "/\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.mp4, 3]"));
        // Status 0x03 followed by a second of looper time shows the record timer and the recording
        // icon.
        status(0x03);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, player.findViewById(R.id.RecordTime_View).getVisibility());
        assertEquals(R.mipmap.video2_jh, background(R.id.Play_Rectord_Btn));
        // A second click stops all recording; after status 0x01 a third click starts recording
        // again.
        click(R.id.Play_Rectord_Btn);
        assertEquals("naStopRecord_All []", calls().get(calls().size() - 1));
        status(0x01);
        click(R.id.Play_Rectord_Btn);
        assertTrue(calls().get(calls().size() - 1).startsWith("naStartRecord"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Status 0x05 sets ready and shows the card icon.
        status(0x05);
        assertTrue(app.ready);
        assertEquals(R.mipmap.sd, background(R.id.sd_icon));
        // Calls from this mark on show what the next three status words trigger.
        int before = calls().size();
        // 0x0D starts a recording whose second argument is 0 instead of 3, and 0x05 stops it
        // again.
        status(0x0D);
        assertTrue(last("naStartRecord").endsWith(".mp4, 0]"));
        status(0x05);
        assertEquals("naStopRecord_All []", calls().get(calls().size() - 1));
        // 0x15 brings the total to exactly three new calls, the third of them a photo into the
        // phone's photo folder.
        status(0x15);
        assertEquals(before + 3, calls().size());
        assertTrue(calls().get(before + 2).startsWith("naSnapPhoto [" + app.photoDir));

        // With the card ready, the card photo and card video buttons call the remote snapshot and
        // the remote save.
        click(R.id.sd_photo);
        assertEquals("naRemoteSnapshot []", calls().get(calls().size() - 1));
        click(R.id.sd_video);
        assertEquals("naRemoteSaveVideo []", calls().get(calls().size() - 1));
        // Status 0x01 clears ready and brings back the no-card icon.
        status(0x01);
        assertFalse(app.ready);
        assertEquals(R.mipmap.no_sd, background(R.id.sd_icon));
    }

    private void network(NetworkInfo.State state, String ip) throws Exception {
        // The new address is joined before the broadcast, so the app sees it when the broadcast
        // arrives.
        if (ip != null) Support.join("\"CAM_1234\"", ip, -40);
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        // Sets the type name so that getTypeName reports WIFI.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        player.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Runs the receiver on the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 3D, the info panel, the signal icon, Wi-Fi loss and return, Home, browse, quit and Back. */
    @Test
    public void restOfThePlayer() throws Exception {
        open();
        click(R.id.Play_3D_Btn);
        assertEquals("naSet3D [true]", last("naSet3D"));
        assertEquals(R.mipmap.r3d_jh, background(R.id.Play_3D_Btn));
        click(R.id.inf_btn);
        assertEquals(View.VISIBLE, player.findViewById(R.id.info_lineLayout).getVisibility());
        click(R.id.inf_btn);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.info_lineLayout).getVisibility());

        // Each pair is an rssi and the signal icon expected after 500 ms of polling: -80, -60, -50
        // and -45 give the four bands in order.
        int[][] bands = {{-80, R.mipmap.wifi_s1_jh}, {-60, R.mipmap.wifi_s2_jh}, {-50, R.mipmap.wifi_s3_jh}, {-45, R.mipmap.wifi_s4_jh}};
        for (int[] band : bands) {
            Support.join("\"CAM_1234\"", "192.168.234.5", band[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(band[1], background(R.id.Wifi_Rssi_view));
        }

        // Losing Wi-Fi shows the no-Wi-Fi icon.
        network(NetworkInfo.State.DISCONNECTED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.mipmap.no_wifi, background(R.id.Wifi_Rssi_view));
        int before = calls().size();
        // Coming back on the same subnet restarts playback: the first call after the mark is
        // naPlay, and the screen stays open.
        network(NetworkInfo.State.CONNECTED, "192.168.234.6");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("naPlay []", calls().get(before));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(R.mipmap.wifi_s4_jh, background(R.id.Wifi_Rssi_view));
        assertFalse(player.isFinishing());
        network(NetworkInfo.State.DISCONNECTED, null);
        // Coming back on a different address instead sends the user to MainActivity and finishes
        // the player.
        network(NetworkInfo.State.CONNECTED, "10.1.1.6");
        assertEquals(MainActivity.class.getName(), next(player));
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();

        open();
        // A close-system-dialogs broadcast with the reason homekey finishes the player.
        player.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();

        open();
        // Browsing with no status posted sets browse type 0; after status 0x05 it sets 2.
        click(R.id.Brow_Btn);
        assertEquals(Brow_Select.class.getName(), next(player));
        assertEquals(0, app.browseType);
        controller.pause().stop().destroy();
        open();
        status(0x05);
        click(R.id.Brow_Btn);
        assertEquals(2, app.browseType);
        controller.pause().stop().destroy();

        open();
        // Quit returns to MainActivity, and naStop is the last SDK call.
        click(R.id.Play_Quit_Btn);
        assertEquals(MainActivity.class.getName(), next(player));
        assertEquals("naStop []", calls().get(calls().size() - 1));
        controller.pause().stop().destroy();
        open();
        // Back returns to MainActivity as well.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), next(player));
    }
}
