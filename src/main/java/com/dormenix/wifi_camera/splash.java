/*
 * Shows the splash layout full screen with the screen kept on. After delayMillis (100 ms) it fills
 * in languageSetting from getLanguageIndex when that is below 1, applies the language at
 * languageIndex, and opens MainActivity.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.obrerix.jh_camera_wifi.R;

public class splash extends Activity {
    private int delayMillis = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MyApp.applyFullScreen(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApp app = MyApp.getInstance();
                if (app.languageSetting < 1)
                    app.languageSetting = app.getLanguageIndex();
                MyApp.getInstance().setLanguage(MyApp.getInstance().languageIndex);
                Intent intent = new Intent(splash.this,
                        MainActivity.class);
                splash.this.startActivity(intent);
                splash.this.finish();
                // Called after finish with zeros, so the switch to MainActivity plays no
                // transition animation.
                splash.this.overridePendingTransition(0, 0);
            }
        }, delayMillis);
    }


}
