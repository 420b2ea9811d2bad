/*
 * Help screen that shows the app version and a large help image chosen by language and joystick
 * side. The image is read from assets into LargeImageView, which handles the scrolling. The back
 * button and the Back key both return to MainActivity.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrerix.jh_camera_wifi.R;

import java.io.IOException;
import java.io.InputStream;

public class Help_Activity extends Activity {
	
	private TextView versionText;
	private  LargeImageView imageView;
	MyApp app;

	private void openMainActivity() {
		Intent intent = new Intent();
		intent.setClass(Help_Activity.this, MainActivity.class);
		startActivity(intent);
		Help_Activity.this.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
	}
	
	/**
	 * Builds "Ver " plus the package's versionName. If the package lookup fails, the exception is
	 * printed and the result is just "Ver ".
	 */
	public String getVersionText(Context cntx) {
		String appver = ""; 
		 PackageManager manager = cntx.getPackageManager();
		 PackageInfo info;
		try {
			info = manager.getPackageInfo(cntx.getPackageName(), 0);
			 appver = info.versionName; //get the version name
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		 return "Ver " + appver;	 
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first Back press, ACTION_DOWN with repeat count 0, is consumed. Other key
		// events go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					openMainActivity();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		versionText = (TextView)findViewById(R.id.VerText);
		versionText.setText(getVersionText(this));		
		
		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						MyApp.getInstance().playButtonSound();
						openMainActivity();

					}
				});

		Button mTouchButton = (Button) findViewById(R.id.back_btn);
		
		mTouchButton.setBackgroundResource(R.mipmap.jh_back);
		
		// The cast requires the back button's parent to be a RelativeLayout. The size is set to 40
		// dp in pixels on both sides.
		RelativeLayout.LayoutParams Params = (RelativeLayout.LayoutParams)mTouchButton.getLayoutParams();
		Params.width  = DisplayUtil.dpToPx(this, 40.0F);
		Params.height = DisplayUtil.dpToPx(this, 40.0F);

        mTouchButton.setLayoutParams(Params);

		app = MyApp.getInstance();
		MyApp.getInstance().setLanguage(MyApp.getInstance().languageIndex);
		// languageIndex 0 picks the english image and any other index picks the chinese one.
		// joystickLeft then picks left or right. For example, index 0 with joystickLeft true gives
		// "english_left_jh_new.jpg".
		String imagePath = (MyApp.getInstance().languageIndex == 0) ? 
				(app.joystickLeft ? "english_left" + "_jh_new.jpg"
						: "english_right" + "_jh_new.jpg") :
					(app.joystickLeft ? "chinese_left" + "_jh_new.jpg"
							: "chinese_right" + "_jh_new.jpg");

		imageView = (LargeImageView) findViewById(R.id.id_largetImageview);
        InputStream inputStream = null;
        try {
            AssetManager am = getAssets();
            inputStream = am.open(imagePath);
            // setInputStream closes the stream itself, including when decoding fails. An
            // IOException from opening the asset is only printed, and the view stays blank.
            imageView.setInputStream(inputStream);
        } catch (IOException iOException) {
            iOException.printStackTrace();
        }

		MyApp.applyFullScreen(this);
	}
}
