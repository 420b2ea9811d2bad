/*
 * Runs a full-screen live-video player that doubles as a remote control. onCreate wires the
 * layout, starts two HandlerThreads and a 500 ms status loop, and connectStream opens the video
 * source through wifination on the init thread. Status codes arriving through EventBus update the
 * SD, recording and photo state, which the record and photo buttons also read and write. While
 * power is on, a 30 ms loop on the command thread packs both on-screen sticks, button pulses and
 * mode flags into an 11-byte packet for wifination.naSentCmd. Many booleans are raised by a click
 * and cleared by a delayed Runnable, so each is sent for a fixed window; onPause stops stream and
 * commands and onResume reconnects.
 */
package com.dormenix.wifi_camera;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrerix.jh_camera_wifi.R;
import com.obrerix.wifination.wifination;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class PlayerActivity extends Activity
                            implements SensorEventListener,
                                       SurfaceHolder.Callback,
                                       View.OnClickListener {


    /**
     * Colour matrices in ColorMatrix's 4x5 row order for the touch feedback below. PRESSED doubles
     * each RGB channel and subtracts 50, so a channel at 100 becomes 150 and one at 20 clamps to
     * 0, and it multiplies alpha by 5. NORMAL is the identity and puts the drawable's own colours
     * back.
     */
    private static final float[] PRESSED_MATRIX = new float[]{2,0,0,0,-50,
            0,2,0,0,-50,0,0,2,0,-50,0,0,0,5,0};
    private static final float[] NORMAL_MATRIX = new float[]{1,0,0,0,0,0,
            1,0,0,0,0,0,1,0,0,0,0,0,1,0};

    /**
     * Shared listener that tints a view's background while it is held: ACTION_DOWN applies the
     * pressed matrix and ACTION_UP the normal one, each time setting the same drawable back as
     * background. Returning false leaves the event unconsumed, so the view's click handling still
     * runs and onClick still fires. Any other action leaves the tint as it is.
     */
    private static final View.OnTouchListener TOUCH_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(PRESSED_MATRIX);
                v.getBackground().setColorFilter(colorMatrixColorFilter);
                v.setBackgroundDrawable(v.getBackground());
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(NORMAL_MATRIX);
                v.getBackground().setColorFilter(colorMatrixColorFilter);
                v.setBackgroundDrawable(v.getBackground());
            }
            return false;
        }
    };

    //region Fields declaration
    private RelativeLayout firstLayout;
    /**
     * Side-by-side mode flag; surfaceChanged reads it to draw the background twice, and the 3D
     * button passes it to wifination.naSet3D.
     */
    private boolean threeDEnabled;
    private Button threeDButton;
    private Button quitButton;
    private Button recordButton;
    private Button photoButton;
    private Button browButton;
    private LinearLayout menuLayout;
    private Animation slideOutAnim;
    private Animation slideInAnim;
    private ImageView wifiRssiView;
    /**
     * Main-thread handler that runs statusTask every 500 ms from onCreate until onDestroy.
     */
    private Handler statusHandler;
    private WifiManager wifiManager;
    private int wifiIconLevel0;
    private int wifiIconLevel1;
    private int wifiIconLevel2;
    private int wifiIconLevel3;
    private int wifiIconLevel4;
    private byte statusByte;
    /**
     * Band of the Wi-Fi icon last drawn, 0 to 4; statusTask compares against it so the icon is
     * only reset when the band changes.
     */
    private int rssiLevel = 4;
    private TextView recordTimeView;
    /**
     * Counts statusTask passes while recording, so it holds half-seconds rather than seconds;
     * every recording start through the button or the status handler sets it back to 0.
     */
    private int recordSeconds;
    private Button sdPhotoButton;
    private Button sdVideoButton;
    private ImageView sdIcon;

    /**
     * Thread whose looper runs connectStream's work, so naInit and the retry sleep stay off the UI
     * thread; quit in onDestroy.
     */
    private HandlerThread initThread;
    private Handler initHandler;
    private Dialog loadingDialog;
    private Handler mainHandler;

    private Button powerButton;
    private Button gravityButton;
    private Button speedButton;
    private boolean gravityMode = false;
    int speedLowIcon = R.mipmap.speed_l_b;
    int speedMidIcon = R.mipmap.speed_m_r;
    int speedHighIcon = R.mipmap.speed_h_r;
    private boolean powerOn = false;
    private Button adjustButton;
    private LinearLayout controlLayout;
    private MyRockeView rightRocker;
    private MyRockeView leftRocker = null;
    private SensorManager sensorManager;
    /**
     * Low-pass state for accelerometer x, y and z, zeroed whenever control mode is switched on so
     * a new session does not start from an old tilt.
     */
    private float[] filteredSensor;
    private Sensor motionSensor;
    /**
     * Handler on workerThread's looper; commandTask reposts itself here, so control packets are
     * built and sent off the UI thread.
     */
    Handler commandHandler;
    private HandlerThread workerThread;
    private boolean blinkState = false;
    private boolean rollActive = false;
    private Button fgButton;
    private boolean rollReady = false;
    private int rollStrength = 0;
    /**
     * Set just before leaving for the browse screen; from then on _OnStatusChanged returns without
     * reading any status code.
     */
    private boolean leavingForBrowse = false;
    private boolean rollPressed = false;
    private boolean upPressed = false;
    private boolean downPressed = false;
    private int spareCounter = 0;
    private boolean stopPressed = false;
    private boolean flipped = false;
    private boolean modeWtOn = false;
    private boolean spareFlag2 = false;
    private boolean heightLimit = false;
    private boolean flagPressed = false;
    private boolean extraPressed = false;
    /**
     * 0, 1 or 2 as cycled by the speed button; sendControlCommand maps it inversely into the low
     * two bits of the speed byte.
     */
    private byte speedLevel = 0;
    /**
     * The six trim flags are set by PlayBtnMusic events and cleared 200 ms later by resetKeysTask;
     * while set, each adds one bit to byte 6 of the control packet.
     */
    private boolean lrPlus = false;
    private boolean lrMinus = false;
    private boolean fbPlus = false;
    private boolean fbMinus = false;
    private boolean rollPlus = false;
    private boolean rollMinus = false;
    private boolean returnPressed = false;
    private boolean calibrating = false;
    /**
     * Recycled and dropped in onDestroy when it holds a bitmap that is not yet recycled.
     */
    private Bitmap cachedBitmap = null;
    private boolean spareFlag0 = false;
    private Button button1KeyUp;
    private Button button1KeyDown;
    /**
     * True when the last status code had bit 0x01 or connectStream's naInit returned 0. The
     * record, photo and SD buttons do nothing while it is false, and refreshSurfaceSize only acts
     * while it is false.
     */
    private boolean streamReady = false;
    private boolean recordingOn = false;
    private boolean sdRecording = false;
    private boolean sdPresent = false;
    private boolean photoCapturing = false;
    /**
     * True while either the app-side or the SD recording is on; the record button stops all
     * recording when it is set and starts a new one otherwise.
     */
    private boolean anyRecording = false;
    /**
     * Cleared for 1 s after each takePhoto, so a status code with bit 0x10 arriving in that window
     * does not take a second photo.
     */
    private boolean photoReady = true;
    /**
     * Cleared for 1 s after a record-button press, so the status handler does not start its own
     * synchronised recording in that window.
     */
    private boolean recordReady = true;
    /**
     * Number of 500 ms statusTask passes left before the SD video button works again; the button
     * sets it to 5, so a second press within about 2.5 s is ignored.
     */
    private int recordCooldown = 0;
    private AlertDialog spareDialog = null;
    private long spareTimestamp = 0L;
    /**
     * Pass counter for streamStartTask; with its threshold of 1 it is reset on every pass that
     * reaches the play call.
     */
    private int streamWaitTicks = 0;
    private boolean streamStarting = true;
    /**
     * True once a connection has been started for this foreground period; onPause clears it and
     * onResume calls connectStream only when it is false.
     */
    private boolean streamStarted;
    private boolean mirrored = false;
    private boolean spareFlag3 = false;
    /**
     * Set on a Wi-Fi disconnect; WifiStateReceiver only runs its relink logic for a reconnect that
     * follows such a loss.
     */
    private boolean wifiLost = false;
    /**
     * Drives the Wi-Fi icon in statusTask: onCreate sets it true, a disconnect sets it false, and
     * a relink to a known prefix sets it true again 2 s after reconnecting.
     */
    private boolean wifiConnected = false;
    private int onIcon = R.mipmap.on;
    private int offIcon = R.mipmap.off;
    private int recordActiveIcon = R.mipmap.vedio_hd_r;
    private int recordIcon = R.mipmap.vedio_hd;
    private int threeDIcon = R.mipmap.w3d;
    private int twoDIcon = R.mipmap.r3d;
    private int sdCardIcon = R.mipmap.sd;
    private int noSdCardIcon = R.mipmap.no_sd;
    private int photoActiveIcon = R.mipmap.photo_active;
    private int photoIcon = R.mipmap.photo_hd;
    LinearLayout placeholderLayout = null;
    SurfaceView videoSurface = null;
    private Button infoButton;
    private LinearLayout infoLayout;
    private TextView infoLeftPitch,infoLeftVoltage,infoLeftBattery;
    private TextView infoRightPitch,infoRightVoltage,infoRightBattery;
    SurfaceHolder surfaceHolder;
    private ImageView infoImage;
    private Button btnLimit;
    private Button btnMirror;
    private AudioManager audioManager;
    /**
     * Ring volume read in onCreate before it is raised, and written back in onDestroy.
     */
    private int savedVolume;
    private MyApp app;
    private WifiStateReceiver wifiReceiver;
    //endregion

    @Subscriber(tag = "PlayBtnMusic")
    private void _OnPlayBtnMusic(Integer code){
        // Handles the "PlayBtnMusic" bus event. A non-zero low nibble plays the middle sound,
        // otherwise the button sound. With high byte 0 the 0x00f0 nibble picks a trim flag: 0x70
        // FB minus, 0x80 FB plus, 0x90 LR minus, 0xA0 LR plus; with high byte 0x1000 only 0x90 and
        // 0xA0 count, as roll minus and roll plus. So 0x0091 plays the middle sound and sets
        // lrMinus, 0x10A0 plays the button sound and sets rollPlus, and any other high byte only
        // plays a sound.
        if((code&0x0f)!=0){
            app.playMidSound();
        }else{
            app.playButtonSound();
        }

        int ic = code &0xff00;
        if(ic==0){
            ic = code&0x00f0;
            if( ic == 0x70){
                fbMinus = true;
            }else if(ic==0x80){
                fbPlus = true;
            }else if(ic==0x90){
                lrMinus = true;
            }else if(ic == 0xa0){
                lrPlus = true;
            }
        }else if( ic ==0x1000){       // 只是转身

            ic = code&0x00f0;
            if(ic==0x90){
                rollMinus = true;
            }else if(ic==0xa0){
                rollPlus = true;
            }

        }

        // Every event schedules the reset, so a trim flag is seen by six or seven 30 ms command
        // passes (200 / 30) before resetKeysTask clears all six together.
        keyHandler.postDelayed(resetKeysTask,200);
    }


    /**
     * Handles the "gotSDStatus" bus event, reading only the low byte as bits: 0x01 stream ready,
     * 0x02 app recording, 0x04 SD present, 0x08 SD recording, 0x10 save image. Later checks
     * override earlier ones: 0x08 alone first marks the card present and recording, then the
     * missing 0x04 clears both, so no synchronised recording starts. By contrast 0x0D after a code
     * without 0x08, with 0x02 clear and recordReady true, starts a local mp4 recording.
     */
    @Subscriber(tag = "gotSDStatus")
    private void _OnStatusChanged(Integer code) {

        byte newByte = code.byteValue();

        if(leavingForBrowse){
            return;
        }
        Log.e("TAG", String.format("%02X", newByte));
        // Kept to detect the moment SD recording starts or stops relative to the previous code.
        boolean oldRecord = sdRecording;

        if(( newByte &1/*0x01*/) == 1/*0x01*/)
            streamReady = true;
        else
            streamReady = false;

        //region 同步录像
        if(( newByte & 8/*0x08*/) !=0) //SD record
        {
            sdPresent = true;
            sdRecording = true;
            anyRecording = true;
        }
        else
            sdRecording = false;
        //endregion

        //region 视频拍照
        if(( newByte &16/*0x10*/) !=0) //SAVE IMG
        {
            sdPresent = true;
            photoCapturing = true;
            if(photoReady){
                takePhoto();
            }
        }
        //endregion

        //region SdIsOk
        if(( newByte & 4/*0x04*/) !=0){ //SD OK
            sdPresent = true;
        }
        else{ //SD NG
            sdPresent = false;
            sdRecording = false;
            photoCapturing = false;
        }
        if(!sdPresent){
            sdRecording = false;
            photoCapturing = false;
        }

        //endregion

        //region CaptureCall
       if(( newByte & 2/*0x02*/) !=0) { //record on
         recordingOn = true;
         anyRecording = true;
         recordButton.setBackgroundResource(recordActiveIcon);
       }
       else
       {
         recordingOn = false;
         // With 0x02 clear, recording still counts as active if the SD side records, so the record
         // button will then stop rather than start.
         anyRecording = sdRecording;
         recordButton.setBackgroundResource(recordIcon);
       }


       //region 如果状态变了 开始同步录像 并更新状态

       if(sdRecording && !oldRecord && !recordingOn && recordReady){
          String path = buildFilePath(true, true);
          path += ".mp4";
          wifination.naStartRecord(path, 0);
          recordSeconds = 0;
       }

       // A falling edge of SD recording stops every recording and clears anyRecording.
       if(!sdRecording && oldRecord){
          wifination.naStopRecord_All();
          anyRecording = false;
       }

       //endregion
        //endregion


        if( ( newByte&1 ) != 0)  {
           // app.ready is only refreshed from codes with the stream bit set; other codes leave it
           // unchanged, and the SD icon below follows whatever it holds.
           app.ready = sdPresent;
        }

        //region silderIcon

        if(null!=sdIcon){
            if(!app.ready){
                sdIcon.setBackgroundResource(noSdCardIcon);
            }else{
                sdIcon.setBackgroundResource(sdCardIcon);
            }
        }

        //endregion

    }


    // 得到照片／录像名称
    private String buildFilePath(boolean isVideo, boolean isLocal) {
        // Picks one of four MyApp directories by the two flags, creates it if missing, and returns
        // dir/YYYY-MM-DD-HHMMSS with no extension; callers append ".mp4" or ".png". Calendar
        // months start at 0, hence the +1, so a MONTH of 2 is written as 03. Names have one-second
        // resolution, so two captures in the same second get the same path.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        String dir = null;
        if(isLocal){
            if(isVideo){
                dir = app.videoDir;
            }else{
                dir = app.photoDir;
            }
        }else{
            if(isVideo){
                dir = app.remoteVideoDir;
            }else{
                dir = app.remotePhotoDir;
            }
        }
        File file = new File(dir);
        if(!file.exists()){
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        return String.format("%s/%04d-%02d-%02d-%02d%02d%02d", dir, year, month, day, hour, minute, second);
    }

    private int pressTicks = 0;
    /**
     * Counts pressTicks down on the main handler: pressTask runs at once and then every 500 ms,
     * taking one tick per run. startPressCountdown(3) goes 3 to 2 at once, 2 to 1 at 500 ms and 1
     * to 0 at 1000 ms, then stops reposting.
     */
    private void startPressCountdown(int seconds) {
        pressTicks = seconds;
        mainHandler.post(pressTask);
    }

    private Runnable pressTask = new Runnable() {
        public void run() {
            if(pressTicks>0){
                pressTicks--;
            }
            if(pressTicks>0) {
                mainHandler.postDelayed(this, 500);
            }
        }
    };


    /**
     * Same half-second countdown pattern as pressTask, applied to holdTicks; it stops reposting
     * once the count reaches 0.
     */
    private int holdTicks = 0;
    private Runnable holdTask = new Runnable() {
        public void run() {
            if (holdTicks > 0) {
                holdTicks--;
            }
            if(holdTicks>0) {
                mainHandler.postDelayed(this, 500);
            }
        }
    };


    /**
     * True when the language code, upper-cased, contains "PL", so "pl" matches; onCreate uses it
     * to choose the info picture.
     */
    private boolean isPolishLocale() {
        final Locale locale = this.getResources().getConfiguration().locale;
        final String language = locale.getLanguage();
        return language.toUpperCase().contains("PL");
    }

    /**
     * Finishes the player when the system closes dialogs because the home key was pressed; the
     * recent-apps reason is recognised but does nothing. Registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        String reasonKey = "reason";
        String homeKey = "homekey";
        String recentAppsKey = "recentapps";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (TextUtils.equals(reason, homeKey)) {
                    PlayerActivity.this.finish();
                } else if(TextUtils.equals(reason,recentAppsKey)){

                }
            }
        }
    };

    /**
     * Main-thread loop, first run 10 ms after onCreate posts it and then every 500 ms: refreshes
     * the Wi-Fi icon, advances the recording timer and counts down the SD video cooldown.
     */
    Runnable statusTask = new Runnable() {
        public void run() {
            if (wifiRssiView != null && wifiManager != null) {
                if (!wifiConnected) {
                    wifiRssiView.setBackgroundResource(R.mipmap.no_wifi);
                    rssiLevel = 0;
                } else {
                    // RSSI bands: below -70 dBm gives level 1, -70 to -56 level 2, -55 to -46
                    // level 3, and -45 or stronger level 4. The icon is only reset when the band
                    // changes; onCreate and the no-Wi-Fi branch set rssiLevel to 0 so the next pass
                    // always draws one.
                    int rssi = wifiManager.getConnectionInfo().getRssi();
                    if (rssi < -70) {
                        if (rssiLevel != 1) {
                            rssiLevel = 1;
                            wifiRssiView.setBackgroundResource(wifiIconLevel1);
                        }
                    } else if (rssi < -55) {
                        if (rssiLevel != 2) {
                            rssiLevel = 2;
                            wifiRssiView.setBackgroundResource(wifiIconLevel2);
                        }
                    } else if (rssi < -45) {
                        if (rssiLevel != 3) {
                            rssiLevel = 3;
                            wifiRssiView.setBackgroundResource(wifiIconLevel3);
                        }
                    } else {
                        if (rssiLevel != 4) {
                            rssiLevel = 4;
                            wifiRssiView.setBackgroundResource(wifiIconLevel4);
                        }
                    }
                }
            }

            if (recordingOn) {
                if(recordTimeView.getVisibility()==View.INVISIBLE){
                    recordTimeView.setVisibility(View.VISIBLE);
                }
                // the counter advances every 500 ms
                int seconds = recordSeconds / 2;
                // Worked example: recordSeconds 7265 gives 3632 s, that is 1 h, 0 min and 32 s,
                // shown as 01:00:32; the counter is advanced only after it is shown.
                int hour = seconds / 3600;
                seconds -= hour * 3600;
                int minute = seconds / 60;
                seconds -= minute * 60;
                String timeStr = String.format("%02d:%02d:%02d", hour, minute, seconds);
                recordTimeView.setText(timeStr);
                recordSeconds++;
            }else{
                if(recordTimeView.getVisibility()==View.VISIBLE){
                    recordTimeView.setVisibility(View.INVISIBLE);
                }
            }

            // Counting down here ties the SD video cooldown to this loop's 500 ms cadence.
            if (recordCooldown > 0) {
                recordCooldown--;
            }

            statusHandler.postDelayed(statusTask, 500);
        }
    };

    /**
     * Created on the main thread with the activity, so streamStartTask runs on the UI looper even
     * though connectStream posts it from initThread.
     */
    Handler streamHandler = new Handler();
    /**
     * Reposts itself every 200 ms after a successful naInit. streamWaitTicks reaches the threshold
     * of 1 on each pass and streamStarting is only ever assigned true, so each pass calls
     * wifination.naPlay and resets the counter; onPause and onDestroy remove it.
     */
    Runnable streamStartTask = new Runnable() {
        public void run() {
            streamWaitTicks++;
            if(streamWaitTicks>=1 ){
                if(streamStarting){
                    streamStarting = true;
                    wifination.naPlay();
                    streamWaitTicks = 0;
                }
            }
            streamHandler.postDelayed(this, 200);
        }
    };


    Handler keyHandler = new Handler();
    /**
     * Clears all six trim flags at once, 200 ms after a PlayBtnMusic event.
     */
    Runnable resetKeysTask = new Runnable() {
        public void run() {
            fbMinus = false;
            fbPlus = false;
            lrMinus = false;
            lrPlus = false;
            rollMinus = false;
            rollPlus = false;
        }
    };

    Handler spareHandler = new Handler();
    Runnable photoIconResetTask = new Runnable() {
        public void run() {
            sdPhotoButton.setBackgroundResource(photoIcon);
        }
    };


    Handler photoHandler = new Handler();
    /**
     * Restores the photo button icon 300 ms after takePhoto highlights it.
     */
    Runnable photoButtonResetTask = new Runnable() {
        public void run() {
            photoButton.setBackgroundResource(photoIcon);
        }
    };

    /**
     * Command loop on workerThread: reposts itself every 30 ms, about 33 times a second, and sends
     * a packet only while power is on. setControlMode(true) starts it; setControlMode(false),
     * onPause and onDestroy remove it.
     */
    Runnable commandTask = new Runnable() {
        public void run() {
            sendControlIfActive();
            commandHandler.postDelayed(this, 30);
        }
    };

    int tickCount = 0;


    Handler upHandler = new Handler();
    /**
     * Ends the one-key-up pulse started by pulseUpKey.
     */
    Runnable upTask = new Runnable() {
        public void run() {
            upPressed = false;
            Log.e("wifi","Up");
        }
    };

    Handler rollResetHandler = new Handler();
    /**
     * Ends a roll 3.5 s after startRollPulse: clears both roll flags, stops the blinking and
     * restores the normal icon.
     */
    Runnable rollResetTask = new Runnable() {
        public void run() {
            rollPressed = false;
            rollActive = false;
            blinkHandler.removeCallbacks(blinkTask);
            if (fgButton != null) {
                fgButton.setBackgroundResource(R.mipmap.fg);
            }
        }
    };

    Handler flagResetHandler = new Handler();
    /**
     * Ends the 500 ms flag pulse started by the adjust button.
     */
    Runnable flagResetTask = new Runnable() {
        public void run() {
            flagPressed = false;
        }
    };

    Handler blinkHandler = new Handler();
    /**
     * While rollPressed, swaps the icon between normal and red every 250 ms. Once rollPressed is
     * false, cleared by rollResetTask or by a stick reaching its edge in sendControlCommand, the
     * next run shows the normal icon and stops reposting.
     */
    Runnable blinkTask = new Runnable() {
        public void run() {
            if (rollPressed) {
                blinkState = !blinkState;
                if (blinkState) {
                    fgButton.setBackgroundResource(R.mipmap.fg);
                } else {
                    fgButton.setBackgroundResource(R.mipmap.fg_red);

                }
                blinkHandler.postDelayed(this, 250);
            } else {
                fgButton.setBackgroundResource(R.mipmap.fg);

            }
        }
    };

    Handler rollLogHandler = new Handler();
    Runnable rollLogTask = new Runnable() {
        public void run() {
            rollActive = false;
            Log.e("wifi", "bRool = false");
        }
    };

    Handler downHandler = new Handler();
    /**
     * Ends the 250 ms one-key-down pulse.
     */
    Runnable downTask = new Runnable() {
        public void run() {
            downPressed = false;
            Log.e("wifi", "Down");
        }
    };

    Handler stopHandler = new Handler();
    /**
     * Ends the 1 s stop pulse.
     */
    Runnable stopTask = new Runnable() {
        public void run() {
            stopPressed = false;
        }
    };


    Handler returnHandler = new Handler();
    Runnable returnTask = new Runnable() {
        public void run() {
            returnPressed = false;
            Log.e("wifi", "Return");
        }
    };

    Handler releaseHandler = new Handler();
    Runnable releaseTask = new Runnable() {
        public void run() {
            if(upPressed){
                Log.e("wifi", "KeyUp Release");
            }
            if(downPressed){
                Log.e("wifi","KeyDN Release");
            }
            upPressed = false;
            downPressed = false;
        }
    };

    /**
     * Runs the delayed icon reverts posted by flashButtonBackground.
     */
    Handler overlayHandler = new Handler();


    /**
     * Binds the two MyRockeView views to the left and right roles. With joystickLeft the
     * RockedLeft view takes the left role and the right-role view is flipped; otherwise the views
     * swap roles and the right one is not flipped. Mode 0 always goes to the left role and mode 1
     * to the right. On a second call the old stick values are read first and written into the new
     * roles, so onCreate's call with app.joystickLeft keeps positions from the first binding.
     */
    private void setupRockers(boolean joystickLeft)
    {

        int leftX =0;
        int leftY =0;
        int rightX=0;
        int rightY=0;
        boolean restore = false;

        if(leftRocker != null)
        {
            leftX = leftRocker.getXValue();
            leftY = leftRocker.getYValue();
            rightX = rightRocker.getXValue();
            rightY = rightRocker.getYValue();
            restore = true;
        }


        if(joystickLeft)
        {
            leftRocker = (MyRockeView) findViewById(R.id.RockedLeft);
            rightRocker = (MyRockeView) findViewById(R.id.RockedRight);

            leftRocker.setMode(0);
            rightRocker.setMode(1);
            rightRocker.setFlipped(true);
        }else
        {
            rightRocker = (MyRockeView) findViewById(R.id.RockedLeft);
            leftRocker = (MyRockeView) findViewById(R.id.RockedRight);
            leftRocker.setMode(0);
            rightRocker.setMode(1);
            rightRocker.setFlipped(false);
        }

        // Both sticks are set to auto-centre here, so callers that want the height-limit setting
        // on the left stick must apply it again afterwards.
        leftRocker.autoCenter = true;
        rightRocker.autoCenter =true;

        if(restore)
        {
            leftRocker.setXValue(leftX);
            leftRocker.setYValue(leftY);
            rightRocker.setXValue(rightX);
            rightRocker.setYValue(rightY);
        }

        leftRocker.refresh();
        rightRocker.refresh();

    }



    /**
     * Attaches this activity as click listener only when the id exists in the current layout.
     */
    private void bindClick(int id) {
        if (findViewById(id) != null)
            findViewById(id).setOnClickListener(this);
    }

    /**
     * Makes the button a w by w square; does nothing when the id is missing from the layout.
     */
    private void setButtonSize(int id, int w, int top) {
        Button button = (Button) findViewById(id);
        if (button != null) {
            ViewGroup.LayoutParams params = button.getLayoutParams();
            params.width = w;
            params.height = w;
            button.setLayoutParams(params);
        }
    }

    /**
     * Switches the control screen on or off. On: zeroes the tilt filter, shows the control layout
     * and mode buttons, applies the height-limit state and starts commandTask on the worker
     * thread; the motion sensor waits for the gravity button. Off: hides every control button,
     * ends gravity mode, centres the right stick in mode 1, unregisters the sensor and stops
     * commandTask. The power button shows offIcon while on and onIcon while off.
     */
    private void setControlMode(boolean on) {
        if (on) {
            calibrating = false;
            filteredSensor[0] = 0;
            filteredSensor[1] = 0;
            filteredSensor[2] = 0;
            if (btnLimit != null) {
                btnLimit.setBackgroundResource(R.mipmap.highlimited_h_hd);
            }
            updateHeightLimit();
            controlLayout.setVisibility(View.VISIBLE);
            leftRocker.resetY();
            // Posting from the UI thread to commandHandler moves the 30 ms loop onto workerThread.
            commandHandler.post(commandTask);
            powerButton.setBackgroundResource(offIcon);
            setViewVisibility(R.id.button_Speed, View.VISIBLE);
            setViewVisibility(R.id.btn_mode_wt, View.VISIBLE);
            setViewVisibility(R.id.button_Gay_adj, View.VISIBLE);
            setViewVisibility(R.id.button_Gay, View.VISIBLE);
            setViewVisibility(R.id.button_height_limit, View.VISIBLE);

        } else {
            calibrating = false;
            findViewById(R.id.button_Speed).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_mode_wt).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_Gay_adj).setVisibility(View.INVISIBLE);
            findViewById(R.id.button_Gay).setVisibility(View.INVISIBLE);
            setViewVisibility(R.id.button_Speed, View.INVISIBLE);
            setViewVisibility(R.id.btn_mode_wt, View.INVISIBLE);
            setViewVisibility(R.id.button_Gay_adj, View.INVISIBLE);
            setViewVisibility(R.id.button_Gay, View.INVISIBLE);
            setViewVisibility(R.id.button_height_limit, View.INVISIBLE);
            setViewVisibility(R.id.Btn_1KeyDN, View.INVISIBLE);
            setViewVisibility(R.id.Btn_1KeyUP, View.INVISIBLE);
            setViewVisibility(R.id.btn_stop_a, View.INVISIBLE);
            controlLayout.setVisibility(View.INVISIBLE);
            gravityMode = false;
            rightRocker.resetPosition();
            rightRocker.setMode(1);
            sensorManager.unregisterListener(this);
            commandHandler.removeCallbacks(commandTask);
            powerButton.setBackgroundResource(onIcon);
        }
    }

    /**
     * Shows a full-screen loading dialog with an empty message; connectStream dismisses it on the
     * UI thread whichever way naInit ends, and onDestroy dismisses it if it is still shown.
     */
    private void showLoadingDialog() {
        String message = "";
        loadingDialog = Brow_Select.createLoadingDialog(PlayerActivity.this, message);
        Window window = loadingDialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);

        loadingDialog.show();
    }


    /**
     * Runs 400 ms later on initThread. It picks a source string and a wifination IC type from
     * MyApp's icType: 1, 2, 3 and 4 each map to their own pair, and any other value keeps the
     * default string and sets no type. It then passes the surface and calls naInit; on 0 it plays,
     * starts streamStartTask on the UI looper and dismisses the dialog. On failure it calls naStop
     * and, unless icType is 2, sleeps 400 ms and tries once more.
     */
    private void connectStream(){
        // run on separate thread
        initHandler.postDelayed(new Runnable() {
            public void run() {
                // Set before anything else, so an onResume arriving while this runs does not start
                // a second connection.
                streamStarted = true;

                String str = "rtsp://192.168.234.1/12";
                if(MyApp.getInstance().icType == 1){
                    str = "http://192.168.25.1:8080/?action=stream";
                    wifination.naSetIcType(1);
                }else if((MyApp.getInstance().icType == 2)){
                    wifination.naSetIcType(0);
                }else if(MyApp.getInstance().icType == 4){
                    str = "2";
                    wifination.naSetIcType(3);
                }else if(MyApp.getInstance().icType == 3){
                    str = " ";
                    wifination.naSetIcType(2);
                }
                if(surfaceHolder!=null){
                    wifination.naSetVideoSurface(surfaceHolder.getSurface());
                }
                if(wifination.naInit(str) ==0)
                {
                    streamReady = true;
                    wifination.naPlay();
                    streamWaitTicks = 0;
                    streamHandler.postDelayed(streamStartTask, 200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != loadingDialog) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }
                    });
                }else
                {
                    wifination.naStop();

                    if(MyApp.getInstance().icType !=2){
                        // retry once after a short pause
                        try {
                            // Blocks only initThread; an interrupt is swallowed and the retry
                            // still runs.
                            Thread.sleep(400);
                        }catch (InterruptedException e){
                            ;
                        }
                        if (wifination.naInit(str) == 0) {
                            streamReady = true;
                            wifination.naPlay();
                            streamWaitTicks = 0;
                            streamHandler.postDelayed(streamStartTask, 200);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != loadingDialog) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                }
                            });

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != loadingDialog) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                }
                            });
                        }

                    }else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != loadingDialog) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                            }
                        });
                        return;
                    }
                }
                Log.e("当前线程：", Thread.currentThread().getName());
            }
        },400);
    }

    /**
     * Shows the icon of the other mode: the 2D icon while 3D is on and the 3D icon while it is
     * off.
     */
    private void updateThreeDButton() {
        if(threeDEnabled){
            firstLayout.setBackgroundColor(Color.TRANSPARENT);
            threeDButton.setBackgroundResource(twoDIcon);
        }else{
            firstLayout.setBackgroundColor(Color.TRANSPARENT);
            threeDButton.setBackgroundResource(threeDIcon);
        }
    }


    /**
     * Runs on taps on the video surface, only while power is off. With the menu at Y 0 or lower it
     * slides up over 500 ms to 10 px above the converted -60 dp and hides the info button and
     * panel; otherwise it slides back to 0 and shows the info button, leaving the panel hidden
     * until the button is pressed.
     */
    private void toggleInfoPanel() {
        if (!powerOn) {
            if (menuLayout.getY() >= 0) {
                ObjectAnimator.ofFloat(menuLayout, "Y", 0, DisplayUtil.dpToPx(PlayerActivity.this, -60.0f) - 10).setDuration(500).start();
                View ctr = findViewById(R.id.inf_btn);
                if (ctr != null) {
                    ctr.setVisibility(View.INVISIBLE);
                }
                if (infoLayout != null) {
                    infoLayout.setVisibility(View.INVISIBLE);
                }

            } else {
                ObjectAnimator.ofFloat(menuLayout, "Y", DisplayUtil.dpToPx(PlayerActivity.this, -60.0f) - 10, 0).setDuration(500).start();
                View ctr = findViewById(R.id.inf_btn);
                if (ctr != null) {
                    ctr.setVisibility(View.VISIBLE);
                }
            }
        }
    }



    /**
     * Builds MyApp.cachePrefix as the cache directory, four SSID characters and "-". getSSID
     * returns the name in quotes, and the substring takes the four characters before the last one,
     * so "\"NET-1234\"" of length 10 gives substring(5, 9) = "1234" and a prefix ending in
     * "/1234-". An SSID string under 8 characters or missing connection info gives "nowifi". This
     * also sets the wifiManager field read by statusTask and WifiStateReceiver.
     */
    private void initCachePrefix() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }

        if (ssid != null && ssid.length() >= 8) {
            ssid = ssid.substring(ssid.length() - 5, ssid.length() - 1);
        } else {
            ssid = "nowifi";
        }
        String cachePrefix = getCacheDir() + "/" + ssid + "-";
        MyApp.getInstance().cachePrefix = cachePrefix;
    }

    /**
     * Stops all recording and the stream before returning to MainActivity, then finishes this
     * screen with the slide animation. Used by the quit button, the back key and a relink to an
     * unknown network.
     */
    private void exitToMain() {
        wifination.naStopRecord_All();
        wifination.naStop();

        {
            Intent intent = new Intent();
            intent.setClass(PlayerActivity.this, MainActivity.class);
            startActivity(intent);
            PlayerActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }
    }



    /**
     * Applies heightLimit to the left stick's autoCenter and calls resetY either way, then shows
     * the one-key up, down and stop buttons only while the limit is on.
     */
    private void updateHeightLimit() {
        if(leftRocker!=null){
            {
                leftRocker.autoCenter = heightLimit;
                leftRocker.resetY();
            }
        }

        if (heightLimit) {
            setViewVisibility(R.id.Btn_1KeyDN, View.VISIBLE);
            setViewVisibility(R.id.Btn_1KeyUP, View.VISIBLE);
            setViewVisibility(R.id.btn_stop_a, View.VISIBLE);

        } else {
            setViewVisibility(R.id.Btn_1KeyDN, View.INVISIBLE);
            setViewVisibility(R.id.Btn_1KeyUP, View.INVISIBLE);
            setViewVisibility(R.id.btn_stop_a, View.INVISIBLE);
        }
    }

    /**
     * Skips ids missing from the current layout instead of failing.
     */
    private void setViewVisibility(int id, int visibility) {
        if (findViewById(id) != null)
            findViewById(id).setVisibility(visibility);
    }

    /**
     * Shows the red flip icon while flipped and the white one otherwise.
     */
    private void updateFlipButton() {
        if (flipped) {

            if (findViewById(R.id.flip_btn) != null) {
                findViewById(R.id.flip_btn).setBackgroundResource(R.mipmap.flip_red);
            }
        } else {
            if (findViewById(R.id.flip_btn) != null) {
                findViewById(R.id.flip_btn).setBackgroundResource(R.mipmap.flip_w);
            }
        }
    }


    /**
     * Saves a snapshot to a new local .png path with mode 3, starts the press countdown, plays the
     * photo sound, highlights the photo button for 300 ms and sets photoReady false for 1 s. Only
     * the status-driven path checks photoReady; the photo button checks streamReady alone.
     */
    private void takePhoto() {
        String path = buildFilePath(false,true);
        path += ".png";
        wifination.naSnapPhoto(path, 3);
        startPressCountdown(3);
        app.playPhotoSound();
        photoButton.setBackgroundResource(photoActiveIcon);
        photoHandler.postDelayed(photoButtonResetTask, 300);
        photoReady = false;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                photoReady = true;
            }
        }, 1000);
    }


    /**
     * Raises upPressed for 250 ms, cancelling any pending reset first, so each press restarts the
     * window; at one packet every 30 ms the bit goes out in about eight packets.
     */
    private void pulseUpKey() {
        upPressed = true;
        upHandler.removeCallbacks(upTask);
        upHandler.postDelayed(upTask, 250);

    }

    /**
     * Starts a roll: rollActive sets packet bit 0x20 and zeroes the speed bits, the fg icon starts
     * blinking, and rollResetTask ends it after 3.5 s unless the right stick reaching an edge ends
     * it sooner. A repeated press restarts both the blink and the 3.5 s timer.
     */
    private void startRollPulse() {
        rollActive = true;
        rollStrength = 8;
        rollReady = false;
        rollPressed = true;
        blinkHandler.removeCallbacks(blinkTask);
        if (fgButton != null) {
            fgButton.setBackgroundResource(R.mipmap.fg);
        }
        blinkHandler.post(blinkTask);
        rollResetHandler.removeCallbacks(rollResetTask);
        rollResetHandler.postDelayed(rollResetTask, 3500);
    }

    /**
     * Raises flag bit 0x08 for 500 ms and plays the button sound itself, so the adjust case in
     * onClick plays none.
     */
    private void startFlagPulse() {
        flagPressed = true;
        app.playButtonSound();
        flagResetHandler.removeCallbacks(flagResetTask);
        flagResetHandler.postDelayed(flagResetTask, 500);
    }

    /**
     * Raises downPressed, bit 0x02, for 250 ms; a repeated press restarts the window.
     */
    private void startDownPulse() {
        downPressed = true;
        downHandler.removeCallbacks(downTask);
        downHandler.postDelayed(downTask, 250);
    }

    /**
     * Raises stopPressed, bit 0x80, for 1 s; a repeated press restarts the window.
     */
    private void startStopPulse() {
        stopPressed = true;
        stopHandler.removeCallbacks(stopTask);
        stopHandler.postDelayed(stopTask, 1000);
        Log.e("wifi", "Stop");
    }

    /**
     * Builds one control packet from the sticks and flags and sends its first 11 of 20 bytes: 'f',
     * right X, right Y, left Y, left X, flag byte, speed byte, 0, right left-right, right up-down,
     * left left-right. Flag bits are up 1, down 2, extra 4, flag 8, wt mode 16, roll 32, height
     * limit 64 and stop 128, so up with the height limit on gives 65.
     */
    private void sendControlCommand() {
        int flags = 0;
        int speedBits;
        byte[] buf = new byte[20];
        int ix = rightRocker.getXValue();
        int iy = rightRocker.getYValue();
        int lrv = leftRocker.getLeftRightValue();
        int brl = rightRocker.getLeftRightValue();
        int brU = rightRocker.getUpDownValue();
        int bDX = leftRocker.getXValue();
        int bDY = leftRocker.getYValue();
        if (upPressed) {
            flags |= 1;
        }
        if (downPressed) {
            flags |= 2;
        }
        if (extraPressed) {
            flags |= 4;
        }
        if (flagPressed) {
            flags |= 8;
        }
        if (modeWtOn) {
            flags |= 16;
        }
        if (rollActive) {
            flags |= 32;
        }
        if (heightLimit) {
            flags |= 64;
        }
        if (stopPressed) {
            flags |= 128;
        }
        // Speed levels map inversely to the low two bits: level 0 sends 2, level 1 sends 1 and
        // level 2 sends 0, and a roll forces 0. The trim flags then fill bits 4 to 128, so level 1
        // with LR plus gives 1 | 4 = 5.
        if (speedLevel == 0) {
            speedBits = 2;
        } else if (speedLevel == 1) {
            speedBits = 1;
        } else {
            speedBits = 0;
        }
        if(rollActive){
            speedBits = 0;
        }
        if (lrPlus) {
            speedBits |= 4;
            Log.e("Adj", "LR++");
        }
        if (lrMinus) {
            speedBits |= 8;
            Log.e("Adj", "LR--");
        }
        if (fbPlus) {
            speedBits |= 16;
            Log.e("Adj", "FB++ %d =" + brU);
        }
        if (fbMinus) {
            speedBits |= 32;
            Log.e("Adj", "FB-- %d =" + brU);
        }
        if (rollPlus) {
            speedBits |= 64;
            Log.e("Adj", "Rol++");
        }
        if (rollMinus) {
            speedBits |= 128;
            Log.e("Adj", "Rol--");
        }
        // dead zone around the centre
        if(ix>112 && ix < 144) ix =128;
        if(iy>112 && iy < 144) iy =128;
        // Left X uses a wider band, 92 to 164, than the right stick's 113 to 143; values inside
        // are sent as 128, so 130 becomes 128 while 170 passes unchanged. Left Y has no dead zone.
        if(bDX >91 && bDX <165) bDX =128;
        buf[0] = 'f';
        // The byte casts keep the low eight bits, so a stick value of 200 goes out as 0xC8.
        buf[1] = (byte) ix;
        buf[2] = (byte) iy;
        buf[3] = (byte) bDY;
        buf[4] = (byte) bDX;
        buf[5] = (byte) flags;
        buf[6] = (byte) speedBits;
        buf[7] = 0;
        buf[8] = (byte) brl;
        buf[9] = (byte) brU;
        buf[10] = (byte) lrv;
        wifination.naSentCmd(buf, 11);
        Log.e("ABCD", speedBits + "   " + ix +  "   " + iy);

        // A roll also ends when the right stick reaches 224 or more, or 16 or less, on either
        // axis, for example ix 230; blinkTask then restores the normal icon on its next run.
        if(rollActive){
            if ((iy >= 224) || (iy <= 16) || (ix >= 224) || (ix <= 16) ) {
                rollPressed = false;
                rollActive = false;
            }
        }
    }




    /**
     * Gate for commandTask: nothing is sent while power is off, even if the loop is still posted.
     */
    private void sendControlIfActive() {
        if (powerOn) {
            sendControlCommand();
        }
    }

    /**
     * Public so any view can get the pressed and normal tint from the shared TOUCH_LISTENER.
     */
    public static void setButtonStateChangeListener(View view) {
        view.setOnTouchListener(TOUCH_LISTENER);
    }


    /**
     * Used for icType 1: removes the phone icon, the space_a to space_c spacers and every SD
     * control with GONE, and shows space1 and space2 in their place.
     */
    private void hideUnusedViews() {
        if (findViewById(R.id.phone_icon) != null) {
            findViewById(R.id.phone_icon).setVisibility(View.GONE);
        }
        if (findViewById(R.id.space1) != null) {
            findViewById(R.id.space1).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.space2) != null) {
            findViewById(R.id.space2).setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.space_a) != null) {
            findViewById(R.id.space_a).setVisibility(View.GONE);
        }
        if (findViewById(R.id.space_b) != null) {
            findViewById(R.id.space_b).setVisibility(View.GONE);
        }
        if (findViewById(R.id.space_c) != null) {
            findViewById(R.id.space_c).setVisibility(View.GONE);
        }
        if (findViewById(R.id.sd_photo) != null) {
            findViewById(R.id.sd_photo).setVisibility(View.GONE);
        }
        if (findViewById(R.id.sd_icon) != null) {
            findViewById(R.id.sd_icon).setVisibility(View.GONE);
        }
        if (findViewById(R.id.sd_video) != null) {
            findViewById(R.id.sd_video).setVisibility(View.GONE);
        }
        if (findViewById(R.id.sd_brow) != null) {
            findViewById(R.id.sd_brow).setVisibility(View.GONE);
        }

    }


    /**
     * Sizes each menu and control button as a square. The side starts at a tenth of the screen
     * width, is capped by Menu_1's measured height, then shrinks by 16 dp: a 1920 px screen, 150
     * px menu and 16 dp of 48 px give min(192, 150) - 48 = 102 px, with margin (192 - 102) / 2 =
     * 45. Nothing is resized when Menu_1 is missing.
     */
    private void layoutButtons() {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int unitwidth = width / 10;
        int w1 = unitwidth;

        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.Menu_1);
        if (linearLayout1 != null) {
            linearLayout1.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int hh = linearLayout1.getMeasuredHeight();
            if (w1 >= hh)
                w1 = hh;
            w1 = w1 - DisplayUtil.dpToPx(PlayerActivity.this, 16);
            int margin;
            if(w1 < unitwidth){
                margin = (unitwidth-w1)/2;
            }else{
                margin =0;
            }
            setButtonSize(R.id.Play_Quit_Btn, w1, margin);
            setButtonSize(R.id.Play_Photo_Btn, w1, margin);
            setButtonSize(R.id.Play_Rectord_Btn, w1, margin);
            setButtonSize(R.id.Brow_Btn, w1, margin);
            setButtonSize(R.id.button_Speed, w1, margin);
            setButtonSize(R.id.button_Gay_adj, w1, margin);
            setButtonSize(R.id.Play_3D_Btn, w1, margin);

            setButtonSize(R.id.button_Power, w1, margin);
            setButtonSize(R.id.btn_mode_wt, w1, margin);
            setButtonSize(R.id.button_Gay, w1, margin);


            setButtonSize(R.id.fg_jh, w1, margin);
            setButtonSize(R.id.btn_stop_a, w1, margin);

            setButtonSize(R.id.flip_btn, w1, margin);
            setButtonSize(R.id.button_height_limit, w1, margin);

            setButtonSize(R.id.Btn_1KeyUP, w1, margin);
            setButtonSize(R.id.Btn_1KeyDN, w1, margin);

        }
    }


    // forces the surface to be laid out again so that surfaceChanged redraws the background
    private void refreshSurfaceSize() {
        // Returns at once after streamReady is set, so the width change only runs before the
        // stream reports ready; it narrows the surface by one pixel and restores MATCH_PARENT 10
        // ms later, giving two layout changes.
        if(streamReady){
            return;
        }
        int w = videoSurface.getWidth();
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
        linearParams.width = w-1;
        videoSurface.setLayoutParams(linearParams);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) videoSurface.getLayoutParams();
                linearParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                videoSurface.setLayoutParams(linearParams);

            }
        }, 10);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        boolean consumed;
        // Only the first ACTION_DOWN of the back key, repeat count 0, leaves through exitToMain
        // and is consumed; key repeats, the ACTION_UP and every other key go to the default
        // dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            exitToMain();
            consumed = true;
        } else {
            consumed = super.dispatchKeyEvent(event);
        }
        return consumed;
    }


    //region SensorEventListener Interface Implementation
    @Override
    public void onSensorChanged(SensorEvent event) {
        int x;
        int y;
        int z;
        // Feeds tilt to the right stick in gravity mode. Accelerometer readings pass a low-pass
        // filter keeping 80% of the old value and adding 20% of the new; gravity readings are used
        // as they come. Both are scaled by 60 before moveByTilt, so from a zeroed filter a steady
        // x of 5 gives 1.0 then 1.8, sent as 60 then 108, approaching 300.
        if (event.sensor != null) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // low-pass filter
                filteredSensor[0] = (filteredSensor[0] * 0.8F) + (event.values[0] * 0.19999999F);
                filteredSensor[1] = (filteredSensor[1] * 0.8F) + (event.values[1] * 0.19999999F);
                filteredSensor[2] = (filteredSensor[2] * 0.8F) + (event.values[2] * 0.19999999F);
                x = (int) (filteredSensor[0] * 60);
                y = (int) (filteredSensor[1] * 60);
                z = (int) (filteredSensor[2] * 60);
                rightRocker.moveByTilt(x, y, z);
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                x = (int) (event.values[0] * 60);
                y = (int) (event.values[1] * 60);
                z = (int) (event.values[2] * 60);
                rightRocker.moveByTilt(x, y, z);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    //endregion



    //region OnClickListener Interface Implementation

    @Override
    public void onClick(View view) {
        // One dispatcher for every button bound to this activity; most cases play the button sound
        // before acting.
        switch (view.getId()) {
            case R.id.Play_Quit_Btn:
                app.playButtonSound();
                exitToMain();
                break;
            case R.id.button_Speed:
                app.playButtonSound();
                if (powerOn) {
                    // Cycles 0, 1, 2, 0 and only while power is on; the icon then shows the new
                    // level.
                    speedLevel++;
                    if (speedLevel > 2) {
                        speedLevel = 0;
                    }
                    switch (speedLevel) {
                        case 0:
                            speedButton.setBackgroundResource(speedLowIcon);
                            break;
                        case 1:
                            speedButton.setBackgroundResource(speedMidIcon);
                            break;
                        case 2:
                            speedButton.setBackgroundResource(speedHighIcon);
                            break;
                    }
                }
                break;
            case R.id.Play_Rectord_Btn:
                // Works only once the stream is ready. It stops every recording when any is
                // running, otherwise starts a local mp4 with mode 3, and either way resets the
                // timer and holds recordReady false for 1 s. recordingOn and the record icon are
                // set from the next status code's 0x02 bit, not from this press.
                if (streamReady) {
                    app.playButtonSound();
                    if (anyRecording) {
                        wifination.naStopRecord_All();
                        recordSeconds = 0;
                    } else {

                        String path = buildFilePath(true, true);
                        path += ".mp4";
                        wifination.naStartRecord(path, 3);

                        recordSeconds = 0;
                    }
                    recordReady = false;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            recordReady = true;
                        }
                    }, 1000);
                }
                break;
            case R.id.Play_Photo_Btn:
                if (streamReady) {
                    takePhoto();
                }
            break;

            // Picks the browse source by SD presence, 2 with a card and 0 without, then sets
            // leavingForBrowse before finishing so later status codes are ignored.
            case R.id.Brow_Btn:
                app.playButtonSound();
                if(sdPresent){
                    MyApp.getInstance().browseType = 2;
                }else{
                    MyApp.getInstance().browseType = 0;
                }
                leavingForBrowse = true;
                Intent intent = new Intent();
                intent.setClass(PlayerActivity.this, Brow_Select.class);
                startActivity(intent);
                PlayerActivity.this.finish();
                break;
            // Toggles 3D, updates the icon, passes the state to wifination and forces a background
            // redraw through refreshSurfaceSize.
            case R.id.Play_3D_Btn:
                app.playButtonSound();
                threeDEnabled = !threeDEnabled;
                updateThreeDButton();
                wifination.naSet3D(threeDEnabled);
                refreshSurfaceSize();
                break;

            case R.id.sd_photo:
                // Needs a ready stream and app.ready; icType 4 sends an empty-path snapshot with
                // mode 1, any other type calls naRemoteSnapshot.
                if (streamReady && app.ready) {
                    app.playButtonSound();
                    if(MyApp.icType ==4){
                        wifination.naSnapPhoto("",1);
                    }else {
                        wifination.naRemoteSnapshot();
                    }
                }
                break;
            case R.id.sd_video:
                // Setting recordCooldown to 5 blocks this button for the next five statusTask
                // passes, about 2.5 s. For icType 4 it starts or stops SD recording according to
                // the last status bit 0x08; other types call naRemoteSaveVideo.
                if (streamReady && app.ready && recordCooldown==0) {
                    recordCooldown = 5;
                    app.playButtonSound();
                    if(MyApp.icType ==4){
                        if (!sdRecording) {
                            wifination.naStartRecord("", 1);
                        } else {
                            wifination.naStopRecord_All();
                        }
                    }else {

                        wifination.naRemoteSaveVideo();
                    }
                }
                break;
            case R.id.sd_brow:
                app.playButtonSound();
                MyApp.getInstance().browseType = 2;
                 intent = new Intent();
                intent.setClass(PlayerActivity.this, Brow_Select.class);
                startActivity(intent);
                PlayerActivity.this.finish();
                break;


            case R.id.btn_mode:
                app.playButtonSound();
                break;
            // Toggles the control screen; onPause also forces it off.
            case R.id.button_Power:
                app.playButtonSound();
                powerOn = !powerOn;
                setControlMode(powerOn);
                break;
            // Gravity mode only toggles while power is on: on puts the right stick in mode 2 and
            // listens to motionSensor at game rate; off unregisters, centres the stick and returns
            // it to mode 1.
            case R.id.button_Gay:
                app.playButtonSound();
                if (powerOn) {
                    gravityMode = !gravityMode;
                    if (gravityMode) {
                        rightRocker.setMode(2);
                        gravityButton.setBackgroundResource(R.mipmap.g_sensor_red);
                        sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        sensorManager.unregisterListener(this);
                        rightRocker.resetPosition();
                        rightRocker.setMode(1);
                        gravityButton.setBackgroundResource(R.mipmap.g_sensor_jh);

                    }
                }
                break;
            // Same gravity toggle as button_Gay but without the power check and with its own
            // icons; both buttons share gravityMode.
            case R.id.btn_Limit:
                app.playButtonSound();
                gravityMode = !gravityMode;
                if (gravityMode) {
                    btnLimit.setBackgroundResource(R.mipmap.g_sensor_red_jh);
                    rightRocker.setMode(2);
                    sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_GAME);
                } else {
                    btnLimit.setBackgroundResource(R.mipmap.g_sensor_jh);
                    sensorManager.unregisterListener(this);
                    rightRocker.resetPosition();
                    rightRocker.setMode(1);

                }
                break;
            case R.id.btn_Mirror:
                app.playButtonSound();
                mirrored = !mirrored;
                if(mirrored){
                    btnMirror.setBackgroundResource(R.mipmap.flipscreen_h_hd);
                }else{
                    btnMirror.setBackgroundResource(R.mipmap.flipscreen_hd);
                }
                break;

            // Raises the flag bit for 500 ms, resets both sticks' sliders and shows the pressed
            // adjust icon for 300 ms.
            case R.id.button_Gay_adj:
            {
                startFlagPulse();
                rightRocker.resetSliders();
                leftRocker.resetSliders();
                flashButtonBackground(R.mipmap.adj_r, R.mipmap.adj, R.id.button_Gay_adj);
                break;
            }
            case R.id.fg_jh:

                app.playButtonSound();
                startRollPulse();
                break;
            case R.id.Btn_1KeyUP:
                app.playButtonSound();
                pulseUpKey();
                break;
            case R.id.Btn_1KeyDN:
                app.playButtonSound();
                startDownPulse();
                break;
            case R.id.btn_stop_a:
                app.playButtonSound();
                startStopPulse();
                break;

            case R.id.btn_mode_wt:
                app.playButtonSound();
                modeWtOn = !modeWtOn;
                if(modeWtOn){
                    findViewById(R.id.btn_mode_wt).setBackgroundResource(R.mipmap.wt_r);
                }else{
                    findViewById(R.id.btn_mode_wt).setBackgroundResource(R.mipmap.wt_w);
                }
                break;
            // Flip state is written to app.flipEnabled, which onCreate reads back, and passed to
            // saveBoolean under "bFlip"; the icon, wifination and the drawn background are then
            // updated.
            case R.id.flip_btn:
                app.playButtonSound();
                flipped = !flipped;
                app.flipEnabled = flipped;

                app.saveBoolean("bFlip", flipped);

                updateFlipButton();
                wifination.naSetFlip(flipped);
                refreshSurfaceSize();
                break;

            // Height limit is written to app.limitEnabled and passed to saveBoolean under
            // "bLimit"; onCreate sets app.limitEnabled to false before reading it, so each new
            // player starts with the limit off.
            case R.id.button_height_limit:
                app.playButtonSound();
                heightLimit = !heightLimit;
                app.limitEnabled = heightLimit;

                app.saveBoolean("bLimit", heightLimit);

                updateHeightLimit();
                break;

        }
    }


    /**
     * Setup order matters: the icon ids are replaced by the _jh set before any icon is applied,
     * workerThread and commandHandler exist before setControlMode can post commandTask, the sticks
     * are bound before anything uses them, and connectStream runs last, after the surface callback
     * and loading dialog are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            statusByte = 0;

            heightLimit = false;

            wifiIconLevel0 = R.mipmap.wifi_s0;
            wifiIconLevel1 = R.mipmap.wifi_s1;
            wifiIconLevel2 = R.mipmap.wifi_s2;
            wifiIconLevel3 = R.mipmap.wifi_s3;
            wifiIconLevel4 = R.mipmap.wifi_s4;
            mainHandler = new Handler();

            speedLowIcon = R.mipmap.speed_l;
            speedMidIcon = R.mipmap.speed_m;
            speedHighIcon = R.mipmap.speed_h;
            // Assumed connected until WifiStateReceiver reports a disconnect.
            wifiConnected = true;
            workerThread = new HandlerThread("MyHandlerThread");
            workerThread.start();
            commandHandler = new Handler(workerThread.getLooper());


            app = MyApp.getInstance();
            app.ready = false;
            heightLimit = false;
            app.limitEnabled = false;

            // limitEnabled was just forced false, so heightLimit always starts off, while flipped
            // carries over from app.flipEnabled.
            heightLimit = app.limitEnabled;
            flipped = app.flipEnabled;

            setContentView(R.layout.activity_jh_play_jh);
            videoSurface = (SurfaceView) findViewById(R.id.surfaceView2);
            surfaceHolder = videoSurface.getHolder();
            // Through this callback surfaceChanged draws the background picture onto the surface.
            surfaceHolder.addCallback(this);
            videoSurface.setZOrderMediaOverlay(true);


            button1KeyUp = (Button) findViewById(R.id.Btn_1KeyUP);
            button1KeyDown = (Button) findViewById(R.id.Btn_1KeyDN);
            button1KeyUp.setOnClickListener(this);
            button1KeyDown.setOnClickListener(this);

            //region 初始按钮背景图片
            bindClick(R.id.button_height_limit);
            bindClick(R.id.flip_btn);
            {
                recordActiveIcon = R.mipmap.video2_jh;
                recordIcon = R.mipmap.video_jh;
                threeDIcon = R.mipmap.w3d_jh;
                twoDIcon = R.mipmap.r3d_jh;
                wifiIconLevel0 = R.mipmap.wifi_s0_jh;
                wifiIconLevel1 = R.mipmap.wifi_s1_jh;
                wifiIconLevel2 = R.mipmap.wifi_s2_jh;
                wifiIconLevel3 = R.mipmap.wifi_s3_jh;
                wifiIconLevel4 = R.mipmap.wifi_s4_jh;
                photoActiveIcon = R.mipmap.photo_r_jh;
                photoIcon = R.mipmap.photo_jh;
                onIcon = R.mipmap.on_jh;
                offIcon = R.mipmap.off_jh;
                findViewById(R.id.btn_mode_wt).setOnClickListener(this);
                findViewById(R.id.btn_stop_a).setOnClickListener(this);

            }
            setButtonStateChangeListener(findViewById(R.id.btn_stop_a));
            setButtonStateChangeListener(button1KeyUp);
            setButtonStateChangeListener(button1KeyDown);

            sdIcon = (ImageView)findViewById(R.id.sd_icon);
            if(null!=sdIcon){
                sdIcon.setBackgroundResource(noSdCardIcon);
            }
            //endregion

            //region 连接 加载图片

            initThread = new HandlerThread("handler thread");
            initThread.start();
            initHandler = new Handler(initThread.getLooper());
            // The dialog stays up until connectStream's naInit, or its retry, returns.
            showLoadingDialog();


            infoImage = (ImageView) findViewById(R.id.imageView_info) ;
            if ( infoImage !=null) {
                if (isPolishLocale()) {
                    Bitmap bimap = BitmapFactory.decodeResource(getResources(), R.mipmap.bc_info_pl);
                    infoImage.setImageBitmap(bimap);
                } else {

                    Bitmap bimap = BitmapFactory.decodeResource(getResources(), R.mipmap.bc_info_en);
                    infoImage.setImageBitmap(bimap);
                }
            }
                infoLayout = (LinearLayout) findViewById(R.id.info_lineLayout);
                infoButton = (Button)findViewById(R.id.inf_btn);
                infoLeftPitch =(TextView) findViewById(R.id.inf_L_P);
                infoLeftVoltage =(TextView) findViewById(R.id.inf_L_V);
                infoLeftBattery =(TextView) findViewById(R.id.inf_L_B);
                infoRightPitch=(TextView) findViewById(R.id.inf_R_P);
                infoRightVoltage =(TextView) findViewById(R.id.inf_R_V);
                infoRightBattery =(TextView) findViewById(R.id.inf_R_B);

                if(infoLayout!=null){
                    infoLayout.setVisibility(View.INVISIBLE);
                }



            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // Ring volume is raised to 100 here and set back from savedVolume in onDestroy.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 100, 0);



            //endregion

            //region 视频控制事件总线监控 注册

            EventBus.getDefault().register(this);

            //endregion

            //region 左右摇杆初始化

            filteredSensor = new float[3];
            filteredSensor[0] = 0;
            filteredSensor[1] = 0;
            filteredSensor[2] = 0;


            {
                threeDEnabled = false;

                // First binding with the default sides; the setupRockers call further down applies
                // app.joystickLeft and keeps these values.
                setupRockers(true);
                btnLimit = (Button) findViewById(R.id.btn_Limit);
                btnMirror = (Button)findViewById(R.id.btn_Mirror);
                controlLayout = (LinearLayout)findViewById(R.id.Plane_Control);
                recordTimeView = (TextView)findViewById(R.id.RecordTime_View);

                speedButton = (Button)findViewById(R.id.button_Speed);
                firstLayout = (RelativeLayout)findViewById(R.id.PlayFirstLayout);
                gravityButton = (Button)findViewById(R.id.button_Gay);
                powerButton = (Button)findViewById(R.id.button_Power);
                adjustButton = (Button)findViewById(R.id.button_Gay_adj);
                switch (speedLevel) {
                    case 0:
                        speedButton.setBackgroundResource(speedLowIcon);
                        break;
                    case 1:
                        speedButton.setBackgroundResource(speedMidIcon);
                        break;
                    case 2:
                        speedButton.setBackgroundResource(speedHighIcon);
                        break;
                }

                browButton = (Button)findViewById(R.id.Brow_Btn);

                rssiLevel = 0;
                streamReady = false;

                slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
                slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
                slideOutAnim.setFillAfter(true);
                slideInAnim.setFillAfter(true);

                streamStarted = false;



                recordButton = (Button)findViewById(R.id.Play_Rectord_Btn);


                photoButton = (Button)findViewById(R.id.Play_Photo_Btn);
                sdPhotoButton =(Button)findViewById(R.id.sd_photo);
                sdVideoButton=(Button)findViewById(R.id.sd_video);

                wifiRssiView= (ImageView)findViewById(R.id.Wifi_Rssi_view);

                threeDButton = (Button)findViewById(R.id.Play_3D_Btn);
                quitButton = (Button)findViewById(R.id.Play_Quit_Btn);
                menuLayout = (LinearLayout)findViewById(R.id.Menu_LinearLayout);

                photoButton.setOnClickListener(this);
                recordButton.setOnClickListener(this);
                threeDButton.setOnClickListener(this);
                quitButton.setOnClickListener(this);
                browButton.setOnClickListener(this);
                powerButton.setOnClickListener(this);
                if(gravityButton!=null)
                {
                    gravityButton.setOnClickListener(this);
                }
                if(speedButton!=null)
                {
                    speedButton.setOnClickListener(this);
                }

                if(sdPhotoButton !=null){
                    sdPhotoButton.setOnClickListener(this);
                }
                if(sdVideoButton!=null){
                    sdVideoButton.setOnClickListener(this);
                }
                if(btnMirror !=null){
                    btnMirror.setOnClickListener(this);
                }
                if(btnLimit !=null)
                {
                    btnLimit.setOnClickListener(this);
                }
                if(adjustButton !=null)
                {
                    adjustButton.setOnClickListener(this);

                }
                if(findViewById(R.id.sd_brow)!=null){
                    findViewById(R.id.sd_brow).setOnClickListener(this);
                }

                //region menuLayout Event
                menuLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                //endregion

                initCachePrefix();

                registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (sensorManager == null) {
                    Log.d("PlayerActivity", "deveice not support SensorManager");
                } else {
                    // The gravity sensor is preferred and the accelerometer is the fallback;
                    // onSensorChanged handles both types. motionSensor stays null when there is no
                    // SensorManager.
                    motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                    if (null == motionSensor) {
                        motionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    }
                }

            }
            //endregion

            // 平台匹配
            {
                // Set before connectStream runs at the end of onCreate, so the onResume that
                // follows creation does not start a second connection.
                streamStarted = true;
                {
                    // icType 1 also hides the SD controls; types 1 to 3 set the wifination IC type
                    // here, and connectStream sets it again before naInit.
                    if (MyApp.icType == 1) {
                        hideUnusedViews();
                        wifination.naSetIcType(1);
                    }else if ( MyApp.getInstance().icType ==2 )
                            wifination.naSetIcType(0);
                    else if(MyApp.getInstance().icType == 3){
                        wifination.naSetIcType(2);
                    }
                }


                statusHandler = new Handler();
                statusHandler.postDelayed(statusTask, 10);


                // Tracks Wi-Fi loss and reconnection for statusTask and the relink logic;
                // unregistered in onDestroy.
                wifiReceiver = new WifiStateReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                registerReceiver(wifiReceiver, intentFilter);

            }



            if(infoButton != null){
                // Toggles the info panel between visible and invisible on each press.
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(infoLayout.getVisibility() == View.VISIBLE){
                            infoLayout.setVisibility(View.INVISIBLE);
                        }else{
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            app.createMediaDirs();

            if (leftRocker != null)
            {
                // 限高
                leftRocker.autoCenter = heightLimit;
                leftRocker.resetY();
            }

            layoutButtons();
            fgButton = (Button)findViewById(R.id.fg_jh);
            fgButton.setOnClickListener(this);
            updateHeightLimit();
            updateFlipButton();
            // 让背景全屏
            {
                MyApp.applyFullScreen(this);
            }



            // Second binding applies the stored side choice; since the sticks already exist, their
            // values carry over.
            setupRockers(app.joystickLeft);
            controlLayout.setVisibility(View.INVISIBLE);

            if(videoSurface!=null){
                videoSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleInfoPanel();
                    }
                });
            }
            // setupRockers set autoCenter on both sticks, so this call puts the height-limit
            // setting back on the stick now in the left role.
            updateHeightLimit();



            {
                connectStream();
            }
            // icType 3 hides every SD control and the info button.
            if (MyApp.icType == 3) {
                if (sdPhotoButton != null) {
                    sdPhotoButton.setVisibility(View.INVISIBLE);
                }
                if (findViewById(R.id.sd_video) != null) {
                    findViewById(R.id.sd_video).setVisibility(View.INVISIBLE);
                }
                if (findViewById(R.id.sd_brow) != null) {
                    findViewById(R.id.sd_brow).setVisibility(View.INVISIBLE);
                }
                if (findViewById(R.id.sd_icon) != null) {
                    findViewById(R.id.sd_icon).setVisibility(View.INVISIBLE);
                }

                if (findViewById(R.id.inf_btn) != null) {
                    findViewById(R.id.inf_btn).setVisibility(View.INVISIBLE);
                }
            }
            if(sdIcon!=null){
                if (!app.ready) {
                    sdIcon.setBackgroundResource(noSdCardIcon);
                } else {
                    sdIcon.setBackgroundResource(sdCardIcon);
                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        // Tears down in turn the bus registration, loading dialog, both receivers, the sensor
        // listener and posted tasks, both threads and any cached bitmap, then restores the ring
        // volume before calling super.
        EventBus.getDefault().unregister(this);
        if(null!=loadingDialog){
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        unregisterReceiver(homeKeyReceiver);

        sensorManager.unregisterListener(this);
        statusHandler.removeCallbacks(statusTask);

        streamHandler.removeCallbacks(streamStartTask);


        commandHandler.removeCallbacks(commandTask);
        // The command and init threads started in onCreate end with the screen.
        workerThread.quit();
        initThread.quit();
        mainHandler.removeCallbacksAndMessages(null);


        if(null!=cachedBitmap && !cachedBitmap.isRecycled()){
            cachedBitmap.recycle();
            cachedBitmap = null;
        }


        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);

        {
            unregisterReceiver(wifiReceiver);
            statusHandler.removeCallbacks(statusTask);
            streamHandler.removeCallbacks(streamStartTask);
            blinkHandler.removeCallbacks(blinkTask);
        }


        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops every recording, turns control off through setControlMode(false), which removes
        // commandTask and the sensor listener, clears the record flags, stops the SD status check
        // for icType 2 and stops the stream.
        wifination.naStopRecord_All();
        powerOn = false;
        setControlMode(powerOn);

        recordingOn = false;
        sdRecording = false;

        streamHandler.removeCallbacks(streamStartTask);
        if(MyApp.getInstance().icType ==2){
            wifination.naStartCheckSDStatus(false);
        }
        commandHandler.removeCallbacks(commandTask);
        wifination.naStop();
        // onResume connects again.
        streamStarted = false;
        super.onPause();
    }

    /**
     * Re-sends the flip state each time the player comes back to the foreground, and after a pause
     * connects the stream that onPause stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!streamStarted) {
            connectStream();
        }
        wifination.naSetFlip(flipped);
        if(MyApp.getInstance().icType ==2){
            wifination.naStartCheckSDStatus(true);

        }
    }



    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    //endregion

    //region SurfaceHolder.Callback Interface Implementation
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Draws the background picture onto the surface each time its size changes, which
     * refreshSurfaceSize triggers. When flipped, scaling by -1 on both axes turns the picture 180
     * degrees. In 3D mode two copies sit side by side at half width and half height, centred
     * vertically: for 1920 x 1080 the rects are (0, 270, 959, 810) and (960, 270, 1920, 810).
     * Otherwise the picture fills the surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Canvas canvas = surfaceHolder.lockCanvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.mainbackgound,options);
        if (flipped) {
            int bw = bitmap.getWidth(); //得到图片的宽，高
            int bh = bitmap.getHeight();

            Bitmap bitmap2 = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bitmap2);
            Matrix matrix = new Matrix();
            matrix.postScale(1F, -1F);    //镜像垂直翻转
            matrix.postScale(-1F, 1F);    //镜像水平翻转
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);

            canvas2.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bw, bh), null);
            bitmap = bitmap2;
        }
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (threeDEnabled) {
            int h = height / 2;
            h = h / 2;
            int w1 = width / 2;
            int h1 = height / 2;
            canvas.drawBitmap(bitmap, rect, new Rect(0, h, w1-1, h1 + h), paint);
            canvas.drawBitmap(bitmap, rect, new Rect(w1, h, width, h1 + h), paint);
        } else {
            canvas.drawBitmap(bitmap, rect, new Rect(0, 0, width, height), paint);
        }
        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    //endregion


    public class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Inner receiver tracking Wi-Fi state for the activity: a disconnect clears wifiConnected,
         * and a reconnect after a loss either restarts playback on one of two address prefixes or
         * leaves the player.
         */
        Context appContext;

        public WifiStateReceiver(Context c) {
            this.appContext = c;

            getSignalLevel(c);
        }

        private String ipToString(int ip) {
            return (ip & 0xFF) + "." +
                    ((ip >> 8) & 0xFF) + "." +
                    ((ip >> 16) & 0xFF) + "." +
                    (ip >> 24 & 0xFF);
        }

        /**
         * Returns a 0 to 4 level from the current RSSI through calculateSignalLevel with 5 levels,
         * or 0 when there is no BSSID.
         */
        public int getSignalLevel(Context ctx) {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo.getBSSID()!=null)
                return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            return 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println(intent.getAction());

            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                getSignalLevel(context);
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                System.out.println("网络状态改变");

                // 判断wifi当前连接状态
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = networkInfo.getState();
                if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                    System.out.println("WIFI 断开");
                    wifiLost = true;
                    wifiConnected = false;
                } else if (state.equals(NetworkInfo.State.CONNECTED)) {
                    if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                        System.out.println("WIFI 连接");
                        // Relink logic only runs for a connect that follows a recorded disconnect.
                        if (wifiLost) {
                            Log.d("Wifi", "Relink");
                            // 断开重连，需要重新验证状态
                            String strIP = ipToString(wifiManager.getConnectionInfo().getIpAddress());
                            // Cuts at the last dot to keep the first three octets, so an address
                            // a.b.c.d becomes "a.b.c" for the prefix check.
                            strIP = strIP.substring(0, strIP.lastIndexOf("."));
                            Toast.makeText(PlayerActivity.this.getApplicationContext(), "wifi" + strIP, Toast.LENGTH_SHORT).show();

                            // A reconnect to either listed prefix restarts playback after 2 s on
                            // mainHandler and only then clears wifiLost and sets wifiConnected;
                            // any other network leaves the player through exitToMain.
                            if (strIP.equalsIgnoreCase("192.168.25") || strIP.equalsIgnoreCase("192.168.234")) {
                                // Playback restarts 2 s later, without holding the UI thread
                                // meanwhile.
                                mainHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        wifination.naPlay();
                                        wifiLost = false;
                                        wifiConnected = true;
                                    }
                                }, 2000);
                            } else {
                                exitToMain();
                            }
                        }
                    }
                }

            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifistate == WifiManager.WIFI_STATE_DISABLED) {

                }
            }
        }
    }


    /**
     * Shows pressedResourceId on the view, then normalResourceId 300 ms later through
     * overlayHandler; a second call within 300 ms queues a second revert.
     */
    private void flashButtonBackground(final int pressedResourceId, final int normalResourceId, final int viewId) {
        findViewById(viewId).setBackgroundResource(pressedResourceId);

        Runnable revertImage = new Runnable() {
            public void run() {
                findViewById(viewId).setBackgroundResource(normalResourceId);
            }
        };
        overlayHandler.postDelayed(revertImage, 300);
    }
}
