/*
 * Starts playback as soon as it is created: onCreate attaches a MediaController to the VideoView,
 * loads the path, starts it and shows the controls at once. Both ways out go through openGridView,
 * which plays the button sound before leaving.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obrerix.jh_camera_wifi.R;

/**
 * Full-screen player for the file path held in MyApp.videoPath, with standard media controls.
 * Back or the exit button returns to Grid_View_Ex and finishes this activity.
 */
public class VideoSurfaceDemo extends Activity {
    private VideoView videoView;
    private Button exitButton;
    MediaController mediaController ;
    private MyApp app;
    private void openGridView()
    {
        MyApp.getInstance().playButtonSound();
        Intent intent = new Intent();
        intent.setClass(VideoSurfaceDemo.this, Grid_View_Ex.class);
        startActivity(intent);
        finish();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the first ACTION_DOWN of the back key navigates; repeats and other keys use the
        // default dispatch, and returning true stops the platform from handling the back key as
        // well.
        if (!(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)) {
            return super.dispatchKeyEvent(event);
        } else {
            openGridView();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_surface_demo);
        app = MyApp.getInstance();
        videoView = (VideoView) findViewById(R.id.videoView2);
        exitButton = (Button) findViewById(R.id.exit_play);
        mediaController = new MediaController(this);

        videoView.setMediaController(mediaController);
        String s = MyApp.getInstance().videoPath;
        videoView.setVideoPath(s);
        // start may be called before the file is prepared; VideoView begins playback once
        // preparation completes.
        videoView.start();
        videoView.requestFocus();
        mediaController.show();
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGridView();
            }
        });
        // Converts 40 dp to pixels from the display density, so a density of 2.0 gives 80 px,
        // applied to both sides of the exit button.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dis = dm.density;
        ViewGroup.LayoutParams lp = exitButton.getLayoutParams();
        lp.width = (int) (40 * dis);
        lp.height = (int) (40 * dis);
        exitButton.setLayoutParams(lp);

        exitButton.setBackgroundResource(R.mipmap.jh_back);
        MyApp.applyFullScreen(this);
    }
}
