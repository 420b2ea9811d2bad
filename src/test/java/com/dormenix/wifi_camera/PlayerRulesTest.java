/*
 * Checks the finer rules of the stick view and of the player screen: how stick values read back
 * and follow tilt, how status words posted on the event bus change readiness, the card icon and
 * photo taking, and how the control packet snaps sticks near the centre and ends a roll. The stick
 * tests build a view on their own and lay it out at a fixed size. The player tests reuse
 * PlayerTest's connected screen and its helpers, which read back the SDK calls the app logs under
 * one tag.
 */
package com.dormenix.wifi_camera;

import static com.dormenix.wifi_camera.PlayerTest.at;
import static com.dormenix.wifi_camera.PlayerTest.calls;
import static com.dormenix.wifi_camera.PlayerTest.packet;
import static com.dormenix.wifi_camera.PlayerTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obrerix.jh_camera_wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    /**
     * Builds a stick view 160 pixels square, measured exactly and laid out at the origin, so every
     * test works on the same travel; the mode is set only after layout.
     */
    private static MyRockeView rocker(int mode) {
        MyRockeView rocker = new MyRockeView(RuntimeEnvironment.getApplication());
        rocker.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        rocker.layout(0, 0, 160, 160);
        rocker.setMode(mode);
        return rocker;
    }

    /** Stick values map 0..255 onto the travel and back, snap around 128 and below 3; Y is inverted. */
    @Test
    public void stickValueMapping() {
        MyRockeView rocker = rocker(1);
        // Each pair is a value written and the value expected back: 255 reads back as 254, while 0
        // and 128 come back unchanged.
        int[][] xs = {{255, 254}, {0, 0}, {128, 128}};
        for (int[] x : xs) {
            rocker.setXValue(x[0]);
            assertEquals(x[1], rocker.getXValue());
        }
        rocker.setXValue(200);
        // Values off the centre need only match within 5, since they pass through the pixel travel
        // and back.
        assertEquals(200, rocker.getXValue(), 5);
        rocker.setYValue(255);
        assertEquals(255, rocker.getYValue());
        rocker.setYValue(60);
        assertEquals(60, rocker.getYValue(), 5);
        rocker.resetPosition();
        assertEquals(128, rocker.getYValue());
        assertEquals(128, rocker.getUpDownValue());
        assertEquals(128, rocker.getLeftRightValue());
    }

    /** Tilt moves the knob only in mode 2: a small tilt centres it, a large one and one just past the edge stop there. */
    @Test
    public void tiltDeadZoneAndEdge() {
        MyRockeView rocker = rocker(1);
        // In mode 1 a tilt leaves X at the centre value 128.
        rocker.moveByTilt(0, 500, 0);
        assertEquals(128, rocker.getXValue());
        rocker.setMode(2);
        rocker.moveByTilt(0, 500, 0);
        assertEquals(254, rocker.getXValue());
        // Once the knob is at 254, a further tilt of 40 still reads 254.
        rocker.moveByTilt(0, 40, 0);
        assertEquals(254, rocker.getXValue());
        // A tilt of 5 on both axes returns both values to 128.
        rocker.moveByTilt(5, 5, 0);
        assertEquals(128, rocker.getXValue());
        assertEquals(128, rocker.getYValue());
        // A negative tilt on both axes moves X below 128 but Y above it, because Y is inverted,
        // and neither reaches its end value.
        rocker.moveByTilt(-300, -300, 0);
        assertTrue(rocker.getXValue() < 128 && rocker.getXValue() > 0);
        assertTrue(rocker.getYValue() > 128 && rocker.getYValue() < 255);
    }

    private static int photos() {
        int n = 0;
        for (String c : calls()) if (c.startsWith("naSnapPhoto")) n++;
        return n;
    }

    /** The status word's bits: no card recording without a card, ready only with bit 0, one photo a second. */
    @Test
    public void statusWordBits() throws Exception {
        MyApp app = MyApp.getInstance();
        ActivityController<PlayerActivity> controller = PlayerTest.connected();
        // The call count taken here shows that status 0x09 adds no SDK call.
        int before = calls().size();
        status(0x09);
        assertEquals(before, calls().size());
        assertEquals(R.mipmap.no_sd, shadowOf(controller.get().findViewById(R.id.sd_icon).getBackground()).getCreatedFromResId());
        assertFalse(app.ready);
        status(0x04);
        assertFalse(app.ready);
        status(0x05);
        assertTrue(app.ready);
        // Two 0x14 words in a row give only one photo; after the main looper runs 1000 ms, a third
        // 0x14 takes another.
        status(0x14);
        status(0x14);
        assertEquals(1, photos());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        status(0x14);
        assertEquals(2, photos());
        assertTrue(app.ready);
        // This class has no tearDown, so each test destroys its own screen.
        controller.pause().stop().destroy();
    }

    /** The packet snaps sticks near the centre (the left X more widely) and a roll ends at the stick's edge. */
    @Test
    public void packetDeadZonesAndRollEnd() throws Exception {
        ActivityController<PlayerActivity> controller = PlayerTest.connected();
        PlayerActivity player = controller.get();
        MyRockeView left = player.findViewById(R.id.RockedLeft);
        MyRockeView right = player.findViewById(R.id.RockedRight);
        player.findViewById(R.id.button_Power).performClick();
        // Left X 100 and right X 140 fall inside the dead zones and come out as 128 in bytes 4 and
        // 1; 60 and 160 fall outside and pass through within 5.
        left.setXValue(100);
        right.setXValue(140);
        String p = packet();
        assertEquals(128, at(p, 4));
        assertEquals(128, at(p, 1));
        left.setXValue(60);
        right.setXValue(160);
        p = packet();
        assertEquals(60, at(p, 4), 5);
        assertEquals(160, at(p, 1), 5);

        // The roll button sets bit 32 of byte 5; pushing the right stick to 255 keeps the bit for
        // one more packet, and the packet after that has it cleared.
        player.findViewById(R.id.fg_jh).performClick();
        assertEquals(32, at(packet(), 5) & 32);
        right.setXValue(255);
        assertEquals(32, at(packet(), 5) & 32);
        assertEquals(0, at(packet(), 5) & 32);
        controller.pause().stop().destroy();
    }
}
