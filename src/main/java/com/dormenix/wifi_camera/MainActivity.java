/*
 * Shows the home screen of the camera app and routes its buttons to the player, setup, help and
 * language screens, each of which replaces this activity through finish with the same slide
 * animation. The start button goes through RequestPermissions, which asks for storage write access
 * on Android 6 and later. OpenPlayer runs at once when that access is already held; otherwise it
 * runs later, through onRequestPermissionsResult and PermissionsOK, once the user grants it.
 * OpenPlayer reads the phone's Wi-Fi address to pick a chip type, stores it in the shared MyApp
 * singleton and passes it to the native layer. onCreate also fills the singleton's cache prefix
 * and media folders.
 */
package com.dormenix.wifi_camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrerix.jh_camera_wifi.R;
import com.obrerix.wifination.wifination;

public class MainActivity extends Activity
{
    private WifiManager  mWifiManager;
    private MyApp         jhApp;
    private Button       mBtnJJIII, mBtnExtra;
    private TextView mBtCamera,SetupBtn;
    private ImageView InfoImg,SetupImg;


    /**
     * Set true by CameraButtonListener and false by StartButtonListener just before each
     * permission request.
     */
    boolean  bFromCameraBtn = false;



    /**
     * WifiInfo.getIpAddress keeps the first octet in the lowest byte, so the octets are read from
     * low to high: 0x0119A8C0 gives 192.168.25.1. Each shift is masked with 0xFF, so the sign bits
     * that >> spreads on a negative int never reach an octet.
     */
    private String ipToString(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }






    private void OpenPlayer() {
        jhApp.setupMode = false;
        int ipInt = mWifiManager.getConnectionInfo().getIpAddress();

        String IP = ipToString(ipInt);

        // the subnet of the camera's access point tells the chip type
        String prefix = IP.substring(0, IP.lastIndexOf("."));
        Intent intent = new Intent();
        if(prefix.equalsIgnoreCase("192.168.25"))
        {
            jhApp.icType = 1;
            wifination.naSetIcType(1);
            intent.setClass(MainActivity.this, PlayerActivity.class);
        }
        else if(prefix.equalsIgnoreCase("192.168.234"))
        {
            jhApp.icType = 2;
            wifination.naSetIcType(0);
            intent.setClass(MainActivity.this, PlayerActivity.class);
        }
        else if(prefix.equalsIgnoreCase("192.168.123"))
        {
            jhApp.icType = 3;
            wifination.naSetIcType(2);
            intent.setClass(MainActivity.this, PlayerActivity.class);
        }
        else if(prefix.equalsIgnoreCase("175.16.10"))
        {
            jhApp.icType = 4;
            wifination.naSetIcType(3);
            intent.setClass(MainActivity.this, PlayerActivity.class);
        }
        else
        {
            jhApp.icType = 4;
            wifination.naSetIcType(3);
            intent.setClass(MainActivity.this, PlayerActivity.class);
        }
        // Every branch targets PlayerActivity and only the chip type differs. This screen is
        // finished after the player starts, so Back from the player does not return here.
        startActivity(intent);
        MainActivity.this.finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
    }

