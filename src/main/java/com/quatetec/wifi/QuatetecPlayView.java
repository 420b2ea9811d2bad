/*
 * Shows a live JPEG video feed from a Wi-Fi camera, saves photos and recordings of it, and sends
 * joystick control packets back through the wifination library. Image buffers arrive through
 * EventBus into jpegQueue. A receive thread takes them out, paces itself by how deep the queue is,
 * and decodes each frame onto the screen. pollFrame keeps a copy of the latest frame for photos
 * and, while recording, feeds frameQueue, which recordRunnable drains into the video at a fixed
 * interval. onStart sets running before onResume starts the threads, and onPause stops and joins
 * them, then clears both queues.
 */
package com.quatetec.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obrerix.jh_camera_wifi.R;
import com.obrerix.wifination.wifination;
import com.dormenix.wifi_camera.Brow_Select;
import com.dormenix.wifi_camera.MainActivity;
import com.dormenix.wifi_camera.MyApp;
import com.dormenix.wifi_camera.MyRockeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Acts as its own sensor listener, feeding tilt into the right rocker while gyro mode is on. It
 * also handles clicks for the power, gyro and mode buttons, which onClick tells apart by view id.
 */
public class QuatetecPlayView extends Activity implements SensorEventListener, View.OnClickListener {

    private ImageView singleImageView;
    private ImageView leftImageView;
    private ImageView rightImageView;
    private Handler handler = null;


    private LinearLayout menuLayout;
    private Button play3DButton;
    private Button recordButton;
    private Button photoButton;
    private Button browseButton;
    private Button quitButton;
    private boolean modeToggled = false;
    private UdpStreamThread jpegThread = null; // 视频图片数据预处理线程
    private UdpCommandThread commandThread = null; // 命令处理线程

    private boolean forceStream = false; // 强制控制视频流标志
    /**
     * Holds up to 10000 entries, and add() throws IllegalStateException once it is full. The
     * receive thread is the only reader, through pollFrame.
     */
    private BlockingQueue<byte[]> jpegQueue = new ArrayBlockingQueue<>(10000); // 视频图片数据缓冲队列
    private BlockingQueue<byte[]> frameQueue = new ArrayBlockingQueue<>(10000); // 视频帧数据缓冲队列

    private boolean is3D = false;
    private boolean jpegReceived = false;
    private volatile boolean running = false;
    private boolean fastMode = false;
    /**
     * Per-frame time budget in milliseconds. The receive loop sets it to 20 or 40 from the queue
     * depth, then subtracts the time the pass actually took, so a negative value is an overrun.
     */
    private long frameDelayMs = 40L;
    /**
     * Raised by pollFrame for every frame taken, including frames dropped from display.
     * resetCounterRunnable zeroes it.
     */
    private int frameCount = 0;
    /**
     * In fast mode, a queue deeper than this makes the receive loop discard one extra frame per
     * pass.
     */
    private int queueThreshold = 16;
    /**
     * Independent copy of the last frame taken from jpegQueue; it is what the photo button writes.
     * It is set back to null after each photo, so the next photo waits for a fresh frame.
     */
    private byte[] latestJpeg = null;

    private PowerManager.WakeLock wakeLock;
    private Button gyroButton;
    private boolean recording = false; // 录制标志

    /**
     * Fixed to "0" in onCreate. That value both starts the stream thread and selects the first
     * setSendData variant in startStreams.
     */
    private String deviceKey;
    private byte[] startCmd = {66, 118};
    private byte[] stopCmd = {66, 119};
    /**
     * When deviceKey is not "0", its bytes are copied over the start of this 8-byte array, so the
     * key must fit in 8 bytes or System.arraycopy throws.
     */
    private byte[] emptyPayload = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Both counters are zeroed each time a frame buffer arrives.
     */
    int ackCount = 0;
    int retryCount = 0;

    /**
     * hasFrame and connected become true with the first received frame. connected is what the
     * record button checks.
     */
    boolean hasFrame = false;
    boolean ready = true;
    boolean connected = false;

    String apSsid;
    /**
     * True: every trimmed frame is queued for recording. False: only the newest is kept in
     * latestFrame and written repeatedly.
     */
    private boolean useFrameQueue = true;
    private boolean ssidMatched = false;
    /**
     * Default value only; onCreate replaces it with the SSID the phone is on at that moment.
     */
    private String targetSsid = "SNC7300-SW-102";
    private boolean useFixedSsid = false;
    /**
     * Toggled by the power button. It gates both the gyro button and sendControlCommand, and
     * onPause forces it off.
     */
    private boolean powerOn = false;
    private Button powerButton;
    private boolean gyroActive = false;
    private Button modeButton;
    /**
     * Stays null until setupRockers first runs; setupRockers treats a non-null value as a mode
     * swap and carries positions over.
     */
    private MyRockeView leftRocker = null;
    private final int rockerRange = 25;
    private ImageView wifiRssiView;
    private LinearLayout sdLayout;
    private LinearLayout controlLayout;
    private LinearLayout controlPanel;
    private WifiManager wifiManager;


