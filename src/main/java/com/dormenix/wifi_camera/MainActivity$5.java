package com.dormenix.wifi_camera;

import android.content.Intent;
import android.view.View;

import com.obrerix.jh_camera_wifi.R;

class MainActivity$5 implements View.OnClickListener {
    final /* synthetic */ MainActivity this$0;

    MainActivity$5(MainActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Opens language setup and finishes this screen, so going back does not return here.
     */
    @Override
    public void onClick(View v) {
        MyApp.getInstance().playButtonSound();
        Intent intent = new Intent();
        intent.setClass(this.this$0, Activity_9_Language_setup.class);
        this.this$0.startActivity(intent);
        this.this$0.finish();
        this.this$0.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    }
}
