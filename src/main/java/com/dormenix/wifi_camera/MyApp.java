/*
 * Holds app-wide state in a singleton that onCreate publishes through getInstance, so screens read
 * and write its public fields directly, such as folder paths, chip type and setup mode. onCreate
 * loads three click sounds into a two-stream SoundPool, restores toggles from the "lock"
 * preferences and settles the UI language. It then derives a cache prefix from the Wi-Fi SSID and
 * reads more toggles from "Setting_JH" through loadSettings. A static helper applies full-screen
 * window flags to any activity, and createMediaDirs makes the photo and video folders on external
 * storage.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.obrerix.jh_camera_wifi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyApp extends Application implements ServiceConnection {

    public String cacheDirPath;
    public String videoDir;
    public String photoDir;
    public String remoteVideoDir;
    public String remotePhotoDir;
    /**
     * Set once in onCreate; getInstance returns null before then.
     */
    private static MyApp instance = null;
    public boolean ready = false;
    public boolean ledSwitch;
    public boolean leftYouMenEnabled;
    public boolean wtMode;
    public int youMenSpeed;
    public boolean buttonSound = true;
    public boolean limitEnabled = true;
    public boolean flipEnabled = false;
    public boolean joystickLeft = false;
    private SoundPool sp;
    public List<FrameInfo> remotePhotos;
    public List<FrameInfo> remoteVideos;
    public String cachePrefix;
    public WifiManager wifiManager;
    public List <String> photoFiles;
    public boolean setupMode = false;
    public  List <String> videoFiles;
    public int languageIndex = 0;
    /**
     * These hold sound ids from SoundPool.load. They stay -1 until onCreate loads the sounds, and
     * the play methods check for that.
     */
    private int id_photo = -1;
    private int id_mid = -1;
    private int id_btn = -1;
    /**
     * Static, so a write through any instance reference, as MainActivity does, changes the one
     * shared value.
     */
    public static int icType = 0;


    public String ssid;

    /**
     * Where the browser lists from: 0 the phone's files, 2 the camera card.
     */
    public int browseType = 0;

    public String videoPath;

    private static Activity currentActivity;

    /**
     * Keeps the activity now in front.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }



    public static MyApp getInstance() {
        return instance;
    }


    /**
     * The context must be an Activity, because the cast fails otherwise.
     */
    public static void applyFullScreen(Context context) {
        Activity activity = (Activity) context;
        Window window = activity.getWindow();
        // Translucent status and navigation bars let the content draw behind them, and
        // keep-screen-on stops the display from sleeping while this window is shown.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Resources res = context.getResources();
        // Starts from the framework's config_showNavigationBar resource, or false if that resource
        // is missing. The qemu.hw.mainkeys system property can then override it: "1" means
        // hardware keys and no bar, "0" forces a bar. SystemProperties is reached by reflection,
        // and any failure keeps the resource value.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavigationBar = resourceId > 0 ? res.getBoolean(resourceId) : false;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String mainKeys = (String) systemProperties.getMethod("get", String.class).invoke(systemProperties, "qemu.hw.mainkeys");
            if ("1".equals(mainKeys)) {
                hasNavigationBar = false;
            } else if ("0".equals(mainKeys)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        // Only windows judged to have an on-screen bar get the fixed system UI visibility value.
        if (hasNavigationBar) {
            activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }



    /**
     * Reads from the "Setting_JH" file, not the "lock" file used elsewhere in this class. Because
     * onCreate calls this last, its bLimit value replaces the one read from "lock".
     */
    public void loadSettings() {
        SharedPreferences settings = getSharedPreferences("Setting_JH", Context.MODE_PRIVATE);
        leftYouMenEnabled = settings.getBoolean("bLeftYouMen", true);
        youMenSpeed = settings.getInt("nYouMenSpeed", 1);
        wtMode = settings.getBoolean("bWtMode", false);
        ledSwitch = settings.getBoolean("bLedSwitch", false);
        limitEnabled = settings.getBoolean("bLimit", true);
    }

    /**
     * Index 0 means English and every other value means Chinese. This numbering differs from
     * setLocaleByIndex.
     */
    public void setLanguage(int index) {
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (index == 0) {
            config.locale = Locale.ENGLISH;
        } else {
            config.locale = Locale.CHINESE;
        }
        // updateConfiguration changes the app resources in place, so strings loaded afterwards
        // follow the new locale while views already showing text keep it.
        resources.updateConfiguration(config, dm);
    }



    /**
     * Indices 1 to 11 each select a locale. Any other value, including 0, returns without touching
     * the configuration.
     */
    public void setLocaleByIndex(int index){
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();

        if(index == 1){ //english
            config.locale = Locale.ENGLISH;
        }else if(index == 2){ //french
            config.locale = Locale.FRANCE;
        }else if(index == 3){ //spanish
            config.locale = new Locale("es","");
        }else if(index == 4){ //portuguese
            config.locale = new Locale("pt","");
        }else if(index == 5){ //Italian
            config.locale = Locale.ITALY;
        }else if(index == 6){ //Russian
            config.locale = new Locale("ru","");
        }else if(index == 7){ //Polski
            config.locale = new Locale("pl","");
        }else if(index == 8){ //Ukrainian
            config.locale = new Locale("uk","");
        }else if (index == 9)
        {
            config.locale = new Locale("hu", "");
        }else if (index == 10){
            config.locale = new Locale("ro", "");
        }else if (index == 11){
            config.locale = new Locale("zh","");
        }else{
            return;
        }

        resources.updateConfiguration(config, dm);
    }

    /**
     * Matches setLocaleByIndex numbering but never returns 11. Chinese and unknown languages
     * both give 1.
     */
    public int getLanguageIndex() {
        String language =  getResources().getConfiguration().locale.getLanguage();
        language = language.toLowerCase();
        int index = 1;
        // Language codes are tested with contains in this order, and the first match wins; for ro
        // only the last branch matches, giving 10.
        if (language.contains("en")) {
            index = 1;
        } else {
            if (language.contains("fr"))  //French
            {
                index = 2;
            } else if (language.contains("es"))  // Spanish
            {
                index = 3;
            } else if (language.contains("pt"))  //pt
            {
                index = 4;
            } else if (language.contains("it"))  //it
            {
                index = 5;
            } else if (language.contains("ru"))  //ru
            {
                index = 6;
            } else if (language.contains("pl"))   //pl
            {
                index = 7;
            }else if (language.contains("uk"))   //uk
            {
                index = 8;
            }else if( language.contains("hu"))  //hu
            {
                index = 9;
            }else if( language.contains("ro"))  //ro
            {
                index = 10;
            }
        }
        return index;

    }



    /**
     * True for any language code containing zh, whatever the region. onCreate uses it only to pick
     * the first-run language.
     */
    private boolean isChineseLocale() {
        Resources resources = this.getResources();
        Configuration config = resources.getConfiguration();
        String language = config.locale.getLanguage().toUpperCase();
        if (language.contains("ZH"))
            return true;
        return false;
    }

    /**
     * Writes to the "lock" file, the same file onCreate reads bLimit, bFlip, bLeft and bBtnMusic
     * from. commit writes synchronously, so the value is stored when this returns.
     */
    public void saveBoolean(String key, boolean val) {
        SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putBoolean(key, val);
        settingsEditor.commit();
    }

    public void playButtonSound() {
        // Plays only when button sounds are allowed and the sound id was loaded. It uses full
        // volume on both channels, priority 0, no loop and normal rate.
        if (buttonSound && id_btn != -1) {
            sp.play(id_btn, 1, 1, 0, 0, 1);
        }
    }


    public void playMidSound() {
        if (buttonSound && id_mid != -1) {
            sp.play(id_mid, 1, 1, 0, 0, 1);
        }

    }

    /**
     * Unlike the other two sounds, this one ignores the buttonSound toggle.
     */
    public void playPhotoSound() {
        if (id_photo != -1) {
            sp.play(id_photo, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Read from "nLanguage" in onCreate and -1 when never stored. It is separate from
     * languageIndex, which uses "nLanguage_JX".
     */
    public int languageSetting = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so getInstance works for the rest of this method and for every activity
        // started later.
        instance = this;
        // SoundPool.Builder exists only from API 21, so older systems use the constructor; both
        // give two streams on the music stream.
        if(Build.VERSION.SDK_INT < 21) {
            sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }else{
            sp = (new SoundPool.Builder()).setMaxStreams(2).setAudioAttributes((new AudioAttributes.Builder()).setLegacyStreamType(AudioManager.STREAM_MUSIC).build()).build();
        }
        id_mid = sp.load(this, R.raw.mid, 1);
        id_btn = sp.load(this, R.raw.button46, 1);
        id_photo = sp.load(this, R.raw.photo_m, 1);
        SharedPreferences settings = getSharedPreferences("lock", Context.MODE_PRIVATE);

        limitEnabled = settings.getBoolean("bLimit", true);
        flipEnabled = settings.getBoolean("bFlip", false);
        joystickLeft = settings.getBoolean("bLeft", true);
        buttonSound = settings.getBoolean("bBtnMusic", true);
        languageSetting = settings.getInt("nLanguage", -1);
        languageIndex = settings.getInt("nLanguage_JX", -1);
        // On first launch no language is stored, so 1 is picked for a Chinese system locale and 0
        // otherwise. The choice is saved, so later launches keep it even if the system locale
        // changes. The value follows setLanguage's numbering, not setLocaleByIndex's.
        if(languageIndex == -1){
            if (isChineseLocale()) {
                languageIndex = 1;
            } else {
                languageIndex = 0;
            }
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putInt("nLanguage_JX",languageIndex);
            settingsEditor.commit();
        }
        setLanguage(languageIndex);

        // After onCreate these lists are empty but never null.
        photoFiles = new ArrayList<>();
        videoFiles = new ArrayList<>();
        remotePhotos = new ArrayList<>();
        remoteVideos = new ArrayList<>();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        cachePrefix = null;
        if (wifiInfo != null) {
            cachePrefix = wifiInfo.getSSID();

        }
        // Strips the quotes getSSID adds and keeps at most the last four characters: "Camera1234"
        // becomes 1234, while "Cam" stays Cam. With no Wi-Fi info the name is nowifi. ssid keeps
        // the short name, and cachePrefix becomes <cacheDir>/1234 with no trailing dash until
        // MainActivity.setupCacheDir replaces it.
        if (cachePrefix != null) {
            cachePrefix = cachePrefix.replace("\"", "");
            if (cachePrefix.length() > 4){
                cachePrefix = cachePrefix.substring(cachePrefix.length() - 4);
            }
        } else {
            cachePrefix = "nowifi";
        }
        ssid  = cachePrefix;
        cachePrefix = getCacheDir() + "/" + cachePrefix;
        cacheDirPath = getCacheDir() + "";
        loadSettings();
    }

    /**
     * Both service callbacks are empty, so connecting or disconnecting a bound service changes
     * nothing here.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * Resolves the external storage root and makes four folders under <root>/WIFI-CAMERA_JH:
     * Remote-Photo, Remote-Video, Video and Photo. Each path is saved in the matching field.
     * mkdirs also creates missing parent folders, and folders that already exist are left as they
     * are.
     */
    public void createMediaDirs(){
        String APP_DIR = "WIFI-CAMERA_JH";
        String szPath;
        if( APP_DIR.length() == 0)
             return;
        String rootPath = "";
        // An exception from the first lookup is swallowed and leaves rootPath empty. That triggers
        // a second call outside the try, so an exception there reaches the caller.
        try
        {
                rootPath = StorageUtils.getExternalStoragePath();
        }
        catch (Exception e)
        {
        }
        if(rootPath.length()==0)
            rootPath = StorageUtils.getExternalStoragePath();
        szPath = String.format("%s/%s/Remote-Photo", rootPath, APP_DIR);
        // Written through getInstance rather than this; once onCreate has run, both refer to the
        // same object.
        MyApp.getInstance().remotePhotoDir = szPath;
        File chlide = new File(szPath);
        if ( ! chlide.exists())
        {
            chlide.mkdirs();
        }




        szPath = String.format("%s/%s/Remote-Video", rootPath, APP_DIR);
        MyApp.getInstance().remoteVideoDir = szPath;
        chlide = new File(szPath);
        if ( ! chlide.exists())
        {
            chlide.mkdirs();
        }


        szPath = String.format("%s/%s/Video", rootPath, APP_DIR);
        MyApp.getInstance().videoDir = szPath;
        chlide = new File(szPath);
        if ( ! chlide.exists())
        {
            chlide.mkdirs();
        }

            szPath = String.format("%s/%s/Photo", rootPath, APP_DIR);
            MyApp.getInstance().photoDir = szPath;
            chlide = new File(szPath);
            if ( ! chlide.exists())
            {
                chlide.mkdirs();
            }

    }

}
