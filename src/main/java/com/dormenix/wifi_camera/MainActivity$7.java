package com.dormenix.wifi_camera;

import android.content.Intent;
import android.view.View;

import com.obrerix.jh_camera_wifi.R;

class MainActivity$7 implements View.OnClickListener {
    final /* synthetic */ MainActivity this$0;

    MainActivity$7(MainActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * setupMode must be set before the setup screen starts, because OpenPlayer resets it to false.
     */
    @Override
    public void onClick(View v) {
        MyApp.getInstance().setupMode = true;
        MyApp.getInstance().playButtonSound();
        Intent intent = new Intent();
        intent.setClass(this.this$0, Setup_Activity.class);
        this.this$0.startActivity(intent);
        this.this$0.finish();
        this.this$0.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    }
}
