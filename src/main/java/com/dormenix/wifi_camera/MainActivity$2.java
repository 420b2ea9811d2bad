package com.dormenix.wifi_camera;

import android.view.View;

class MainActivity$2 implements View.OnClickListener {
    final /* synthetic */ MainActivity this$0;

    MainActivity$2(MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        // Clears the camera-button mark, then takes the same permission path.
        this.this$0.bFromCameraBtn = false;
        this.this$0.RequestPermissions(0);
    }
}
