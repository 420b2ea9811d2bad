/*
 * Lets the user pick one of eleven languages from a custom radio group, and returns to
 * MainActivity on back. Choosing a different button turns its id into an index from 1 to 11. The
 * index is stored in the shared MyApp instance and in the private "lock" preferences under
 * "nLanguage", then applied through setLocaleByIndex, and this same screen is relaunched. onResume
 * reads the index back from MyApp to mark the current choice.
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

import com.obrerix.jh_camera_wifi.R;

public class Activity_9_Language_setup extends Activity {

	/**
	 * Shared MyApp singleton; its languageSetting field holds the current index, 0 meaning none
	 * chosen yet.
	 */
	private MyApp app;
	private Button backButton;
	private MyRadioGroup radioGroup;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Only the first ACTION_DOWN of the back key is consumed and leads to MainActivity; key
		// repeats, the ACTION_UP and every other key go to the default dispatch.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				returnToMain();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_9__language_setup);
		app = MyApp.getInstance();
		backButton = (Button) findViewById(R.id.back_btn);
		radioGroup = (MyRadioGroup) findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(new MyRadioGroup.CheckedListener() {
			@Override
			public void onRadioChecked(MyRadioGroup myRadioGroup,
					int checkId) {
				int languageSetting = 0;// 0没有动作，别的为设置值
				// Each button id maps to its ordinal, e.g. Butn7 gives 7; an id not listed leaves
				// 0.
				if (R.id.Butn1 == checkId) {
					languageSetting = 1;
				}
				if (R.id.Butn2 == checkId) {
					languageSetting = 2;
				}
				if (R.id.Butn3 == checkId) {
					languageSetting = 3;
				}
				if (R.id.Butn4 == checkId) {
					languageSetting = 4;
				}
				if (R.id.Butn5 == checkId) {
					languageSetting = 5;
				}
				if (R.id.Butn6 == checkId) {
					languageSetting = 6;
				}
				if (R.id.Butn7 == checkId) {
					languageSetting = 7;
				}
				if (R.id.Butn8 == checkId) {
					languageSetting = 8;
				}
				if (R.id.Butn9 == checkId) {
					languageSetting = 9;
				}
				if (R.id.Butn10 == checkId) {
					languageSetting = 10;
				}
				if (R.id.Butn11 == checkId) {
					languageSetting = 11;
				}
				// An unknown id or re-checking the language already set does nothing, so selecting
				// the stored button never triggers a restart.
				if ((0 != languageSetting)
						&& (languageSetting != app.languageSetting)) {
					app.languageSetting = languageSetting;
					app.playButtonSound();
					// The index is persisted so it survives the process; commit writes it
					// synchronously before the relaunch below.
					SharedPreferences sharedata = Activity_9_Language_setup.this.getSharedPreferences("lock",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedata.edit();
					editor.putInt("nLanguage",
							MyApp.getInstance().languageSetting);
					editor.commit();// 保存数据信息
					// The locale is applied before a new instance of this screen is started; the
					// zero-length transition plus finish() make the swap look like an in-place
					// refresh.
					MyApp.getInstance().setLocaleByIndex(languageSetting);
					Intent intent = new Intent();
					intent.setClass(
							Activity_9_Language_setup.this,
							Activity_9_Language_setup.class);// 只要跳转的Activity
					startActivity(intent);// 启动Activity
					overridePendingTransition(0, 0);
					finish();
				}
			}
		});

		backButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToMain();
			}
		});
	}

	/**
	 * Shared by the back key and the back button: plays the click sound, opens MainActivity and
	 * closes this screen.
	 */
	private void returnToMain() {
		MyApp.getInstance().playButtonSound();
		Intent intent = new Intent();
		intent.setClass(Activity_9_Language_setup.this, MainActivity.class);// 只要跳转的Activity
		startActivity(intent);// 启动Activity
		finish();
		// Called after startActivity and finish, so the slide animations apply to this transition.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only indexes 1 to 11 have a button; 0 or any other value leaves the group untouched.
		// Even if the check reached the listener, the index would equal app.languageSetting and be
		// ignored.
		if ((app.languageSetting > 0) && (app.languageSetting < 12)) {
			switch (app.languageSetting) {
			case 1:
				radioGroup.setCheckWithoutNotif(R.id.Butn1);
				break;
			case 2:
				radioGroup.setCheckWithoutNotif(R.id.Butn2);
				break;
			case 3:
				radioGroup.setCheckWithoutNotif(R.id.Butn3);
				break;
			case 4:
				radioGroup.setCheckWithoutNotif(R.id.Butn4);
				break;
			case 5:
				radioGroup.setCheckWithoutNotif(R.id.Butn5);
				break;
			case 6:
				radioGroup.setCheckWithoutNotif(R.id.Butn6);
				break;
			case 7:
				radioGroup.setCheckWithoutNotif(R.id.Butn7);
				break;
			case 8:
				radioGroup.setCheckWithoutNotif(R.id.Butn8);
				break;
			case 9:
				radioGroup.setCheckWithoutNotif(R.id.Butn9);
				break;
			case 10:
				radioGroup.setCheckWithoutNotif(R.id.Butn10);
				break;
			case 11:
				radioGroup.setCheckWithoutNotif(R.id.Butn11);
				break;
			default:
				break;
			}
		}
	}

}
