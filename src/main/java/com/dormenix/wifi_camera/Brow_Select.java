/*
 * Lets the user choose between photos and videos, and builds the list that the grid screen will
 * show. A button tap sets selectedType and calls loadMedia. In one mode it lists local folders
 * into the shared path lists. In the other it fills app.remotePhotos or app.remoteVideos with
 * FrameInfo entries, read from the download folder or, when the camera is ready, from the camera.
 * Camera listings run on a worker HandlerThread, either as an HTTP page parsed with Jsoup or as a
 * native request whose answers arrive as "GetFiles" EventBus events. Both paths post what-coded
 * messages to listHandler, which adds entries and, on the end or failure code, opens Grid_View_Ex.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrerix.jh_camera_wifi.R;
import com.obrerix.wifination.wifination;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Screen for choosing photos or videos. It fills app.remotePhotos or app.remoteVideos, then
 * opens Grid_View_Ex with nType set to selectedType (2 photo, 1 video).
 */
public class Brow_Select extends Activity {

	/**
	 * Created with the no-argument Handler constructor during field setup, so it runs on the
	 * thread that builds the activity.
	 */
	Handler mediaHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a MediaItem; a null or missing object returns without doing
			// anything.
			MediaItem mediaItem = (MediaItem) msg.obj;
			if (mediaItem == null)
				return;

