/*
 * Walks the main screens in Robolectric. It covers Main's camera button through the storage
 * permission to the player, the chip type taken from the Wi-Fi subnet, the setup and help screens,
 * and the language picker. Settings are checked both in MyApp's fields and in the "lock"
 * SharedPreferences. Navigation is checked through the class name that Support.next reports for
 * the next started activity.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dormenix.wifi_camera.Support.field;
import static com.dormenix.wifi_camera.Support.next;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.obrerix.jh_camera_wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private static SharedPreferences lock() {
        // Mode 0 is MODE_PRIVATE. This is the preferences file the tests read the stored settings
        // from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lock", 0);
    }

    private static String language() {
        return RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage();
    }

    /** Start asks for storage through the explanation dialog, and the grant opens the player. */
    @Test
    public void startAsksForStorageThenOpensPlayer() throws Exception {
        // Joins a network on the 192.168.234 subnet, which gives chip type 2 as asserted below.
        Support.join("\"CAM_1234\"", "192.168.234.20", -50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.CameraBtn).performClick();
        // Without the grant, the camera button first shows an explanation dialog, and OK leads on
        // to the system request.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the posted work records the permission request before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer the request, so the result is delivered by hand.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PlayerActivity.class.getName(), next(main));
        assertEquals(2, MyApp.icType);
        assertTrue(main.isFinishing());
    }

    /** OpenPlayer's chip type follows the subnet; a denial stays on Main; the icons open Setup and Help. */
    @Test
    public void chipTypeFromSubnetDenialAndIcons() throws Exception {
        // Each pair gives a subnet and its expected chip type: 25 gives 1, 234 gives 2, 123 gives
        // 3, and any other address gives 4.
        String[][] subnets = {{"192.168.25.7", "1"}, {"192.168.234.7", "2"}, {"192.168.123.7", "3"}, {"10.0.0.7", "4"}};
        for (String[] s : subnets) {
            Support.join("\"CAM_1234\"", s[0], -50);
            // The permission is granted up front, so the click goes straight to the player with no
            // dialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.CameraBtn).performClick();
            assertEquals(PlayerActivity.class.getName(), next(main));
            assertEquals(Integer.parseInt(s[1]), MyApp.icType);
        }
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(next(main));
        assertFalse(main.isFinishing());
        main.findViewById(R.id.setup_imageView).performClick();
        assertEquals(Setup_Activity.class.getName(), next(main));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Info_imageView).performClick();
        assertEquals(Help_Activity.class.getName(), next(main));
    }

    /** Each setting is stored at once; the language relaunches the screen; Back and browse. */
    @Test
    public void settingsAreStoredAtOnce() {
        MyApp app = MyApp.getInstance();
        Setup_Activity setup = Robolectric.buildActivity(Setup_Activity.class).setup().get();
        ((SwitchButton) setup.findViewById(R.id.Switch)).setChecked(!app.buttonSound);
        ((SwitchButton) setup.findViewById(R.id.SwitchA)).setChecked(!app.limitEnabled);
        ((SwitchButton) setup.findViewById(R.id.SwitchB)).setChecked(!app.flipEnabled);
        // radioButton2 clears joystickLeft. bLeft is read with a default of true, so only a stored
        // false passes.
        setup.findViewById(R.id.radioButton2).performClick();
        // Each switch was flipped to the opposite of MyApp's value. Each preference is read with
        // the opposite of the expected value as its default, so a key that was never written fails
        // the check.
        assertEquals(app.buttonSound, lock().getBoolean("bBtnMusic", !app.buttonSound));
        assertEquals(app.limitEnabled, lock().getBoolean("bLimit", !app.limitEnabled));
        assertEquals(app.flipEnabled, lock().getBoolean("bFlip", !app.flipEnabled));
        assertFalse(app.joystickLeft);
        assertFalse(lock().getBoolean("bLeft", true));

        setup.findViewById(R.id.radioChinese).performClick();
        assertEquals(1, app.languageIndex);
        assertEquals(1, lock().getInt("nLanguage_JX", -1));
        assertEquals("zh", language());
        assertEquals(Setup_Activity.class.getName(), next(setup));
        assertTrue(setup.isFinishing());

        // The relaunched screen reads the stored index back and shows Chinese as checked.
        setup = Robolectric.buildActivity(Setup_Activity.class).setup().get();
        assertTrue(((RadioButton) setup.findViewById(R.id.radioChinese)).isChecked());
        setup.findViewById(R.id.Brow_btn).performClick();
        assertEquals(Brow_Select.class.getName(), next(setup));
        setup = Robolectric.buildActivity(Setup_Activity.class).setup().get();
        // Back is dispatched as a key event, so the activity's own key handling runs.
        setup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), next(setup));
    }

    /** The version, the help image for language and side, a two-finger pan, Back. */
    @Test
    public void helpShowsVersionAndPansImage() throws Exception {
        // Language 1 and the joystick on the right together select the help image, which is 1260
        // wide for these settings.
        MyApp.getInstance().languageIndex = 1;
        MyApp.getInstance().joystickLeft = false;
        Help_Activity help = Robolectric.buildActivity(Help_Activity.class).setup().get();
        assertEquals("Ver 1.0", ((TextView) help.findViewById(R.id.VerText)).getText().toString());
        LargeImageView image = help.findViewById(R.id.id_largetImageview);
        assertEquals(1260, field(image, "imageWidth"));

        // The test holds the Rect object itself, so changes the view makes to it show up in
        // visible.
        Rect visible = (Rect) field(image, "visibleRect");
        int left = visible.left;
        long t = SystemClock.uptimeMillis();
        image.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 200));
        // Both fingers move 50 px left, from 200/300 to 150/250, and the visible rect then shifts
        // 50 px right.
        image.onTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 200, 200));
        image.onTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 200, 200));
        image.onTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 150, 150));
        assertEquals(left + 50, visible.left);

        help.findViewById(R.id.back_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(help));
    }

    /**
     * Builds an event with one pointer per x value: pointer i sits at xs[i] + 100*i with y 100,
     * ids count up from 0, and every time is t. The action is used as given, without a pointer
     * index.
     */
    static MotionEvent touch(long t, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i] + 100 * i;
            coords[i].y = 100;
        }
        // The trailing arguments are meta and button state 0, precision 1 by 1, device 0, edge
        // flags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Main opens the picker; a new language is stored, applied, checked after the relaunch; the same does nothing. */
    @Test
    public void languagePickerStoresAppliesAndRelaunches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.language_btn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_9_Language_setup.class.getName(), open.getComponent().getClassName());
        Activity_9_Language_setup picker = Robolectric.buildActivity(Activity_9_Language_setup.class, open).setup().get();
        ((RadioButton) picker.findViewById(R.id.Butn3)).setChecked(true);
        // The picker stores under nLanguage, not under the nLanguage_JX that Setup_Activity uses.
        assertEquals(3, lock().getInt("nLanguage", -1));
        assertEquals("es", language());
        Intent relaunch = shadowOf(picker).getNextStartedActivity();
        assertEquals(Activity_9_Language_setup.class.getName(), relaunch.getComponent().getClassName());

        picker = Robolectric.buildActivity(Activity_9_Language_setup.class, relaunch).setup().get();
        assertTrue(((RadioButton) picker.findViewById(R.id.Butn3)).isChecked());
        assertFalse(((RadioButton) picker.findViewById(R.id.Butn1)).isChecked());
        ((MyRadioGroup) picker.findViewById(R.id.radioGroup1)).setCheckWithoutNotif(-1);
        ((RadioButton) picker.findViewById(R.id.Butn3)).setChecked(true);
        // setCheckWithoutNotif(-1) cleared the group silently, so checking Butn3 again counts as a
        // user choice. Since 3 is already the language, nothing is started.
        assertNull(next(picker));
        picker.findViewById(R.id.back_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(picker));
    }
}
