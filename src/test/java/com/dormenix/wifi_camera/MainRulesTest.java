/*
 * Checks three rules without going through a full screen flow. The first is how MyApp maps
 * language indexes to locales. The second is that MyRadioGroup keeps exactly one button checked
 * across nested rows. The third is how TwoFingerGestureDetector measures its horizontal delta. The
 * picker activity is built only to get a group that has been laid out.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.obrerix.jh_camera_wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    /** setLocaleByIndex and getLanguageIndex agree on 1 to 10; 11 reads back as 1; others change nothing. */
    @Test
    public void languageIndexMapping() {
        MyApp app = MyApp.getInstance();
        for (int i = 1; i <= 10; i++) {
            app.setLocaleByIndex(i);
            assertEquals(i, app.getLanguageIndex());
        }
        // Index 11 is above the range: it applies Chinese and reads back as 1.
        app.setLocaleByIndex(11);
        assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals(1, app.getLanguageIndex());
        // Both 12 and 0 leave the Chinese locale in place.
        app.setLocaleByIndex(12);
        app.setLocaleByIndex(0);
        assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
        // Unlike setLocaleByIndex(0), setLanguage(0) switches to English.
        app.setLanguage(0);
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
    }

    /** One button across the nested rows stays checked, one added checked too; only user changes reach the listener. */
    @Test
    public void radioGroupSelectsOneAcrossNestedRows() {
        Activity_9_Language_setup picker = Robolectric.buildActivity(Activity_9_Language_setup.class).setup().get();
        MyRadioGroup group = picker.findViewById(R.id.radioGroup1);
        final List<Integer> heard = new ArrayList<>();
        group.setOnCheckedChangeListener(new MyRadioGroup.CheckedListener() {
            @Override
            public void onRadioChecked(MyRadioGroup rg, int checkedid) {
                heard.add(checkedid);
            }
        });
        RadioButton first = picker.findViewById(R.id.Butn1);
        RadioButton other = picker.findViewById(R.id.Butn7);
        first.setChecked(true);
        other.setChecked(true);
        assertFalse(first.isChecked());
        assertEquals(R.id.Butn7, group.getCheckedRadioButtonId());
        // This moves the check to Butn11 without calling the listener, so heard keeps only the two
        // user changes: Butn1, then Butn7.
        group.setCheckWithoutNotif(R.id.Butn11);
        assertFalse(other.isChecked());
        assertTrue(((RadioButton) picker.findViewById(R.id.Butn11)).isChecked());
        assertEquals(2, heard.size());
        assertEquals(R.id.Butn7, (int) heard.get(1));

        MyRadioGroup built = new MyRadioGroup(picker);
        RadioButton checked = new RadioButton(picker);
        // This button is checked before it joins the group, so addView must register it as the
        // current choice for checking next to clear it.
        checked.setChecked(true);
        built.addView(checked);
        RadioButton next = new RadioButton(picker);
        built.addView(next);
        next.setChecked(true);
        assertFalse(checked.isChecked());
    }

    /** A change of pointer count gives no delta; otherwise the delta runs from the gesture's start. */
    @Test
    public void gestureDeltaIgnoresPointerCountChanges() {
        TwoFingerGestureDetector detector = new TwoFingerGestureDetector(RuntimeEnvironment.getApplication(),
                new TwoFingerGestureDetector.SimpleGestureListener());
        long t = SystemClock.uptimeMillis();
        detector.handleEvent(MainScreensTest.touch(t, MotionEvent.ACTION_DOWN, 100));
        // touch adds 100 per pointer index, so the second pointer sits at x 200. While two
        // pointers are down, deltaX stays 0, even after both move by 200.
        detector.handleEvent(MainScreensTest.touch(t, MotionEvent.ACTION_MOVE, 100, 100));
        detector.handleEvent(MainScreensTest.touch(t, MotionEvent.ACTION_MOVE, 300, 300));
        assertEquals(0f, detector.getDeltaX(), 0f);
        detector.handleEvent(MainScreensTest.touch(t, MotionEvent.ACTION_MOVE, 130));
        // The delta is measured from the DOWN at 100, not from the previous move: 130 - 100 = 30,
        // then 160 - 100 = 60.
        assertEquals(30f, detector.getDeltaX(), 0f);
        detector.handleEvent(MainScreensTest.touch(t, MotionEvent.ACTION_MOVE, 160));
        assertEquals(60f, detector.getDeltaX(), 0f);
    }
}
