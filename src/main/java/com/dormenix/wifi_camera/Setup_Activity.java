/*
 * Settings screen in which every control mirrors a field on the MyApp singleton and, when changed,
 * writes it to the "lock" preferences file with a blocking commit and plays the button sound.
 * onCreate restores each control from MyApp before attaching its listener, so restoring the saved
 * state writes nothing and plays nothing. Choosing a language saves the index, calls setLanguage,
 * and relaunches this activity without animation so the layout is rebuilt in that language. The
 * back key and the back button return to MainActivity, and the browse button leaves for
 * Brow_Select instead.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.obrerix.jh_camera_wifi.R;
import com.kyleduo.switchbutton.SwitchButton;

public class Setup_Activity extends Activity
{
    SwitchButton musicSwitch;
    SwitchButton limitSwitch;
    SwitchButton flipSwitch;
    RadioGroup handGroup;
    RadioGroup languageGroup;
    MyApp app;

    /**
     * Finishes right after starting MainActivity so this screen does not stay on the back stack;
     * the transition override that follows slides the screens vertically.
     */
    private void goBack()
    {
        MyApp.getInstance().playButtonSound();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of the back key is handled here, so holding the key does not
        // start MainActivity again and again; every other key goes to the default dispatch.
        // Returning true stops the platform from handling the back key as well.
        if (!(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)) {
            return super.dispatchKeyEvent(event);
        } else {
            goBack();
            return true;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        app = MyApp.getInstance();

        musicSwitch = (SwitchButton) findViewById(R.id.Switch);
        musicSwitch.setChecked(MyApp.getInstance().buttonSound);
        musicSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // MyApp is updated first, and the same value is then committed; the "bLimit" and
                // "bFlip" switches below follow this same order.
                MyApp.getInstance().buttonSound = arg1;
                editor.putBoolean("bBtnMusic",MyApp.getInstance().buttonSound);
                editor.commit();
                MyApp.getInstance().playButtonSound();
            }});

        limitSwitch = (SwitchButton) findViewById(R.id.SwitchA);
        limitSwitch.setChecked(MyApp.getInstance().limitEnabled);
        limitSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

                SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                MyApp.getInstance().limitEnabled = arg1;
                editor.putBoolean("bLimit",MyApp.getInstance().limitEnabled);
                editor.commit();
                MyApp.getInstance().playButtonSound();
            }});

        flipSwitch = (SwitchButton) findViewById(R.id.SwitchB);
        flipSwitch.setChecked(MyApp.getInstance().flipEnabled);
        flipSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                MyApp.getInstance().flipEnabled = arg1;
                editor.putBoolean("bFlip",MyApp.getInstance().flipEnabled);
                editor.commit();
                MyApp.getInstance().playButtonSound();
            }});

        handGroup =  (RadioGroup)this.findViewById(R.id.radioGroup);


        // Restores the hand choice: radioButton when joystickLeft is true, radioButton2 otherwise.
        if (app.joystickLeft) {
            handGroup.check(R.id.radioButton);
        } else {
            handGroup.check(R.id.radioButton2);
        }
        handGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1)
            {
                // Reads the group's checked id rather than arg1; any button other than radioButton
                // sets joystickLeft to false.
                if(arg0.getCheckedRadioButtonId() == R.id.radioButton)
                {
                    MyApp.getInstance().joystickLeft = true;
                }else
                {
                    MyApp.getInstance().joystickLeft = false;
                }
                MyApp.getInstance().playButtonSound();
                SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("bLeft",MyApp.getInstance().joystickLeft);
                editor.commit();
            }
        });

        languageGroup =  (RadioGroup)this.findViewById(R.id.radioGroup1);
        // A stored index of 0 checks English, and any other index checks Chinese.
        if (app.languageIndex == 0) {
            languageGroup.check(R.id.radioEnglish);
        } else {
            languageGroup.check(R.id.radioChinese);
        }

        languageGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1)
            {
                // English maps to 0 and any other choice to 1, the value kept under
                // "nLanguage_JX".
                if(arg0.getCheckedRadioButtonId() == R.id.radioEnglish) {
                    app.languageIndex = 0;
                } else {
                    app.languageIndex = 1;
                }
                MyApp.getInstance().playButtonSound();
                SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("nLanguage_JX",app.languageIndex);
                editor.commit();

                MyApp.getInstance().setLanguage(app.languageIndex);

                // Starting a fresh copy of this activity and finishing the current one rebuilds
                // the screen so its texts load in the language just set;
                // overridePendingTransition(0, 0) hides the swap.
                Intent intent = new Intent();
                intent.setClass(Setup_Activity.this, Setup_Activity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        Button finishBtn = (Button) findViewById(R.id.Brow_btn);
        finishBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                MyApp.getInstance().playButtonSound();
                // The browser opens on the phone's files.
                MyApp.getInstance().browseType = 0;
                Intent intent = new Intent();
                intent.setClass(Setup_Activity.this, Brow_Select.class);
                startActivity(intent);
                // Unlike goBack, this leaves without the slide animation.
                finish();
            }
        });

        {
            // Swaps the back button's image and sizes it to 40 dp square; the cast requires the
            // button's parent to be a RelativeLayout, or a ClassCastException is thrown.
            Button btn = (Button)findViewById(R.id.back_btn);
            btn.setBackgroundResource(R.mipmap.jh_back);
            RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams)  btn.getLayoutParams();
            lp.width = DisplayUtil.dpToPx(this, 40);
            lp.height = DisplayUtil.dpToPx(this, 40);
            btn.setLayoutParams(lp);
        }

        MyApp.applyFullScreen(this);
    }
}
