package com.dormenix.wifi_camera;

import android.view.View;

class MainActivity$1 implements View.OnClickListener {
    final /* synthetic */ MainActivity this$0;

    MainActivity$1(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        // Marks the start as coming from the camera button before asking for permission.
        this.this$0.bFromCameraBtn = true;
        this.this$0.RequestPermissions(0);
    }
}
