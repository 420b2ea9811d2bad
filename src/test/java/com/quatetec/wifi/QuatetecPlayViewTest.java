/*
 * Tests the second player screen, which talks to the camera over UDP. A socket on the loopback
 * address stands in for the camera: it receives the start command and sends JPEG frames in
 * datagrams to the stream port. setUp fakes a connected Wi-Fi network and reads a JPEG from the
 * app's assets. open builds the screen and waits for the start command, so every test begins with
 * the stream requested. Photos and recordings are checked as files in the app's folders, and
 * control packets through the SDK calls logged under "wifination".
 */
package com.quatetec.wifi;

import static com.dormenix.wifi_camera.Support.next;
import static com.dormenix.wifi_camera.Support.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dormenix.wifi_camera.Brow_Select;
import com.dormenix.wifi_camera.MainActivity;
import com.dormenix.wifi_camera.MyApp;
import com.dormenix.wifi_camera.MyRockeView;
import com.dormenix.wifi_camera.splash;
import com.obrerix.jh_camera_wifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class QuatetecPlayViewTest {
    private DatagramSocket camera;
    private ActivityController<QuatetecPlayView> controller;
    private QuatetecPlayView view;
    private byte[] jpeg;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // This SSID and address are the network the screen opens on; the last test swaps in
        // another SSID.
        shadowOf(info).setSSID("\"SNC7300-AP\"");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.123.100"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        try (InputStream in = app.getAssets().open("english_left_jh_new.jpg")) {
            jpeg = in.readAllBytes();
        }
        // The socket is created unbound so that address reuse can be turned on before bind,
        // letting each test bind port 30863 again soon after the previous test closed it.
        camera = new DatagramSocket(null);
        camera.setReuseAddress(true);
        camera.bind(new InetSocketAddress("127.0.0.1", 30863));
        // A 3 s timeout makes a missing start command throw from receive instead of blocking the
        // test.
        camera.setSoTimeout(3000);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Closing the socket frees the port for the next test.
        camera.close();
    }

    private void open() throws Exception {
        open(null);
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(QuatetecPlayView.class, intent).setup();
        view = controller.get();
        DatagramPacket start = new DatagramPacket(new byte[16], 16);
        // Reads one datagram into a 16-byte buffer and requires it to be exactly the two bytes 66
        // and 118.
        camera.receive(start);
        assertArrayEquals(new byte[]{66, 118}, Arrays.copyOf(start.getData(), start.getLength()));
    }

    /** Sends a frame to the stream port in datagrams of 1400 bytes, as the camera does. */
    private void stream(byte[] frame) throws Exception {
        // A 3000-byte frame goes out as 1400, 1400 and 200 bytes, with a 1 ms pause between sends.
        for (int at = 0; at < frame.length; at += 1400) {
            int len = Math.min(1400, frame.length - at);
            camera.send(new DatagramPacket(frame, at, len, new InetSocketAddress("127.0.0.1", 30865)));
            Thread.sleep(1);
        }
    }

    private static int width(ImageView image) {
        BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
        // Returns 0 while no image is shown, so width checks also work before the first frame.
        return shown == null ? 0 : shown.getBitmap().getWidth();
    }

    /** Started from its launcher entry, it sends the start command; a JPEG sent in datagrams is shown. */
    @Test
    public void streamIsStartedRebuiltAndShown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Set<String> entries = new HashSet<>();
        // Collects every activity that answers the launcher intent in this package; there must be
        // exactly splash and this screen.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) entries.add(entry.activityInfo.name);
        assertEquals(new HashSet<>(Arrays.asList(splash.class.getName(), QuatetecPlayView.class.getName())), entries);
        open(launcher.setClassName(app, QuatetecPlayView.class.getName()));
        final ImageView single = view.findViewById(R.id.singleImgVeiw);
        stream(jpeg);
        // Waits until the frame is decoded and shown 1200 pixels wide.
        until(() -> width(single) == 1200);
        // 3D hides the single view and shows the right one.
        view.findViewById(R.id.Play_3D_Btn).performClick();
        assertEquals(View.GONE, single.getVisibility());
        final ImageView right = view.findViewById(R.id.rightImgVeiw);
        assertEquals(View.VISIBLE, right.getVisibility());
        // Clears the right view so the wait below passes only for a frame shown after the switch.
        right.setImageDrawable(null);
        stream(jpeg);
        until(() -> width(right) == 1200);
        assertEquals(1200, width((ImageView) view.findViewById(R.id.leftImgVeiw)));
    }

    /** The photo button saves the latest frame; record writes the frames, less 2 bytes each, to a file; low storage ends it. */
    @Test
    public void photoAndRecordSaveFrames() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks with 50000 free and 50000 available, enough room for saving.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        open();
        final MyApp app = MyApp.getInstance();
        stream(jpeg);
        until(() -> width((ImageView) view.findViewById(R.id.singleImgVeiw)) == 1200);
        view.findViewById(R.id.Play_Photo_Btn).performClick();
        File[] photos = new File(app.photoDir).listFiles();
        assertEquals(1, photos.length);
        // The photo is named with a year-month-day-hour-minute-second timestamp and holds the
        // received frame byte for byte.
        assertTrue(photos[0].getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(photos[0].toPath()));

        view.findViewById(R.id.Play_Rectord_Btn).performClick();
        stream(jpeg);
        stream(jpeg);
        // Waits until two naSN_WriteFrame calls are logged, one for each frame sent.
        until(() -> ShadowLog.getLogsForTag("wifination").stream().filter(l -> l.msg.startsWith("naSN_WriteFrame")).count() == 2);
        view.findViewById(R.id.Play_Rectord_Btn).performClick();
        File[] videos = new File(app.videoDir).listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        // The expected file is each frame without its last two bytes, written twice in a row.
        byte[] frame = Arrays.copyOf(jpeg, jpeg.length - 2);
        byte[] both = Arrays.copyOf(frame, 2 * frame.length);
        System.arraycopy(frame, 0, both, frame.length, frame.length);
        assertArrayEquals(both, Files.readAllBytes(videos[0].toPath()));

        // With only 500 blocks free and available, a new recording ends at once: the button
        // returns to vedio_hd and the toast appears.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 500, 500);
        final View record = view.findViewById(R.id.Play_Rectord_Btn);
        record.performClick();
        until(() -> shadowOf(record.getBackground()).getCreatedFromResId() == R.mipmap.vedio_hd);
        assertEquals("storage space less no record", ShadowToast.getTextOfLatestToast());
    }

    /** Power sends the checked packet every 40 ms; gyro only while powered; the mode swaps sticks; leaving ends playback and polling. */
    @Test
    public void controlsSendPacketsAndNavigate() throws Exception {
        open();
        view.findViewById(R.id.button_Gay).performClick();
        // Before power is on, the gyro button does not light.
        assertNotEquals(R.mipmap.gyroscope_h_hd, shadowOf(view.findViewById(R.id.button_Gay).getBackground()).getCreatedFromResId());
        view.findViewById(R.id.button_Power).performClick();
        MyRockeView left = view.findViewById(R.id.RockedLeft);
        left.setXValue(200);
        left.setYValue(60);
        // The log is cleared so that the 120 ms below counts only what is sent in that time:
        // exactly four calls, the fourth of them a packet.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(4, ShadowLog.getLogsForTag("wifination").size());
        String p = ShadowLog.getLogsForTag("wifination").get(3).msg;
        byte[] cmd = new byte[11];
        // "naSentCmd [" is 11 characters, so byte i is read from the two hex digits starting at
        // 11+2i.
        for (int i = 0; i < 11; i++) cmd[i] = (byte) Integer.parseInt(p.substring(11 + 2 * i, 13 + 2 * i), 16);
        assertEquals(102, cmd[0]);
        assertEquals(4, cmd[8]);
        // Byte 9 is the XOR of bytes 1 to 8; byte 10 reads as -103 because Java bytes are signed;
        // byte 0 is 102, the same first byte as in PlayerTest.
        assertEquals(cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5] ^ cmd[6] ^ cmd[7] ^ cmd[8], cmd[9]);
        assertEquals(-103, cmd[10]);
        int leftX = left.getXValue();
        int leftY = left.getYValue();
        // Byte 4 carries the left X and byte 3 the left Y, both cast to byte because values above
        // 127 read as negative.
        assertEquals((byte) leftX, cmd[4]);
        assertEquals((byte) leftY, cmd[3]);

        view.findViewById(R.id.button_Gay).performClick();
        assertEquals(R.mipmap.gyroscope_h_hd, shadowOf(view.findViewById(R.id.button_Gay).getBackground()).getCreatedFromResId());
        // The mode swaps the sticks: the right-hand view now holds the left stick's values, within
        // 6.
        view.findViewById(R.id.btn_mode).performClick();
        MyRockeView nowLeft = view.findViewById(R.id.RockedRight);
        assertEquals(leftX, nowLeft.getXValue(), 6);
        assertEquals(leftY, nowLeft.getYValue(), 6);

        // Browsing opens Brow_Select with browse type 0.
        view.findViewById(R.id.Brow_Btn).performClick();
        assertEquals(Brow_Select.class.getName(), next(view));
        assertEquals(0, MyApp.getInstance().browseType);
        View signal = view.findViewById(R.id.Wifi_Rssi_view);
        int icon = shadowOf(signal.getBackground()).getCreatedFromResId();
        // After destroy, naStop is the last call; raising the rssi to -40 and running the looper
        // for 1 s leaves the icon unchanged, so signal polling has stopped.
        controller.pause().stop().destroy();
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("wifination");
        assertEquals("naStop []", calls.get(calls.size() - 1).msg);
        WifiInfo strong = ShadowWifiInfo.newInstance();
        shadowOf(strong).setRssi(-40);
        shadowOf((WifiManager) view.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(strong);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(icon, shadowOf(signal.getBackground()).getCreatedFromResId());
        open();
        view.findViewById(R.id.Play_Quit_Btn).performClick();
        assertEquals(MainActivity.class.getName(), next(view));
        controller.pause().stop().destroy();
        open();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), next(view));
    }

    /** Back on another network, resuming asks for the camera and sends no start command. */
    @Test
    public void streamsOnlyOnTheNetworkItOpenedOn() throws Exception {
        open();
        controller.pause();
        // With a 500 ms timeout, the loop ends after half a second with no datagrams, so every
        // copy of the first start command is read and discarded.
        camera.setSoTimeout(500);
        try {
            while (true) camera.receive(new DatagramPacket(new byte[16], 16));
        } catch (SocketTimeoutException drained) {
            // the first start's copies are all read
        }
        WifiInfo other = ShadowWifiInfo.newInstance();
        shadowOf(other).setSSID("\"HomeNet\"");
        // Puts the phone on another SSID before resuming.
        shadowOf((WifiManager) view.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(other);
        controller.resume();
        // Resuming on that network shows this toast.
        assertEquals("Please connect device!!", ShadowToast.getTextOfLatestToast());
        try {
            // No datagram may arrive within the 500 ms timeout.
            camera.receive(new DatagramPacket(new byte[16], 16));
            fail("start command sent");
        } catch (SocketTimeoutException expected) {
            // nothing came
        }
    }
}