			String title = mediaItem.name;
			if (msg.what == 0) {
				ContentValues values = new ContentValues(3);
				values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
				values.put(Images.ImageColumns.DATA, mediaItem.path);
				values.put(Images.ImageColumns.TITLE, "Wifi-Camera-Image");

				Uri uri = getContentResolver().insert(
						Images.Media.EXTERNAL_CONTENT_URI, values);

				sendBroadcast(new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri
								.parse("file://" + mediaItem.path)));

			} else {
				ContentValues values = new ContentValues(3);
				values.put(Video.Media.TITLE, "Wifi-Camera-Video");
				values.put(Video.Media.MIME_TYPE, "video/mp4");
				values.put(Video.Media.DATA, mediaItem.path);
				Uri uri = getContentResolver().insert(
						Video.Media.EXTERNAL_CONTENT_URI, values);

				sendBroadcast(new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri
								.parse("file://" + mediaItem.path)));

			}
		}
	};

	private class MediaItem {
		String name, path;
	}

	/**
	 * Inflates loading_dialog, starts the loading animation on its image, and sets the tip text to
	 * msg. Only the inner dialog_view layout becomes the content of a Dialog styled
	 * loading_dialog. The dialog is returned without being shown.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}

	/**
	 * Returns the app's photoDir only when that folder exists on disk, otherwise null.
	 * loadPhotoFiles treats null as "no files" and leaves its list empty.
	 */
	public static String getPhotoDir() {
        String photoDir = MyApp.getInstance().photoDir;
		File dir = new File(photoDir);
		if (!dir.exists())
			return null;
		return photoDir;
	}

    /**
     * 获去文件名
     * @param url 文件路径
     * @return 最后一个 "/" 之后的部分，没有 "/" 时为 null
     */
	private String getFileName(String url) {
		String filename = null;
		int pos = url.lastIndexOf("/");
		if (pos != -1) {
			filename = url.substring(pos + 1);
		}
		return filename;
	}
	private void openGridView(int nType)
	{
        // Drops a listing that is queued but not yet started, so it cannot refill the lists after
        // this screen has gone.
        workerHandler.removeCallbacks(fileListLoader);
		Intent intent = new Intent();
		intent.setClass(Brow_Select.this, Grid_View_Ex.class);
		Bundle bundle = new Bundle();
		// Grid_View_Ex reads the type under the key "nType": 2 for photos, 1 for videos.
		bundle.putInt("nType", nType);

		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing here means Back on the grid screen does not return to this chooser.
		Brow_Select.this.finish();
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
		
	}
	public static String getVideoDir() {
        String videoDir = MyApp.getInstance().videoDir;
		File dir = new File(videoDir);
		if (!dir.exists())
			return null;
		return videoDir;
	}

    /**
     * 加载媒体文件
     * @param selectedType 2 为照片，1 为视频
     */
	private void loadMedia(int selectedType)
	{
		MyApp app = MyApp.getInstance();
		// Bit 2 of browseType picks the mode. For example, browseType 3 gives 3 & 2 = 2, the
		// camera/download branch, and browseType 1 gives 0, the local branch. In the local branch
		// only types 2 and 1 do anything. In the other branch any value except 2 is treated as
		// videos.
		if((app.browseType & 2) == 0)
		{
			if (selectedType == 2) {
				loadPhotoFiles();
				openGridView(selectedType);
			} else if(selectedType == 1){	

				loadVideoFiles();
				openGridView(selectedType);
				
			}
		}
		else
		{
			if (selectedType == 2) {
				showPhotos();
			} else{
				showVideos();
			}			
		}
	}
	
	/**
	 * Leaves this screen with a button sound. Setup mode goes to Setup_Activity. Otherwise icType
	 * values 1 to 4 each select PlayerActivity.
	 */
	private void openNextScreen()
	{
		MyApp.getInstance().playButtonSound();
		if(MyApp.getInstance().setupMode)
		{
			Intent intent = new Intent();
			intent.setClass(Brow_Select.this, Setup_Activity.class);
			startActivity(intent);
			Brow_Select.this.finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
		}
		else
		{
			Intent intent = new Intent();
			
			if (app.icType == 2)  {
				intent.setClass(Brow_Select.this, PlayerActivity.class);
			}
			if (app.icType == 4)
			{
				intent.setClass(Brow_Select.this, PlayerActivity.class);				
			}
			if (app.icType == 1)
				intent.setClass(Brow_Select.this, PlayerActivity.class);
			if (app.icType == 3)
				intent.setClass(Brow_Select.this, PlayerActivity.class);
			startActivity(intent);
			Brow_Select.this.finish();
			overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
		}
	}

	/**
	 * Runs on the worker thread. It relies on selectedType and baseUrl being set by showPhotos or
	 * showVideos before they post it.
	 */
	Runnable fileListLoader = new Runnable() {

		@Override
		public void run() {


            // The matching list is emptied first, so a repeated load does not keep entries from
            // the last one.
            if(selectedType == 2)
            {
                app.remotePhotos.clear();
            }
            if(selectedType == 1)
            {
                app.remoteVideos.clear();
            }

            // For icType 4 nothing is posted from here. Entries and the end marker come back
            // through _onGetFiles.
            if(MyApp.icType == 4)
			{
                // 文件列表通过 "GetFiles" 事件返回
                if(selectedType == 2)
                {
					wifination.naGetPhotoDir();
                }
                else
                {
                    wifination.naGetVideoDir();
                }
			}
			else
			{
                Connection connect = null;
                Document doc = null;
				try {
					  // Jsoup gives up after 8000 ms. An IOException is only printed and leaves
					  // doc null, which takes the failure path below.
					  connect = Jsoup
                            .connect(baseUrl)
                            .timeout(8000);
                    doc = connect.get();
				} catch (IOException e) {

					e.printStackTrace();
				}
				if (doc == null) {
					// what 170 makes listHandler close the dialog and open the grid with whatever
					// the list holds, which is empty after the clear above.
					Message msg = new Message();
					msg.what = 170;
					listHandler.sendMessage(msg);
				} else {

					Message msg = new Message();
					msg.what = 187;
					listHandler.sendMessage(msg);
					// Every anchor in the page body is a candidate file entry. Each kept link is
					// posted as what 85 with its text and href.
					Elements links = doc.body().select("a");

					for (Element link : links) {
						msg = new Message();
						msg.what = 85;
						Bundle data = new Bundle();
						int flag = 0;
						// A "Parent Folder" link is dropped. Other links are kept only when their
						// last three characters are avi, jpg or mp4, ignoring case; "IMG0001.JPG"
						// ends in "JPG" and is kept. A text shorter than three characters is kept whole
						// and matches none.
						if (link.text().compareToIgnoreCase("Parent Folder") == 0) {
							flag = 0;
						} else {
							String temp = link.text();
							temp = temp.substring(Math.max(0, temp.length() - 3));
							if ((temp.compareToIgnoreCase("avi") == 0)
									|| (temp.compareToIgnoreCase("jpg") == 0)
									|| (temp.compareToIgnoreCase("mp4") == 0))
								flag = 1;
						}

						if (flag != 0) {
							data.putString("Text", link.text());
							data.putString("Href", link.attr("href"));

							msg.setData(data);
							listHandler.sendMessage(msg);
						}
					}

					// what 204, sent after the last link, ends the listing and opens the grid.
					msg = new Message();
					msg.what = 204;
					listHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Receives one string per EventBus post tagged "GetFiles". A string starting with "---end"
	 * posts 204 to finish the listing. One starting with "---start" is ignored. Any other string
	 * is posted as a what 85 entry whose Text and Href are both the raw string; the photo and
	 * video branches build identical messages.
	 */
	@Subscriber(tag = "GetFiles")
	private void _onGetFiles(String msg) {
		
		Log.e("GetFiles", msg + "");
		
		Message Msg = new Message();
		Msg.what = 85;
		if(msg.startsWith("---end"))
		{
			Msg.what = 204;
			listHandler.sendMessage(Msg);
		}
		else if(msg.startsWith("---start"))
		{
			
		}
		else
		{
			Bundle data = new Bundle();
	    	if(selectedType == 2)

	    	{
				data.putString("Text", msg);
				data.putString("Href", msg);
	    		Msg.setData(data);
	    		listHandler.sendMessage(Msg);
	    	}
	    	else
	    	{
				data.putString("Text", msg);
				data.putString("Href", msg);
	    		Msg.setData(data);
	    		listHandler.sendMessage(Msg);
	    	}
		}
	}

	Handler listHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Runs on the activity's thread, so list updates and the screen change happen there no
			// matter which thread sent the message.
			switch (msg.what) {
			// 抓取结束（成功或失败）
			case 170:
			case 204: {	    
	    		loadingDialog.dismiss();
				// Reads the activity's current selectedType, set by the last button tap, so the
				// grid opens with the type being listed.
				int selectedType = Brow_Select.this.selectedType;
				openGridView( selectedType);
				break;
  
			}
			case 85: {
				// 添加一个文件项
		
				Bundle data = msg.getData();
				if (data != null) {
					// Href is stored as remotePath unchanged. Only the label is shortened below.
					String text = (String) data.get("Text");
					String http = (String) data.get("Href");

					if (MyApp.icType == 4) {// 只保留文件名
						// Keeps only what follows the last "/". For example " /sd/PHOTO/a.jpg "
						// trims to "/sd/PHOTO/a.jpg" and becomes "a.jpg". Text without "/" gives
						// lastIndexOf -1, so substring(0) keeps it whole.
						String text2 = text.trim();
						text = text2.substring(text2.lastIndexOf("/")+1);
					}
					FrameInfo tempInfo = new FrameInfo();
					tempInfo.type = FrameInfo.TYPE_REMOTE;
					tempInfo.label = text;
					tempInfo.remotePath = http;
					String currentfileName;

					if (selectedType == 2) // 快照
					{
						// The local copy is named dir + "/" + ssid + "_" + label; ssid "CAM" and
						// label "a.jpg" give ".../CAM_a.jpg". An existing copy sets downloadState 2
						// and localPath; otherwise downloadState is 0.
						currentfileName = MyApp.getInstance().remotePhotoDir
								+ "/" + app.ssid + "_" + text;
					} else {
						currentfileName = MyApp.getInstance().remoteVideoDir
								+ "/" + app.ssid + "_" + text;
					}
					File file = new File(currentfileName);
					if (file.exists()) {
						tempInfo.downloadState = 2;
						tempInfo.localPath = currentfileName;
					} else {
						tempInfo.downloadState = 0;
					}

					if (selectedType == 2) {
						app.remotePhotos.add(tempInfo);
					}
					else {
						app.remoteVideos.add(tempInfo);
					}
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};


    /**
     * Clears the shared photoFiles list, then adds the path of every entry in photoDir, with no
     * filter on name or type. A missing folder leaves the list empty.
     */
    private void loadPhotoFiles() {
        String photoDir = getPhotoDir();
        photoFiles.clear();

        if (photoDir != null) {
            File[] afiles = new File(photoDir).listFiles();
            for (int i = 0; i < afiles.length; i++) {
                File file = afiles[i];
                photoFiles.add(file.getPath());
            }
        }
    }

    /**
     * Video counterpart of loadPhotoFiles, filling the shared videoFiles list from videoDir.
     */
    private void loadVideoFiles() {
        String videoDir = getVideoDir();
        videoFiles.clear();
        if (videoDir != null) {
            File[] afiles = new File(videoDir).listFiles();
            for (int i = 0; i < afiles.length; i++) {
                File file = afiles[i];
                videoFiles.add(file.getPath());
            }
        }

    }

	/**
	 * When app.ready is false, files already stored in remotePhotoDir are listed, keeping jpg and
	 * png by their last three characters; both icType branches do the same. Entries come from the
	 * listing itself, so the exists check normally sets downloadState 2. When app.ready is true, the
	 * list is fetched from the camera on the worker thread.
	 */
	private void showPhotos() {
        // Cleared before either branch, so the grid never shows entries left from an earlier
        // visit.
        app.remotePhotos.clear();
		if (!app.ready) {

            String photoDir;
            if(app.icType == 4)
            {
                photoDir = MyApp.getInstance().remotePhotoDir;
				File[] files = new File(photoDir).listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
                    String filename = file.getPath();

					// Checks the last three characters of the full path, ignoring case. For
					// example, ".../CAM_b.PNG" gives "PNG" and is kept.
					String temp = filename.substring(filename.length()-3);
					if (temp.compareToIgnoreCase("jpg") == 0 ||temp.compareToIgnoreCase("png") == 0) {
						FrameInfo tempInfo = new FrameInfo();
						tempInfo.type = FrameInfo.TYPE_REMOTE;
						tempInfo.label = getFileName(filename);
						tempInfo.remotePath = "";
						String currentfileName;

						currentfileName = filename;

						File file1 = new File(currentfileName);
						if (file1.exists()) {
							tempInfo.downloadState = 2;
							tempInfo.localPath = currentfileName;
						} else {
							tempInfo.downloadState = 0;
						}
                        app.remotePhotos.add(tempInfo);
					}
				}
                // The local listing finishes synchronously, so the dialog is dismissed and the
                // grid opens straight away.
                loadingDialog.dismiss();
                openGridView(selectedType); // 打开查看界面

			} else {
                photoDir = MyApp.getInstance().remotePhotoDir;
                File[] files = new File(photoDir).listFiles();
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    String filename = file.getPath();

                    String temp = filename.substring(filename.length()-3);
                    if (temp.compareToIgnoreCase("jpg") == 0 ||temp.compareToIgnoreCase("png") == 0) {
                        FrameInfo tempInfo = new FrameInfo();
                        tempInfo.type = FrameInfo.TYPE_REMOTE;
                        tempInfo.label = getFileName(filename);
                        tempInfo.remotePath = "";
                        String currentfileName;

                        currentfileName = filename;

                        File file1 = new File(currentfileName);
                        if (file1.exists()) {
                            tempInfo.downloadState = 2;
                            tempInfo.localPath = currentfileName;
                        } else {
                            tempInfo.downloadState = 0;
                        }
                        app.remotePhotos.add(tempInfo);
                    }
                }
                loadingDialog.dismiss();
                openGridView(selectedType); // 打开查看界面
			}
		} else {
            // Both choice buttons are hidden while the camera listing runs, so no other type can
            // be picked mid-load.
            photoButton.setVisibility(View.INVISIBLE);
            videoButton.setVisibility(View.INVISIBLE);
            // The host comes from the system property "camera.http", falling back to a fixed
            // default, and the photo listing is read from /sd1/PHOTO.
            baseUrl="http://" + System.getProperty("camera.http", "192.168.234.1") + "/sd1/PHOTO";
            loadingDialog.show();
            // Removing before posting keeps at most one listing queued on the worker thread.
            workerHandler.removeCallbacks(fileListLoader);
            workerHandler.post(fileListLoader);
		}
	}

	/**
	 * Same flow as showPhotos, but it keeps mp4 and avi files and fills app.remoteVideos.
	 */
	private void showVideos() {

        app.remoteVideos.clear();

        System.gc();
		if (!app.ready) {
            String videoDir;
            videoDir = MyApp.getInstance().remoteVideoDir;
            File[] files = new File(videoDir).listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String filename = file.getPath();

                String temp = filename.substring(filename.length()-3);
                if (temp.compareToIgnoreCase("mp4") == 0 || temp.compareToIgnoreCase("avi") == 0) {
                    FrameInfo tempInfo = new FrameInfo();
                    tempInfo.type = FrameInfo.TYPE_REMOTE;
                    tempInfo.label = getFileName(filename);
                    tempInfo.remotePath = "";
                    String currentfileName;

                    currentfileName = filename;

                    File file1 = new File(currentfileName);
                    if (file1.exists()) {
                        tempInfo.downloadState = 2;
                        tempInfo.localPath = currentfileName;
                    } else {
                        tempInfo.downloadState = 0;
                    }

                    app.remoteVideos.add(tempInfo);
                }
            }
            loadingDialog.dismiss();
            openGridView(selectedType); // 打开查看界面

		} else {
			photoButton.setVisibility(View.INVISIBLE);
			videoButton.setVisibility(View.INVISIBLE);
			// Same host lookup as showPhotos, but the listing is read from /sd1/VIDEO.
			baseUrl="http://" + System.getProperty("camera.http", "192.168.234.1") + "/sd1/VIDEO";
			
			loadingDialog.show();
            workerHandler.removeCallbacks(fileListLoader);
            workerHandler.post(fileListLoader);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first ACTION_DOWN of Back, with repeat count 0, is consumed and leaves the
		// screen. Key repeats and the key-up go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					openNextScreen();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private MyApp app;
	/**
	 * These alias the app's shared lists photoFiles and videoFiles, so clearing them here also
	 * clears what other screens see. MyApp must already exist when this activity is constructed.
	 */
	private List<String> photoFiles = MyApp.getInstance().photoFiles;
	private List<String> videoFiles = MyApp.getInstance().videoFiles;
	/**
	 * Created in onCreate and shared by the list code, which shows it for camera listings and
	 * dismisses it before opening the grid.
	 */
	private Dialog loadingDialog;
	private ImageButton photoButton;
	private ImageButton videoButton;
	private int sessionId = 1;
	/**
	 * Set by showPhotos or showVideos just before fileListLoader is posted.
	 */
	private String baseUrl = "";
	/**
	 * Stays -1 until a choice button is pressed, then holds 2 for photos or 1 for videos. It is
	 * read by fileListLoader, _onGetFiles and listHandler.
	 */
	private int selectedType = -1;
    /**
     * Bound to the looper of the HandlerThread started in onCreate, so posted runnables run off
     * the activity's thread.
     */
    private Handler workerHandler;   //后台线程Handler

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_brow_select);

		loadingDialog = createLoadingDialog(this, "Read SD Photos or Videos"); // 获取SD卡中的照片或者视频信息
		Window dialogWindow = loadingDialog.getWindow();
		// The loading dialog gets its own full-screen flags and hidden system bars, because its
		// window is separate from the activity's.
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View decorView = dialogWindow.getDecorView();

		decorView
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide
																			// nav
																			// bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar

		app = MyApp.getInstance();
				findViewById(R.id.BrowLayoutA).setBackgroundResource(
						R.mipmap.mainbackgound);
				findViewById(R.id.imagePhotoBtnA).setBackgroundResource(
						R.mipmap.photo_icona_9_lang);
				findViewById(R.id.imageVideoBtnA).setBackgroundResource(
						R.mipmap.video_icona_9_lang);

        Button button = (Button)findViewById(R.id.Brow_Back1);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float density = metrics.density;
		android.view.ViewGroup.LayoutParams Params = button.getLayoutParams();
		// Sizes the back button to 40 dp. For example, density 2.0 gives (int)(2.0 * 40) = 80 px
		// for each side.
		Params.width  = (int)(density * 40 );
		Params.height = (int)(density * 40 );
		button.setLayoutParams(Params);
		button.setBackgroundResource(R.mipmap.jh_back);

        // The thread is started before its looper is read, because getLooper waits for a started
        // thread. onDestroy ends it by quitting the looper.
        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");    // 后台Thread
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

		MyApp.applyFullScreen(this);	
		
	
		findViewById(R.id.Brow_Back1).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				openNextScreen();
			}
		});

		
		photoButton = (ImageButton) findViewById(R.id.imagePhotoBtnA);
		videoButton = (ImageButton) findViewById(R.id.imageVideoBtnA);

		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedType = 2; // 快照
				MyApp.getInstance().playButtonSound();
				loadMedia(selectedType);
				
			}
		});
		
		videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedType = 1;// 视频
				MyApp.getInstance().playButtonSound();
				loadMedia(selectedType);
			}
		});

        // Registration lets "GetFiles" events reach _onGetFiles while this activity is alive.
        EventBus.getDefault().register(Brow_Select.this);

	}

    @Override
    protected void onDestroy() {
        // Unregistering stops further "GetFiles" deliveries to this destroyed activity.
        EventBus.getDefault().unregister(Brow_Select.this);
        // Ends the worker thread started in onCreate; a listing not yet started is dropped.
        workerHandler.getLooper().quit();
        super.onDestroy();
    }
}