    /**
     * 打开视频流
     */
    private void startStreams(boolean needCmd) {
        // Starts a stream thread only when deviceKey is "0" or forceStream is set, and none is
        // alive, so repeated onResume calls never start a second one.
        if ((deviceKey.equals("0") || forceStream) && (jpegThread == null || !jpegThread.isAlive())) {
            jpegThread = new UdpStreamThread();
            jpegThread.setTrackFrames(needCmd);
            jpegThread.setRunning(true);
            jpegThread.start(); // 开启线程

            // Frames left from an earlier session are dropped before the receiver starts.
            // startReceiveThread must run after jpegThread is assigned, because it sets that
            // thread's priority.
            jpegQueue.clear();
            startReceiveThread();
            lastTickTime = System.currentTimeMillis();
        }

        // The command thread is started independently of the stream thread. Its second setSendData
        // flag is true for deviceKey "0" or forceStream and false otherwise.
        if (commandThread == null || !commandThread.isAlive()) { // 开启命令处理线程
            commandThread = new UdpCommandThread(handler);
            if (deviceKey.equals("0")) {
                commandThread.setSendData(true, true, startCmd);
            } else if (forceStream) {
                commandThread.setSendData(true, true, startCmd);
            } else {
                commandThread.setSendData(true, false, startCmd);
            }
            commandThread.setRunning(true);
            commandThread.start();
        }
    }


    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quatetec_play_view);

        sdLayout = (LinearLayout)findViewById(R.id.SD_LineLayout);
        controlLayout = (LinearLayout)findViewById(R.id.Control_lineLayout);
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE); // 使用WiFi服务

        // wifination is given IC type 2, initialised and told to play before any view is set up;
        // onDestroy and quitToMain call naStop.
        wifination.naSetIcType(2);
        wifination.naInit(" ");
        wifination.naPlay();

        MyApp.getInstance().createMediaDirs();
        // Allocated here because both onSensorChanged and setControlMode write into it, and
        // neither runs before onCreate.
        sensorValues = new float[3];
        sensorValues[0] = 0.0F;
        sensorValues[1] = 0.0F;
        sensorValues[2] = 0.0F;
        // -1 matches none of the levels 1 to 4, so the first RSSI poll always sets an icon.
        rssiLevel = -1;

        MyApp.setCurrentActivity(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   // 保持屏幕常亮

        menuLayout = (LinearLayout)findViewById(R.id.Menu_LinearLayout);

        play3DButton = (Button)findViewById(R.id.Play_3D_Btn);      // 3D模式
        recordButton = (Button)findViewById(R.id.Play_Rectord_Btn); // 录像功能
        photoButton = (Button)findViewById(R.id.Play_Photo_Btn);    // 拍照功能
        browseButton = (Button)findViewById(R.id.Brow_Btn);         // 浏览功能
        quitButton = (Button)findViewById(R.id.Play_Quit_Btn);      // 退出功能
        gyroButton = (Button)findViewById(R.id.button_Gay);         // 陀螺仪开关

        modeButton = (Button)findViewById(R.id.btn_mode);           // 控制模式

        powerButton = ((Button)findViewById(R.id.button_Power));    // 电源开关

        this.powerButton.setOnClickListener(this);
        this.gyroButton.setOnClickListener(this);
        this.modeButton.setOnClickListener(this);

        this.sm = ((SensorManager) getSystemService(SENSOR_SERVICE)); // 获取传感器

        if (this.sm == null) {
            Log.d("PlayerActivity", "deveice not support SensorManager");
        } else {
            // Prefers the gravity sensor and falls back to the accelerometer; onSensorChanged
            // handles both.
            this.sensor = this.sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (this.sensor == null) {
                this.sensor = this.sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }

        quitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                quitToMain();
            }
        });

        // Making the menu clickable lets taps on its empty area be consumed there, instead of
        // reaching the image views beneath, which would toggle the menu.
        this.menuLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {}
        });

        this.wifiRssiView = ((ImageView)findViewById(R.id.Wifi_Rssi_view));

        this.controlPanel = ((LinearLayout)findViewById(R.id.Plane_Control));

        singleImageView = (ImageView) findViewById(R.id.singleImgVeiw);
        leftImageView = (ImageView) findViewById(R.id.leftImgVeiw);
        rightImageView = (ImageView) findViewById(R.id.rightImgVeiw);

        // Tapping whichever video view is visible shows or hides the menu.
        singleImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toggleMenu();
            }
        });

        leftImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toggleMenu();
            }
        });

        rightImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                toggleMenu();
            }
        });

        singleImageView.setBackgroundResource(R.mipmap.xby_back);

        hideExtraButtons();

        // Must exist before onResume, which passes it to the command thread; onPause also uses it
        // to cancel the record and counter tasks.
        handler = new Handler();

        // Fixed to "0", so the key-copy branch below never runs here.
        deviceKey = "0";
        if (!deviceKey.equals("0")) {
            byte[] deviceKeyBytes = deviceKey.getBytes();
            System.arraycopy(deviceKeyBytes, 0, emptyPayload, 0, deviceKeyBytes.length);
        }

        // Used only when useFixedSsid is true.
        apSsid = "SNC7300-AP-SA2";
        if (useFixedSsid) {
            if (apSsid != "") {
                this.targetSsid = this.apSsid;
            }
        } else {
            // Android reports the SSID wrapped in double quotes; they are stripped so that
            // isWifiReady can later match the same network.
            WifiInfo wifiInfo = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            if (ssid != "") {
                ssid = ssid.replace("\"", "");
                this.targetSsid = ssid;
            }
        }

        play3DButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                is3D = (!is3D);
                set3DMode(is3D);
            }
        });

        photoButton.setOnClickListener(this.photoClickListener);

        recordButton.setOnClickListener(this.recordClickListener);

        browseButton.setOnClickListener(this.browseClickListener);

        // Starts in single-view mode with the standard rocker layout, where the left view is
        // leftRocker.
        set3DMode(false);
        setupRockers(true);


        // WiFi信号强度检测定时器
        this.rssiHandler = new Handler();
        // First RSSI update after 10 ms; rssiRunnable then reposts itself every 500 ms.
        this.rssiHandler.postDelayed(this.rssiRunnable, 10L);

        // Registration lets _OnReceiverJpegData receive buffers tagged MSG_TYPE_JEPG_BUFFER;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);


        setContentView(R.layout.activity_test);

        this.photoClickListener = null;
        this.browseClickListener = null;
        // Whichever way the screen was left, RSSI polling and native playback end with it.
        this.rssiHandler.removeCallbacks(this.rssiRunnable);
        wifination.naStop();

        super.onDestroy();
        System.gc();
    }

    /**
     * running must be true before onResume starts the receive thread, because the loop exits as
     * soon as it reads false.
     */
    public synchronized void onStart() {
        super.onStart();
        acquireWakeLock();
        running = true;
    }

    /**
     * Order matters. Control output and sensors stop first, then both UDP threads are joined, then
     * running is cleared so the receive loop ends. Only after waiting for that thread are the
     * queues cleared, so nothing refills them.
     */
    public  synchronized void onPause(){
        // 停止一切
        this.powerOn = false;
        setControlMode(false);
        stopStreams();
        releaseWakeLock();
        running = false;
        if (this.receiveThread != null) {
            waitForThread(this.receiveThread); // 等待线程结束
            // Thread.interrupted() only clears the interrupt status of the calling UI thread; it
            // does not stop the receive thread.
            Thread.interrupted();
            this.receiveThread = null;
        }

        this.jpegQueue.clear(); // 视频图片数据队列
        this.frameQueue.clear(); // 视频帧数据队列


        System.gc();

        if (this.handler != null) {
            this.handler.removeCallbacks(this.recordRunnable); // 移除录像任务
            this.handler.removeCallbacks(this.resetCounterRunnable); // 移除重置计数器任务
            this.handler.removeCallbacks(this.enableLagRunnable);
        }

        // 是否录像
        if (this.recording) {
            wifination.naStopSaveVideo();
        }
        this.recording = false;
        super.onPause();
    }

    /**
     * Streams start only when Wi-Fi is the active network and its SSID contains targetSsid;
     * otherwise no threads run and no frames arrive.
     */
    protected void onResume(){
        super.onResume();
        // 连接wifi成功，开启视频流
        if (isWifiReady()) {
            startStreams(true);
        } else {
            Toast.makeText(getApplicationContext(), "Please connect device!!", Toast.LENGTH_SHORT).show();
        }
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Only the first ACTION_DOWN of Back (repeat count 0) is handled; it is consumed so the
     * default finish does not also run.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 返回键退出到主界面
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            quitToMain();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 方向等传感器检测
     */
    private float[] sensorValues;
    private SensorManager sm = null;

    private Sensor sensor = null;

    /**
     * Registered only while gyro mode is on. Accelerometer readings are low-pass filtered, with
     * 0.8 of the old value and 0.2 of the new. Starting from 0 with a steady 9.8, the filter gives
     * 1.96, then 3.528, so x goes 196, 352. Gravity readings are used directly, so 9.81 becomes
     * 981. The int casts truncate toward zero.
     */
    public void onSensorChanged(SensorEvent sensorEvent) { // 传感器变化事件

        if (sensorEvent.sensor != null) {


            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { // 加速度传感器
                this.sensorValues[0] = (0.8F * this.sensorValues[0] + sensorEvent.values[0] * 0.19999999F);
                this.sensorValues[1] = (0.8F * this.sensorValues[1] + sensorEvent.values[1] * 0.19999999F);
                this.sensorValues[2] = (0.8F * this.sensorValues[2] + sensorEvent.values[2] * 0.19999999F);
                int x = (int)(this.sensorValues[0] * 100.0F);
                int y = (int)(this.sensorValues[1] * 100.0F);
                int z = (int)(this.sensorValues[2] * 100.0F);

                this.rightRocker.moveByTilt(x, y, z);
            }else if(sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY){ // 重力传感器

                int x = (int)(sensorEvent.values[0] * 100.0F);
                int y = (int)(sensorEvent.values[1] * 100.0F);
                int z = (int)(sensorEvent.values[2] * 100.0F);

                this.rightRocker.moveByTilt(x, y, z);
            }
        }
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * The gyro button does nothing while power is off. Mode changes detach gyro input before
     * setupRockers swaps the views, then attach it to the new rightRocker, because that field then
     * refers to the other view.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_Power:
                this.powerOn = (!this.powerOn);
                setControlMode(this.powerOn);
                break;
            case R.id.button_Gay:
                if (this.powerOn) {
                    this.gyroActive = (!this.gyroActive);
                    if (this.gyroActive) {
                        this.rightRocker.setMode(2);
                        this.gyroButton.setBackgroundResource(R.mipmap.gyroscope_h_hd);
                        this.sm.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        this.sm.unregisterListener(this);
                        this.rightRocker.resetPosition();
                        this.rightRocker.setMode(1);
                        this.gyroButton.setBackgroundResource(R.mipmap.gyroscope_hd);
                    }
                }

                break;
            case R.id.btn_mode:
                this.modeToggled = (!this.modeToggled);
                if (this.modeToggled) {
                    this.modeButton.setBackgroundResource(R.mipmap.mode_h_hd);
                } else {
                    this.modeButton.setBackgroundResource(R.mipmap.mode_hd);
                }

                if (this.gyroActive) {
                    this.sm.unregisterListener(this);
                    this.rightRocker.resetPosition();
                    this.rightRocker.setMode(1);
                }

                setupRockers(!this.modeToggled);
                if (this.gyroActive) {
                    this.rightRocker.setMode(2);
                    this.sm.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_GAME);
                }
                break;
        }
    }


    /**
     * Each buffer is appended whole, and receiving any buffer marks the device as connected and
     * resets the ack and retry counters.
     */
    @Subscriber(tag = "MSG_TYPE_JEPG_BUFFER")
    private void _OnReceiverJpegData(byte[] arr) {
        // 把接收到的视频图片数据添加到缓冲队列
        this.jpegQueue.add(arr);

        this.ackCount = 0;
        this.retryCount = 0;
        this.hasFrame = true;
        this.connected = true;
    }

    /**
     * Each thread is told to stop through setRunning(false), then waited on for up to about 10
     * seconds. The field is cleared even after a timeout, so startStreams will create a fresh
     * thread.
     */
    private void stopStreams() {
        if (this.jpegThread != null) {
            this.jpegThread.setRunning(false);
            this.handler.removeCallbacks(this.resetCounterRunnable);
            this.handler.removeCallbacks(this.enableLagRunnable);
            waitForThread(this.jpegThread);
            this.jpegThread = null;
        }

        if (this.commandThread != null) {
            this.commandThread.setRunning(false);
            waitForThread(this.commandThread);
            this.commandThread = null;
        }
    }

    /**
     * 切换3D显示模式
     */
    private void set3DMode(boolean en) {

        this.is3D = en;

        if (this.is3D) {
            this.singleImageView.setVisibility(View.GONE);
            this.leftImageView.setVisibility(View.VISIBLE);
            this.rightImageView.setVisibility(View.VISIBLE);
            this.play3DButton.setBackgroundResource(R.mipmap.r3d);
        } else {
            this.singleImageView.setVisibility(View.VISIBLE);
            this.leftImageView.setVisibility(View.GONE);
            this.rightImageView.setVisibility(View.GONE);
            this.play3DButton.setBackgroundResource(R.mipmap.w3d);
        }
    }

    /**
     * Turning on zeroes the sensor filter state so it starts fresh, and starts the 40 ms control
     * loop. Turning off also ends gyro mode, unregisters the sensor listener and cancels the loop.
     */
    private void setControlMode(boolean en) {
        if (en) {
            this.sensorValues[0] = 0.0F;
            this.sensorValues[1] = 0.0F;
            this.sensorValues[2] = 0.0F;
            this.controlPanel.setVisibility(View.VISIBLE);
            this.leftRocker.resetY();
            this.controlHandler.post(this.controlRunnable);
            this.powerButton.setBackgroundResource(R.mipmap.control_off_hd);
        } else {
            this.controlPanel.setVisibility(View.INVISIBLE);
            this.gyroActive = false;
            this.rightRocker.resetPosition();
            this.rightRocker.setMode(1);
            this.sm.unregisterListener(this);
            this.controlHandler.removeCallbacks(this.controlRunnable);
            this.gyroButton.setBackgroundResource(R.mipmap.gyroscope_hd);
            this.powerButton.setBackgroundResource(R.mipmap.control_on_hd);
        }
    }
    private MyRockeView rightRocker;
    /**
     * Mode 0 marks the left-role rocker and mode 1 the right-role one. On a swap, values are read
     * by role and written back by role. For example, with leftFirst false, RockedRight becomes
     * leftRocker and takes on the previous leftRocker's X and Y.
     */
    private void setupRockers(boolean leftFirst) {
        int refresh = 0;
        int leftX = 0;
        int leftY = 0;
        int rightX = 0;
        int rightY = 0;

        if (this.leftRocker != null) { // 更换遥控模式
            refresh = 1;
            leftX = this.leftRocker.getXValue();
            leftY = this.leftRocker.getYValue();
            rightX = this.rightRocker.getXValue();
            rightY = this.rightRocker.getYValue();
        }

        if (leftFirst) {
            this.leftRocker = ((MyRockeView)findViewById(R.id.RockedLeft));
            this.rightRocker = ((MyRockeView)findViewById(R.id.RockedRight));
            this.leftRocker.setMode(0);
            this.rightRocker.setMode(1);
        } else {
            this.rightRocker = ((MyRockeView)findViewById(R.id.RockedLeft));
            this.leftRocker = ((MyRockeView)findViewById(R.id.RockedRight));
            this.leftRocker.setMode(0);
            this.rightRocker.setMode(1);
        }

        if (refresh == 1) {
            this.leftRocker.setXValue(leftX);
            this.leftRocker.setYValue(leftY);
            this.rightRocker.setXValue(rightX);
            this.rightRocker.setYValue(rightY);
        }

        this.leftRocker.refresh();
        this.rightRocker.refresh();
    }

    /**
     * Native playback and RSSI polling are stopped before MainActivity is opened and this screen
     * is finished.
     */
    private void quitToMain() {

        wifination.naStop();
        this.rssiHandler.removeCallbacks(this.rssiRunnable);
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    private void hideExtraButtons() {
        View view = findViewById(R.id.btn_Mirror);
        view.setVisibility(View.GONE);
        view = findViewById(R.id.SPA_3);
        view.setVisibility(View.GONE);
    }

    private void toggleMenu() {
        if (this.menuLayout.getVisibility() == View.VISIBLE) {
            this.menuLayout.setVisibility(View.INVISIBLE);
            return;
        }
        this.menuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the active photo icon, and resetPhotoIconRunnable restores the normal icon after 500
     * ms.
     */
    private void showPhotoFeedback() {
        this.photoButton.setBackgroundResource(R.mipmap.photo_active);
        this.photoHandler.postDelayed(this.resetPhotoIconRunnable, 500L);
    }

    /**
     * Polls every 50 ms up to 200 times, about 10 seconds. It returns true as soon as the thread
     * is dead and false on timeout. It never stops the thread itself, so the caller must already
     * have signalled it. An interrupt during a sleep is printed and polling continues.
     */
    private boolean waitForThread(Thread thread) {
        boolean isStop = false;
        int k = 0;

        do{

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (!thread.isAlive()) {

                isStop = true;
                return isStop;
            }
            k++;

        }while (k < 200);

        return isStop;
    }

    private void startReceiveThread() {
        // Applied to the stream thread, not to the receiver.
        this.jpegThread.setPriority(Thread.MAX_PRIORITY);
        // Only one receiver exists at a time; onPause sets the field back to null after waiting
        // for it, so the next start creates a new one.
        if (this.receiveThread == null) {
            this.receiveThread = new Thread(new Runnable()
            {
                public void run() {
                    while (running) {

                        frameStartTime = System.currentTimeMillis();
                        // After stopStreams sets jpegThread to null, the loop idles in 10 ms steps
                        // until a new stream thread appears or running becomes false.
                        if (jpegThread == null) {
                            try { // 线程睡眠 直到 jpegThread 不为空
                                Thread.sleep(10L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else {

                            queueSize = jpegQueue.size();

                            // 极速模式
                            if (fastMode) {
                                if (queueSize <= 2) { //  限制帧数
                                    frameDelayMs = 40L;
                                } else if (queueSize <= queueThreshold) {
                                    frameDelayMs = 20L;
                                } else if (queueSize > queueThreshold) {
                                    pollFrame();
                                    frameDelayMs = 40L;
                                }
                            } else if (queueSize <= 1) {

                                frameDelayMs = 20L;
                            } else if (queueSize > 1) {
                                pollFrame();
                                frameDelayMs = 20L;
                            }

                            // 获取视频图片数据
                            byte[] jpeg = pollFrame();
                            queueSize = jpegQueue.size();
                            if (jpeg != null) { // 显示图片
                                showFrame(jpeg);
                            }

                            // The budget becomes what is left after this pass. With a 20 ms budget
                            // and 27 ms spent, the result is -7.
                            frameDelayMs = (frameDelayMs - (System.currentTimeMillis() - frameStartTime));

                            // Only once enableLagRunnable has run are overruns summed into
                            // lagCarryMs; in the example above that adds 7.
                            if (lagAllowed) {
                                if (frameDelayMs <= 0L) {
                                    lagCarryMs += (int) Math.abs(frameDelayMs);
                                }
                            }
                        }
                    }
                }
            }
            );
            this.receiveThread.start();
        }
    }

    /**
     * 拍照监听事件
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {

        // Writes the full, untrimmed latest frame to photoDir as yyyy-MM-dd-HH-mm-ss.jpg. A second
        // photo taken within the same second gets the same name and replaces the first.
        public void onClick(View v) {
            if (latestJpeg != null) {

                Date date = new Date(System.currentTimeMillis());
                String curTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);

                String photoPath = MyApp.getInstance().photoDir + "/" + curTime + ".jpg";

                File photoFile = new File(photoPath);

                // The feedback follows the write, so a photo that was not saved shows none.
                try (FileOutputStream outputStream = new FileOutputStream(photoFile)) {
                    outputStream.write(latestJpeg);
                    outputStream.flush();
                    MyApp.getInstance().playPhotoSound();
                    showPhotoFeedback();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cleared whether or not the write succeeded, so the next photo always waits for a
                // newly polled frame.
                latestJpeg = null;
            } else {
                Toast.makeText(getApplicationContext(), "Please connect device !!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    Handler photoHandler = new Handler();
    Runnable resetPhotoIconRunnable = new Runnable() {

        public void run() {
            photoButton.setBackgroundResource(R.mipmap.photo_hd);
        }
    };


    /**
     * Any recording is ended first (flag, icon and native save) before the browser opens with
     * browseType 0 and this screen finishes.
     */
    private View.OnClickListener browseClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (recording) {
                recording = false;
                if (handler != null) {
                    handler.removeCallbacks(recordRunnable);
                }
                recordButton.setBackgroundResource(R.mipmap.vedio_hd);
                wifination.naStopSaveVideo();
            }
            MyApp.getInstance().browseType = 0;
            Intent intent = new Intent();
            intent.setClass(QuatetecPlayView.this, Brow_Select.class);
            startActivity(intent);
            finish();
        }
    };

    private View.OnClickListener recordClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // connected becomes true with the first received frame, so recording is refused until
            // video has actually arrived.
            if (connected) {

                if (recording) {
                    recording = false;
                    if (handler != null) {
                        handler.removeCallbacks(recordRunnable);
                    }

                    recordButton.setBackgroundResource(R.mipmap.vedio_hd);

                    wifination.naStopSaveVideo();
                } else {
                    Date date = new Date(System.currentTimeMillis());
                    String curTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);

                    String recordPath = MyApp.getInstance().videoDir + "/" + curTime + ".mp4";

                    // The flag is set before the writer thread starts, because recordRunnable
                    // loops only while it is true. Clearing it later ends that loop at its next
                    // check.
                    recording = true;
                    // Frames still queued from an earlier recording are not written into this one.
                    frameQueue.clear();

                    recordButton.setBackgroundResource(R.mipmap.vedio_hd_r);
                    wifination.naSaveVideo(recordPath);

                    // The writer runs on its own thread, so its sleeps do not block the UI.
                    new Thread(recordRunnable).start();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Please connect device !!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Each pass checks storage, writes at most one frame, then sleeps for what remains of
     * frameIntervalMs minus any carried lag. A 10 ms write gives a 23 ms sleep. A 40 ms write
     * gives -7, so lagMs becomes 7 and the sleep is 0. A following 10 ms write then sleeps 33 - 10
     * - 7 = 16 ms.
     */
    private Runnable recordRunnable = new Runnable() {
        public void run() {
            int sleepTime = 0;

            while (recording) {
                long freeSpace = getFreeSpaceMb();

                // External storage that is not mounted gives 0, which the second check tells
                // apart. Either way the recording ends and its button shows that.
                if (freeSpace > 0L && freeSpace <= 3L) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "storage space less no record", Toast.LENGTH_SHORT).show();
                            recordButton.setBackgroundResource(R.mipmap.vedio_hd);
                        }
                    });
                    recording = false;
                    wifination.naStopSaveVideo();
                    break;
                }

                if (freeSpace == 0L) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "storage check mount sd", Toast.LENGTH_SHORT).show();
                            recordButton.setBackgroundResource(R.mipmap.vedio_hd);
                        }
                    });
                    recording = false;
                    wifination.naStopSaveVideo();
                    break;
                }

                long startTime = System.currentTimeMillis();
                if (useFrameQueue) {
                    // take() is reached only after isEmpty() was false, so it does not wait. If
                    // the queue is empty, nothing is written but the pacing sleep still runs.
                    if (!frameQueue.isEmpty()) {
                        try {
                            byte[] frame = frameQueue.take();
                            wifination.naSN_WriteFrame(frame, frame.length);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    wifination.naSN_WriteFrame(latestFrame, latestFrame.length);
                }

                sleepTime = (int)(System.currentTimeMillis() - startTime);

                if (lagMs > 0) {
                    sleepTime = frameIntervalMs - sleepTime - lagMs;
                } else {
                    sleepTime = frameIntervalMs - sleepTime;
                }

                if (sleepTime <= 0) {
                    lagMs = (0 - sleepTime);
                    sleepTime = 0;
                } else {
                    lagMs = 0;
                }

                try
                {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

        }
    };

    /**
     * controlRunnable reposts itself every 40 ms from setControlMode(true) until
     * setControlMode(false) removes it. Each run sends a packet only while powerOn is set.
     */
    Handler controlHandler = new Handler();
    Runnable controlRunnable = new Runnable() {

        public void run() {
            sendControlCommand();
            controlHandler.postDelayed(this, 40L);
        }
    };

    /**
     * Builds an 11-byte packet inside a 20-byte buffer: a fixed first byte, seven rocker bytes,
     * the constant 4, a checksum, then a fixed last byte. The byte casts keep only the low 8 bits
     * of each value. The checksum XORs bytes 1 to 8: if bytes 1 to 7 were all 0x80, it would be
     * 0x80 ^ 4 = 0x84.
     */
    private void sendControlCommand() {
        if (this.powerOn) {
            byte[] cmd = new byte[20];
            int rightRockX = this.rightRocker.getXValue();
            int rightRockY = this.rightRocker.getYValue();
            int leftLeftValue = this.leftRocker.getLeftRightValue();
            int rightLeftValue = this.rightRocker.getLeftRightValue();
            int rightUpValue = this.rightRocker.getUpDownValue();
            int leftRockX = this.leftRocker.getXValue();
            int leftRockY = this.leftRocker.getYValue();
            cmd[0] = 102;
            cmd[1] = (byte)rightRockX;
            cmd[2] = (byte)rightRockY;
            cmd[3] = (byte)leftRockY;
            cmd[4] = (byte)leftRockX;
            cmd[5] = (byte)rightLeftValue;
            cmd[6] = (byte)rightUpValue;
            cmd[7] = (byte)leftLeftValue;
            cmd[8] = 4;
            cmd[9] = (byte)((cmd[1] ^ cmd[2] ^ cmd[3] ^ cmd[4] ^ cmd[5] ^ cmd[6] ^ cmd[7] ^ cmd[8]) & 0xFF);
            cmd[10] = -103;
            wifination.naSentCmd(cmd, 11);
        }
    }

    /**
     * Zeroes frameCount and records the current frame start time once a second, reposting itself
     * until stopStreams or onPause removes it.
     */
    private Runnable resetCounterRunnable = new Runnable() {
        public void run() {
            frameCount = 0;
            lastTickTime = frameStartTime;
            handler.postDelayed(resetCounterRunnable, 1000L);
        }
    };
    /**
     * 延迟时间
     */
    boolean lagAllowed = false;
    private Runnable enableLagRunnable = new Runnable() {
        public void run() {
            lagAllowed = true;
        }
    };

    /**
     * Also records the match in ssidMatched; the result simply mirrors isConnectedToSsid.
     */
    private boolean isWifiReady() {
        boolean ready = true;

        if (!isConnectedToSsid(this.targetSsid)) {
            ready = false;
        } else {
            this.ssidMatched = true;
        }
        return ready;
    }

    /**
     * When the SSID starts with a quote, the first and last characters are removed. The match uses
     * contains, so a target of "SNC7300" also matches "SNC7300-AP-SA2". The active network must
     * also be of Wi-Fi type, so the SSID alone is not enough.
     */
    private boolean isConnectedToSsid(String target) {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String currentSsid = wifiInfo.getSSID();

        if ((currentSsid == null) || (currentSsid.equals(""))) {

            return false;
        }

        if (currentSsid.substring(0, 1).equals("\"")) {

            currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
        }


        if (currentSsid.contains(target)) {

            ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if ((netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                return true;
            }
        }
        return false;
    }

    private int rssiLevel = 4;
    private Handler rssiHandler;
    /**
     * Maps RSSI to four bands: below -70 is level 1, -70 to -56 is 2, -55 to -46 is 3, and -45 or
     * higher is 4. For example, -60 gives level 2. The icon is set only when the band changes.
     */
    Runnable rssiRunnable = new Runnable() {

        public void run() {

            if (wifiManager != null) {
                int newRssi = wifiManager.getConnectionInfo().getRssi();
                if (newRssi < -70)
                {
                    if (QuatetecPlayView.this.rssiLevel != 1) {
                        QuatetecPlayView.this.rssiLevel = 1;
                        QuatetecPlayView.this.wifiRssiView.setBackgroundResource(R.mipmap.wifi_s1);
                    }
                }else if (newRssi < -55)
                {
                    if (QuatetecPlayView.this.rssiLevel != 2) {
                        QuatetecPlayView.this.rssiLevel = 2;
                        QuatetecPlayView.this.wifiRssiView.setBackgroundResource(R.mipmap.wifi_s2);
                    }
                }else if (newRssi < -45)
                {
                    if (QuatetecPlayView.this.rssiLevel != 3) {
                        QuatetecPlayView.this.rssiLevel = 3;
                        QuatetecPlayView.this.wifiRssiView.setBackgroundResource(R.mipmap.wifi_s3);
                    }
                }else if (QuatetecPlayView.this.rssiLevel != 4) {
                    QuatetecPlayView.this.rssiLevel = 4;
                    QuatetecPlayView.this.wifiRssiView.setBackgroundResource(R.mipmap.wifi_s4);
                }
            }

            // Re-posts itself every 500 ms until quitToMain or onDestroy removes it.
            QuatetecPlayView.this.rssiHandler.postDelayed(QuatetecPlayView.this.rssiRunnable, 500L);

        }
    };

    long lastTickTime;
    /**
     * A wake lock is created only when none is held; releaseWakeLock sets the field to null, so
     * each onStart after an onPause creates a new one.
     */
    private void acquireWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (this.wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
                    .getCanonicalName());
            this.wakeLock.acquire();
        }
    }

    /**
     * Set at the start of every receive loop pass; both the budget calculation and
     * resetCounterRunnable read it.
     */
    long frameStartTime;
    private void releaseWakeLock() {
        if ((this.wakeLock != null) && (this.wakeLock.isHeld())) {

            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    private Thread receiveThread = null;

    /**
     * Decoding happens on the calling receive thread, and only the view update is posted to the UI
     * thread. Bytes that do not decode give a null bitmap and are skipped without changing the
     * display.
     */
    public void showFrame(byte[] frame) {

        // 解码JPEG数据
        Bitmap jpegBitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (jpegBitmap != null) {

            runOnUiThread(new Runnable() {

                public void run() {
                    // 在UI线程更新视频显示控件
                    BitmapDrawable currentDrawable = (BitmapDrawable) singleImageView.getDrawable();
                    Bitmap currentBitmap = null;
                    if (currentDrawable != null) {
                        currentBitmap = currentDrawable.getBitmap();
                    }
                    singleImageView.setImageBitmap(jpegBitmap);
                    leftImageView.setImageBitmap(jpegBitmap);
                    rightImageView.setImageBitmap(jpegBitmap);
                    if ((currentBitmap != null) && (!currentBitmap.isRecycled())) {
                    }
                }
            });
        }
    }

    /**
     * Returns null when the queue is empty. take() follows the isEmpty check, so it does not wait.
     * latestJpeg gets its own copy, so saving a photo does not depend on the dequeued array.
     */
    public byte[] pollFrame() {
        byte[] jpegData=null;
        boolean jpegQueueEmpty = jpegQueue.isEmpty();

        try {

            if (!jpegQueueEmpty) {

                jpegData = jpegQueue.take();
                latestJpeg = new byte[jpegData.length];
                System.arraycopy(jpegData, 0, latestJpeg, 0, jpegData.length);

                if (recording) {
                    long freeSpace = getFreeSpaceMb();

                    // When this check stops recording, the frame taken in the same call is still
                    // passed on below.
                    if (freeSpace > 0L && freeSpace <= 3L) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "storage space less no record", Toast.LENGTH_SHORT).show();
                                recordButton.setBackgroundResource(R.mipmap.vedio_hd);
                            }

                        });
                        recording = false;
                        wifination.naStopSaveVideo();
                    } else if (freeSpace == 0L) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "storage check mount sd", Toast.LENGTH_SHORT).show();
                                recordButton.setBackgroundResource(R.mipmap.vedio_hd);
                            }
                        });
                        recording = false;
                        wifination.naStopSaveVideo();
                    }


                    if (jpegData != null) {

                        // The last two bytes are dropped, so a 1000-byte buffer is recorded as 998
                        // bytes. A buffer shorter than two bytes makes the array size negative;
                        // that exception lands in the empty catch and the method returns null,
                        // after latestJpeg has already been updated.
                        byte[] trimmedFrame = new byte[jpegData.length - 2];
                        System.arraycopy(jpegData, 0, trimmedFrame, 0, jpegData.length - 2);
                        if (useFrameQueue) {
                            frameQueue.add(trimmedFrame);
                        } else {

                            latestFrame = new byte[trimmedFrame.length];
                            System.arraycopy(trimmedFrame, 0, latestFrame, 0, trimmedFrame.length);
                        }
                    }
                }
                this.frameCount += 1;
                return jpegData;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }catch (Exception e) {

        }

        return null;
    }

    /**
     * Used in place of frameQueue when useFrameQueue is false.
     */
    private byte[] latestFrame = null;
    /**
     * Recording pacing interval in milliseconds; lagMs carries an overrun from one pass of
     * recordRunnable to the next.
     */
    int frameIntervalMs = 33;
    int lagMs = 0;
    /**
     * Running total of receive-loop overruns, added to only while lagAllowed is true.
     */
    int lagCarryMs = 0;
    int queueSize = 0;

    // 外部存储可用空间（MB），未挂载时返回0
    public  long getFreeSpaceMb() {
        long size = 0L;
        File dcim;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            dcim = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dcim.getPath());

            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();


            // Integer division rounds down: 1000 free blocks of 4096 bytes is 4,096,000 bytes,
            // which gives 3 MB, enough to trigger the low-space stop in the recording checks.
            size = availableBlocks * blockSize / 1024L / 1024L;

        }

        return size;
    }


}
