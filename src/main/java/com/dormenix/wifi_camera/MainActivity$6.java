package com.dormenix.wifi_camera;

import android.content.Intent;
import android.view.View;

import com.obrerix.jh_camera_wifi.R;

class MainActivity$6 implements View.OnClickListener {
    final /* synthetic */ MainActivity this$0;

    MainActivity$6(MainActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Opens help and finishes this screen, using the same slide transition as the other buttons.
     */
    @Override
    public void onClick(View v) {
        MyApp.getInstance().playButtonSound();
        Intent intent = new Intent();
        intent.setClass(this.this$0, Help_Activity.class);
        this.this$0.startActivity(intent);
        this.this$0.finish();
        this.this$0.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    }
}