    /**
     * The callback half of RequestPermissions. Only request code 0 with its first permission
     * granted opens the player. A denial, or an empty result array from a cancelled request,
     * leaves the user on this screen.
     */
    private  void  PermissionsOK(int requestCode, int[] grantResults)
    {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    OpenPlayer();
            }
        }
    }




    /**
     * The listener runs only when OK is pressed, so closing the dialog any other way skips it.
     */
    private  void TopMsg(String msg,DialogInterface.OnClickListener  listener)
    {
        AlertDialog aDialog = new AlertDialog.Builder(MainActivity.this).setMessage(msg)
                .setPositiveButton("OK",listener).create();
        aDialog.show();
    }



    /**
     * Rebuilds jhApp.cachePrefix from the connected SSID and replaces the value MyApp.onCreate
     * set, which had no trailing dash. getSSID usually returns the name in quotes. For
     * "Camera1234" (12 characters with quotes), substring(7, 11) keeps 1234 and drops the closing
     * quote, giving <cacheDir>/1234-. An SSID under 8 characters, or no Wi-Fi info at all, gives
     * <cacheDir>/nowifi-.
     */
    private void setupCacheDir(){
        // Fetches the manager only if onCreate has not already set it.
        if (mWifiManager == null){
            mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        if (ssid == null || ssid.length() <8){
            ssid = "nowifi";
        } else {
            ssid = ssid.substring(ssid.length() - 5, ssid.length() - 1);
        }
        String cachePrefix = getCacheDir() + "/" + ssid + "-";
        jhApp.cachePrefix = cachePrefix;
    }


    /**
     * On API 23 and later without the storage permission, this only asks the system and returns;
     * OpenPlayer then runs only from the result callback. If the permission is already granted, or
     * below API 23 where it is granted at install, OpenPlayer runs right away.
     */
    final  void  RequestPermissions(final int requestCode)
    {

        if (Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED)
            {
                // shouldShowRequestPermissionRationale is false both on the first request and
                // after the user chose not to be asked again. Those cases get the explanatory
                // dialog and request only after OK. After an earlier plain denial, the request
                // goes out directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    String msg = "The app need to allow access the sd card.";
                    TopMsg(
                            msg,new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which)
                                {

                                    android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                }
                            });
                } else {
                    android.support.v4.app.ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                }
            }
            else
                OpenPlayer();
        }
        else
            OpenPlayer();
    }





    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded, and PermissionsOK does the filtering on request code.
        PermissionsOK(requestCode, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // jhApp must be set before setupCacheDir and createMediaDirs below use it.
        jhApp = MyApp.getInstance();
        setContentView(R.layout.activity_jh_mainview);


        jhApp.applyFullScreen(this);


        mBtCamera = (TextView) findViewById(R.id.CameraBtn);
        InfoImg = (ImageView) findViewById(R.id.Info_imageView);
        SetupImg = (ImageView) findViewById(R.id.setup_imageView);
        SetupBtn = (TextView) findViewById(R.id.setup_btn);




        // Set here so that setupCacheDir below finds it already set.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        WifiInfo info = mWifiManager.getConnectionInfo();

            mBtCamera.setText(R.string.start);
            // The same id variable first holds the main background and then the setup icon that is
            // applied to SetupImg below.
            int id = R.mipmap.back_hj;
            findViewById(R.id.MainLayout).setBackgroundResource(id);
            findViewById(R.id.setup_imageView).setVisibility(View.VISIBLE);

            id = R.mipmap.setup_jh;

        if(SetupImg != null) {
            SetupImg.setBackgroundResource(id);
            SetupImg.setVisibility(View.VISIBLE);
            // Enters setup mode before opening Setup_Activity and closing this screen, just as
            // SetupButtonListener does.
            SetupImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyApp.getInstance().setupMode = true;
                    MyApp.getInstance().playButtonSound();

                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, Setup_Activity.class);
                    startActivity(intent);
                    MainActivity.this.finish();
                    overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
                }
            });
        }

        InfoImg = (ImageView) findViewById(R.id.Info_imageView);
        InfoImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MyApp.getInstance().playButtonSound();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, Help_Activity.class);
                startActivity(intent);
                MainActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
            }
        });


        // Plays the click sound, then starts the permission flow that ends in OpenPlayer.
        mBtCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyApp.getInstance().playButtonSound();
                RequestPermissions(0);
            }
        });

        findViewById(R.id.language_btn).setOnClickListener(new LanguageButtonListener(this));

        // setupCacheDir overwrites the cache prefix MyApp built at startup. createMediaDirs
        // creates the four media folders and stores their paths in the singleton.
        setupCacheDir();
        jhApp.createMediaDirs();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reapplies the window flags and bar visibility each time the activity comes to the front.
        jhApp.applyFullScreen(this);
    }

    /**
     * The static listeners below hold an explicit activity reference instead of an implicit outer
     * one. This one marks the request as coming from the camera button before the permission flow
     * starts.
     */
    static class CameraButtonListener implements View.OnClickListener {
        final MainActivity activity;

        CameraButtonListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.bFromCameraBtn = true;
            activity.RequestPermissions(0);
        }
    }

    /**
     * Same flow as CameraButtonListener, but it clears the flag first.
     */
    static class StartButtonListener implements View.OnClickListener {
        final MainActivity activity;

        StartButtonListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.bFromCameraBtn = false;
            activity.RequestPermissions(0);
        }
    }

    /**
     * Attached to the language button in onCreate. It opens the language screen with the click
     * sound and finishes this one.
     */
    static class LanguageButtonListener implements View.OnClickListener {
        final MainActivity activity;

        LanguageButtonListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MyApp.getInstance().playButtonSound();
            Intent intent = new Intent();
            intent.setClass(activity, Activity_9_Language_setup.class);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
        }
    }

    /**
     * Does the same navigation as the Info image's click handler in onCreate.
     */
    static class HelpButtonListener implements View.OnClickListener {
        final MainActivity activity;

        HelpButtonListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MyApp.getInstance().playButtonSound();
            Intent intent = new Intent();
            intent.setClass(activity, Help_Activity.class);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
        }
    }

    /**
     * Matches the setup image's handler: it sets setup mode on the singleton before leaving for
     * Setup_Activity.
     */
    static class SetupButtonListener implements View.OnClickListener {
        final MainActivity activity;

        SetupButtonListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            MyApp.getInstance().setupMode = true;
            MyApp.getInstance().playButtonSound();
            Intent intent = new Intent();
            intent.setClass(activity, Setup_Activity.class);
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
        }
    }





}
