/*
 * Shows a grid of photo or video thumbnails, either for files already on the phone or for entries
 * listed from the camera, and downloads camera entries on tap. onCreate sets up the views and
 * listeners. LoaderThread then builds the frames list and its thumbnails off the main thread and
 * posts message 85, which attaches GridAdapter and dismisses the loading dialog. DownloadThread
 * and GkDownloadThread report back through uiHandler messages and EventBus "onFailure" posts, and
 * each handler that takes a frame acts only if frames.get(frame.index) is that same object. A
 * finished file is registered with MediaStore through saveHandler and given a thumbnail; photos
 * open in the full-screen imageView with fling navigation, and videos go to VideoSurfaceDemo
 * through app.videoPath.
 */
package com.dormenix.wifi_camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obrerix.jh_camera_wifi.R;
import com.obrerix.wifination.DownLoadCallback;
import com.obrerix.wifination.DownLoad_GK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Grid of local or remote photos or videos. Remote items download on tap, with progress shown in
 * each cell. The bit with value 2 in app.browseType selects remote (set) or local (clear)
 * listing, and the nType extra selects photos or videos.
 */
public class Grid_View_Ex extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener
{
	/**
	 * Type codes compared against the nType extra and frame.mediaType; most branches test only for
	 * PHOTO_TYPE, so any other value, including -1, is handled as video.
	 */
	static int VIDEO_TYPE=1;
	static int PHOTO_TYPE=2;
	private GridView gridView;
	private GridAdapter adapter;
	private List<String> fileNames;
	
	private MyApp app;
	/**
	 * Read from the nType extra in onCreate; stays -1 when the intent has no extras.
	 */
	private int mediaType=-1;
	private TextView titleView;
	
	private ImageView imageView;
	private VideoView videoView;
	MediaController mediaController;
	
	/**
	 * Also set by a plain tap, and used as the current position by showNext, showPrevious and the
	 * delete dialog.
	 */
	private int selectedIndex=-1;//标记被长按的缩略图
	
	/**
	 * Set by startDownload to app.remotePhotos or app.remoteVideos, whichever matches the
	 * requested type.
	 */
	private List<FrameInfo> sourceList;
	/**
	 * Built by loadFiles. In remote mode it is the very list held in app.remotePhotos or
	 * app.remoteVideos, so removals and downloadState changes made here are seen through MyApp as
	 * well.
	 */
	private List<FrameInfo> frames;
	private String title="";
	

	/**
	 * A copy-on-write list because each DownloadThread removes itself in its finally block while
	 * stopDownloads may be iterating on the main thread. Its size also caps concurrent HTTP
	 * downloads at three in startDownload.
	 */
	private List<DownloadThread> downloadThreads;
	private List<GkDownloadThread> gkThreads;
	private Dialog loadingDialog;
	
	// 记录左右滑动
	GestureDetector gestureDetector;

	/**
	 * Posting showController to this handler brings up the video controls.
	 */
	Handler controllerHandler=new Handler();
	Runnable showController=new Runnable()
	{
		@Override
		public void run()
		{
			mediaController.show();
		}
	};

	/**
	 * Only the first down event of BACK is consumed here; key repeats and the up event go to
	 * super, which routes them on to onKeyDown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {
			exitToList();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid_view_ex);
		
		findViewById(R.id.Brow_LayoutA).setBackgroundResource(R.mipmap.mainbackgound);
        
        Button bt=(Button) findViewById(R.id.ExtA_Btn);
        
        // The button size in pixels is 40 dp times density, e.g. 80 x 80 px at density 2.0.
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density  = dm.density;   
        ViewGroup.LayoutParams ps=bt.getLayoutParams();
        ps.width=(int) (40*density);
        ps.height=(int) (40*density);
        bt.setLayoutParams(ps);
        bt.setBackgroundResource(R.mipmap.jh_back);
        // Created before any listener exists, since startDownload and stopDownloads read it.
        downloadThreads=new CopyOnWriteArrayList<DownloadThread>();
        gkThreads=new ArrayList<GkDownloadThread>();
		// Stays up until uiHandler gets message 85 from loadFiles.
		loadingDialog=Brow_Select.createLoadingDialog(this, "正在整理数据,请稍后...");
		Window localwindow=loadingDialog.getWindow();
		localwindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		loadingDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		loadingDialog.show();
		
		// Fed only from imageView's touch listener, so flings act only while a photo is shown full
		// screen.
		gestureDetector = new GestureDetector(getApplicationContext(), this);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MyApp.applyFullScreen(this);
		titleView=(TextView)findViewById(R.id.Brow_Title);
		imageView=(ImageView)findViewById(R.id.Brow_imageView1);
		imageView.setVisibility(View.INVISIBLE);
		videoView=(VideoView)findViewById(R.id.Brow_videoView2);
		imageView.setOnTouchListener(this);
		// Being long-clickable makes imageView consume the down event and keep getting the rest of
		// the gesture. onDown returns false, so without this the detector would never see the
		// fling.
		imageView.setLongClickable(true);
		
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		mediaController.setMediaPlayer(videoView);
		app=MyApp.getInstance();
		

		fileNames=null;
		
		Bundle localBundle = getIntent().getExtras();
		if (localBundle == null)
			mediaType = -1;
		else
		{
			mediaType = localBundle.getInt("nType", -1);
		}

		
		videoView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		
		Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int screenWidth = outSize.x;
        
        
        gridView=(GridView)findViewById(R.id.gridView1);
        // One column per scaleWidth pixels, minus one: with a 1080 px wide screen and a scaleWidth
        // of 300 px, 1080/300 = 3, leaving 2 columns.
        int  scaleWidth=DisplayUtil.dpToPx(this, 100);
        int nColumn=screenWidth/scaleWidth -1;
		gridView.setNumColumns(nColumn);
		
		findViewById(R.id.ExtA_Btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				exitToList();
			}
		});
		
		// Grid items exist only after message 85 installs the adapter, and by then frames is fully
		// built, so frames.get(position) is in range here.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			  @Override
			  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			  {
				  selectedIndex=position;
				  FrameInfo frame=frames.get(position);
				 // Local files can always be deleted; remote entries only once they are downloaded
				 // (downloadState 2).
				 if ((MyApp.getInstance().browseType & 2)==0)
				  {
					   if (mediaType==PHOTO_TYPE)
					   {
						   showDeleteDialog();
					   } else
					   {
						   showDeleteDialog();
					   }
				  } else if(frame.downloadState==2)
				  {
					  showDeleteDialog();
				  }
				 
				  return true;
			   }
		  });
		
		// Local entries open at once. Remote entries open only in state 2, start a download in
		// state 0, and ignore taps while downloading.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int index,long arg)
			{
				selectedIndex=index;
				FrameInfo frame=frames.get(index);
				if ((app.browseType & 2)==0)
				{
					if (mediaType==PHOTO_TYPE)
					{
						imageView.setVisibility(View.VISIBLE);
						videoView.setVisibility(View.INVISIBLE);
						gridView.setVisibility(View.INVISIBLE);
						// decodeScaled keeps the full-screen bitmap near 640 px tall instead of
						// decoding it at full resolution.
						imageView.setImageBitmap(decodeScaled(frame.localPath));
					} else
					{
						imageView.setVisibility(View.INVISIBLE);
						// The video path is handed over through app.videoPath, then this activity
						// finishes.
						app.videoPath=frame.localPath;
						Intent intent=new Intent();
						intent.setClass(Grid_View_Ex.this, VideoSurfaceDemo.class);
						startActivity(intent);
						finish();
					}
					
				} else
				{
					if (mediaType==PHOTO_TYPE)
					{
						if (frame.downloadState==0)
						{
							startDownload(index,mediaType);
						} else if (frame.downloadState==1)
						{
							
						} else if (frame.downloadState==2)
						{
							imageView.setVisibility(View.VISIBLE);
							videoView.setVisibility(View.INVISIBLE);
							gridView.setVisibility(View.INVISIBLE);
							imageView.setImageBitmap(decodeScaled(frame.localPath));
						}
					} else
					{
						if (frame.downloadState==0)
						{
							startDownload(index,mediaType);
						} else if (frame.downloadState==1)
						{
							
						} else if (frame.downloadState==2)
						{
							imageView.setVisibility(View.INVISIBLE);
							imageView.setVisibility(View.INVISIBLE);
							app.videoPath=frame.localPath;
							Intent intent=new Intent();
							intent.setClass(Grid_View_Ex.this, VideoSurfaceDemo.class);
							startActivity(intent);
							finish();
						}
					}
				}
			}
		});
		LoaderThread loaderThread=new LoaderThread();
		loaderThread.start();
		
		// Registered last, so the @Subscriber methods below start receiving download posts;
		// unregistered in onDestroy.
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Runs for posts tagged "onStart". The identity check against frames.get(index) drops posts
	 * for frames that were deleted or whose position shifted.
	 */
	@Subscriber(tag = "onStart")
	private void _onStart(FrameInfo frame) 
	{
		FrameInfo frame2=null;
		int idx=frame.index;
		if (idx<frames.size())
		{
			frame2=frames.get(idx);
		}
		if (frame==frame2)
		{
			frame2.progress=10;
			frame.downloadState=1;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Keeps the frame in state 1 and refreshes the grid; the cell's percentage comes from
	 * frame.progress in getView.
	 */
	@Subscriber(tag = "onProgress")
	private void _onProgress(FrameInfo frame) 
	{
		FrameInfo frame2=null;
		int idx=frame.index;
		if (idx<frames.size())
		{
			frame2=frames.get(idx);
		}
		if (frame==frame2)
		{
			frame2.downloadState=1;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * After the identity check, fills the cell's bar to 1000 at once and hands the file to
	 * SaveThread, which moves it into dir and registers it.
	 */
	@Subscriber(tag = "onSuccess")
	private void _onSuccess(FrameInfo frame) 
	{
			FrameInfo frame2=null;
			int idx=frame.index;
			if (idx<frames.size())
				frame2=frames.get(idx);
			if (frame!=frame2)
				return;
			
			String dir;
			// mediaType carries the type set in startDownload.
			if (frame.mediaType==PHOTO_TYPE)
				dir=MyApp.getInstance().remotePhotoDir;
			else
			{
				dir=MyApp.getInstance().remoteVideoDir;
			}
			if (frame2==frame)
			{
				View view = gridView.getChildAt(frame2.index- gridView.getFirstVisiblePosition());
				if (view != null) {
					GridAdapter.ViewHolder holder = (GridAdapter.ViewHolder) view.getTag();
					holder.progressBar.setProgress(1000);
				}
				SaveThread saveThread=new SaveThread(frame2,dir);
				saveThread.start();
			} else
			{
				File from = new File(frame.localPath);
				String to = MyApp.getInstance().cachePrefix+frame.label;
				File toFile=new File(to);
				if (toFile.exists())
					from.delete();
				else
					from.renameTo(toFile);
			}
	}
	/**
	 * Deletes whatever file localPath names and puts the frame back to state 0, so the next tap
	 * starts the download over.
	 */
	@Subscriber(tag = "onFailure")
	private void _onFailure(FrameInfo frame) 
	{
		FrameInfo t = null;
		int idx=frame.index;
		if (idx<frames.size())
			t=frames.get(idx);
		
		String dir;
		if (frame.mediaType==PHOTO_TYPE)
			dir=MyApp.getInstance().remotePhotoDir;
		else
		{
			dir=MyApp.getInstance().remoteVideoDir;
		}
		
		if(frame==t)
		{
			File file = new File(t.localPath);
			if (file.exists())
				file.delete();
			t.downloadState = 0;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads the cached PNG first; otherwise it pulls the frame at 1 microsecond, scales it to 100
	 * x 100 and caches it. If the retriever throws, bitmap stays null, nothing is saved and the
	 * cell shows the launcher icon.
	 */
	private Bitmap getVideoThumbnail(String url) 
	{
		Bitmap bitmap=null;
		String path = thumbnailPath(url, false);
		bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) 
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try 
			{
				retriever.setDataSource(url);
				bitmap = retriever.getFrameAtTime(1);
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
			} catch (IllegalArgumentException ex) 
			{
				ex.printStackTrace();
			} catch(RuntimeException ex)
			{
				ex.printStackTrace();
			} finally {
				try {
					retriever.release();
				} catch (RuntimeException | IOException ex) {
					ex.printStackTrace();
				}
			}

			saveBitmap(bitmap, path);
		}
		return bitmap;
	}

	/**
	 * Where the thumbnail of url is cached. Card files are keyed by file name alone in the app
	 * cache directory; local photos there by ssid and file name, local videos under cachePrefix.
	 */
	private String thumbnailPath(String url, boolean photo)
	{
		// Worked example: "/sdcard/DCIM/a.jpg" as a local photo gives cacheDir + "/" + ssid +
		// "-a.jpgjpg.thb.png", while in remote mode the same url gives cacheDir +
		// "/a.jpg.thb.png".
		String filename = getFileName(url);
		if ((app.browseType & 2)!=0)
			return getCacheDir() + "/" + filename + ".thb.png";
		if (photo)
			return getCacheDir() + "/"+ MyApp.getInstance().ssid+"-" + filename + "jpg.thb.png";
		return MyApp.getInstance().cachePrefix+filename + ".thb.png";
	}

	/**
	 * Replaces any existing file at path, and a null bitmap writes nothing. PNG is lossless, so
	 * the quality value of 90 does not change the output.
	 */
	private void saveBitmap(Bitmap bitmap, String path) 
	{
		FileOutputStream fileOutputStream = null;
		Log.e("WIFI", "保存图片");
		if (bitmap != null) 
		{
			File file = new File(path);
			if (file.exists())
				file.delete();
			try {
				fileOutputStream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
				fileOutputStream.flush();
				Log.i("WIFI", "已经保存");
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies and then deletes rather than renaming, which also works across file systems. Returns
	 * true when the copy finishes, and also when fileFrom does not exist, in which case nothing is
	 * copied. Any exception returns false and may leave a partial target file.
	 */
	private boolean moveFile(String fileFrom, String fileTo) 
	{
		boolean result = false;
		try 
		{
			File file = new File(fileFrom);
			if (file.exists()) 
			{
				// Copies in 1 MiB chunks and deletes the source only after both streams are
				// closed, which they are on every path.
				try (InputStream fosfrom = new FileInputStream(fileFrom);
						FileOutputStream fosto = new FileOutputStream(fileTo))
				{
					byte bt[] = new byte[1024*1024];
					int numRead=-1;
					while ( (numRead=fosfrom.read(bt)) != -1)
					{
							fosto.write(bt, 0, numRead);
					}
				}
					
					file.delete();
			}
			result=true;
		} catch (Exception ex)
		{
			System.out.println("error");
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the text after the last slash, but only when the url contains a dot somewhere:
	 * "/DCIM/a.jpg" gives "a.jpg". A string with no slash or no dot gives null, which the callers'
	 * string concatenation writes as "null".
	 */
	private String getFileName(String url) 
	{
		String filename = null;
		int begin = url.lastIndexOf("/");
		int end = url.lastIndexOf(".");
		if (begin != -1 && end != -1)
			filename = url.substring(begin + 1);
		return filename;
	}
	/**
	 * Carries a saved file's full path to saveHandler; only path goes into MediaStore.
	 */
	private class PathInfo{
		String path;
		String name;
	}
	/**
	 * Created with the activity on the main thread, so it runs there. what 0 adds an image row and
	 * any other value a video row, each pointing _data at the file, and then it asks the media
	 * scanner to scan the file.
	 */
	@SuppressLint("HandlerLeak")
	Handler saveHandler=new Handler()
	{
		
		public void handleMessage(Message msg)
		{
			PathInfo pathInfo=(PathInfo) msg.obj;
			if (pathInfo==null)
				return;
			String path = pathInfo.name;
			if (msg.what==0)
			{

				ContentValues values=new ContentValues(3);
				values.put("mime_type", "image/jpeg"); 
				values.put("_data", pathInfo.path); 
				values.put(MediaStore.Images.Media.TITLE, "Wifi-Camera-Image");
				getContentResolver().insert
				  (android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				values);
				sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + pathInfo.path)));
				
			} else
			{
				ContentValues values=new ContentValues(3);
				values.put(MediaStore.Video.Media.TITLE, "Wifi-Camera-Video");
				values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
				values.put(MediaStore.Video.Media.DATA, pathInfo.path);
				getContentResolver().insert
		          (android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					values);
				sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.parse("file://" + pathInfo.path)));
			}
		}
	};
	/**
	 * Started only from _onSuccess, on its own thread because it copies the file and builds a
	 * thumbnail. The photo-or-video choice comes from the activity's mediaType, not from
	 * frame.mediaType.
	 */
	public class SaveThread extends Thread 
	{
		private FrameInfo frame;
		private String dir;

		public SaveThread(FrameInfo frame, String dir) 
		{
			this.frame = frame;
			this.dir=dir;
		}

		@Override
		public void run() 
		{
				
				// Marks the frame downloaded before the move, so it counts as done even if the
				// move fails and localPath keeps its old path.
				frame.downloadState = 2;
				// The moved file is named ssid, a hyphen and the frame label, inside dir.
				String path=MyApp.getInstance().ssid + "-" + frame.label;
				String to=dir+"/"+ MyApp.getInstance().ssid + "-" + frame.label;
				boolean result=moveFile(frame.localPath, to);
				if (result)
				{
					frame.localPath = to;
					PathInfo pathInfo=new PathInfo();
					pathInfo.name=path;
					pathInfo.path=to;
					Message msg = new Message();
					msg.obj=pathInfo;
					if (mediaType==PHOTO_TYPE)
					{
						msg.what=0;
					}
					else
					{
						msg.what=1;
						
					}
					
					saveHandler.sendMessage(msg);
				}
				
				// If the move failed, localPath still names the downloaded file, so the thumbnail
				// is built from there.
				Bitmap bitmap;
				if (mediaType==PHOTO_TYPE)
					bitmap = getPhotoThumbnail(frame.localPath);
				else
					bitmap = getVideoThumbnail(frame.localPath);
				if (bitmap!=null)
					frame.bitmap = bitmap;
				
				// Message 8 makes uiHandler refresh the adapter on the main thread, since this
				// thread must not touch views.
				Message msg = new Message();
				msg.obj = null;
				msg.what = 8;
				uiHandler.sendMessage(msg);
			
		}
	}
	/**
	 * Decodes the photo at roughly 100 px tall and caches it as PNG; returns null when neither the
	 * cache nor the source decodes.
	 */
	private Bitmap getPhotoThumbnail(String url) 
	{
		Bitmap bitmap=null;
		// A decoded bitmap is saved so the next call reads the cached file.
		String path = thumbnailPath(url, true);
		bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(url, options);
			options.inJustDecodeBounds = false;
			// The sample size is the height over 100. A 3000 px tall photo gives 30, which the
			// decoder may lower to a power of two such as 16, giving about 187 px. Heights under
			// 100 give 0, which is raised to 1.
			int inSampleSize = (int) (options.outHeight / 100.0f);
			options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
			bitmap = BitmapFactory.decodeFile(url, options);

			saveBitmap(bitmap, path);
		}
		return bitmap;
	}

	/**
	 * Main-thread dispatcher for worker messages: 1 download start, 2 download done, 3 a close
	 * failure, 4 progress, 85 list ready, 8 refresh.
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler=new Handler()
	{
		int state=1;
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case 1:
				FrameInfo frame0=(FrameInfo) msg.obj;
				onDownloadStart(frame0);
				break;
			case 2:
				FrameInfo frame=(FrameInfo) msg.obj;
				onDownloadDone(frame);
				
				break;
			case 3:
				state=2;
				break;
			case 4:
				FrameInfo frame2=(FrameInfo) msg.obj;
				updateProgress(frame2);
				break;
			case 85:
				titleView.setText(title);
				// adapter is null until this point, and the download paths that call
				// notifyDataSetChanged start only from grid taps, which need this adapter.
				adapter=new GridAdapter(Grid_View_Ex.this, R.layout.my_grid_node, frames);
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				loadingDialog.dismiss();
				break;
			case 8://通知更新适配器
				adapter.notifyDataSetChanged();
			break;
			default:
				break;
			}
		}
	};
	/**
	 * Thumbnail decoding and frame extraction can be slow for many files, so the list is built off
	 * the main thread.
	 */
	private class LoaderThread extends Thread
	{
		@Override
		public void run() 
		{
			loadFiles();
		}
	}
	/**
	 * Local mode makes a new FrameInfo for each path in MyApp's photoFiles or videoFiles; remote
	 * mode reuses MyApp's list and only refreshes thumbnails of entries already downloaded. title
	 * and frames are written here and read on the main thread after message 85.
	 */
	private void loadFiles()
	{
		Bitmap bitmap;
		FrameInfo frame;
		int browseType = MyApp.getInstance().browseType;
		if ((browseType & 2) == 0)//本地文件
		{
			if (mediaType == PHOTO_TYPE)// 本地图片
			{
				title=getString(R.string.Brow_Title_LocalPhoto);
				fileNames = MyApp.getInstance().photoFiles;
				frames = new ArrayList<FrameInfo>();
				if (fileNames != null) {
					for (String s : fileNames) {
						bitmap = getPhotoThumbnail(s);
						frame = new FrameInfo(browseType);
						frame.bitmap = bitmap;
						frame.localPath = s;
						frames.add(frame);
					}
				}
			} else// 本地视频
			{
				title=getString(R.string.Brow_Title_LocalVideo);
				fileNames = MyApp.getInstance().videoFiles;
				frames = new ArrayList<FrameInfo>();
				if (fileNames != null) {
					for (String s : fileNames) {
						bitmap = getVideoThumbnail(s);
						frame = new FrameInfo(browseType);
						frame.bitmap = bitmap;
						frame.localPath = s;
						frames.add(frame);
					}
				}
			}
		} else//远程视频、图片
		{
			if (mediaType == PHOTO_TYPE)// 远程图片
			{
				title=getString(R.string.Brow_Title_RemotePhoto);
				frames = app.remotePhotos;
				for (FrameInfo f : frames) 
				{
					if (f.downloadState == 2) 
					{
						bitmap = getPhotoThumbnail(f.localPath);
						if (bitmap != null) 
							f.bitmap = bitmap;
					}
				 }
				}else// 远程视频
				{
					title=getString(R.string.Brow_Title_RemoteVideo);
					// Remote videos show their title right away, before the thumbnail work
					// finishes.
					runOnUiThread(new Runnable() {
						public void run() {
							titleView.setText(title);
						}
					});
					frames = app.remoteVideos;
					for (FrameInfo f : frames) 
					{
						if (f.downloadState == 2) 
						{
							bitmap = getVideoThumbnail(f.localPath);
							if (bitmap != null) 
								f.bitmap = bitmap;
						}
					}
				}
			}
			// An empty list appends the NoFile text to the title that message 85 displays.
			if (frames.size() == 0)
				title = title + "   " + getString(R.string.NoFile);
		
			Message msg = new Message();
			msg.what = 85;
			uiHandler.sendMessage(msg);
	}
	/**
	 * Uses the same bounds-then-decode pattern as getPhotoThumbnail, aiming at 640 px tall. A 1920
	 * px image gives 3 (the decoder may use 2), and anything 640 px or less decodes at full size.
	 */
	private Bitmap decodeScaled(String url)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, options);
		options.inJustDecodeBounds = false;
		int h = options.outHeight;
		int inSampleSize = 1;

		if (h > 640) {
			inSampleSize = (int) (h / 640.f);
		}

		options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
		Bitmap bitmap = BitmapFactory.decodeFile(url, options);
		return bitmap;
	}
	/**
	 * Back first closes an open full-screen photo or video and shows the grid again. From the grid
	 * it cancels HTTP downloads and returns to Brow_Select with DispRet -1 and the current type.
	 */
	private void exitToList()
	{
		MyApp.getInstance().playButtonSound();
		if (mediaType==PHOTO_TYPE)
		{
			if (imageView.getVisibility()==View.VISIBLE)
			{
				imageView.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
			} else
			{
				// stopDownloads blocks here for at least 300 ms, plus up to 200 ms per running
				// thread.
				stopDownloads();
				Intent intent = new Intent();
				Bundle localBundle = new Bundle();
				localBundle.putInt("DispRet", -1);
				localBundle.putInt("DispType", mediaType);
				intent.putExtras(localBundle);
				intent.setClass(this, Brow_Select.class);
			
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
			}
		} else
		{
			if (videoView.getVisibility()==View.VISIBLE)
			{
				videoView.stopPlayback();
				imageView.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.INVISIBLE);
				gridView.setVisibility(View.VISIBLE);
			} else
			{
				stopDownloads();
				videoView.stopPlayback();
				Intent intent = new Intent();
				Bundle localBundle = new Bundle();
				localBundle.putInt("DispRet", -1);
				localBundle.putInt("DispType", mediaType);
				intent.putExtras(localBundle);
				intent.setClass(this, Brow_Select.class);
			
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
			}
		}
		
	}
	/**
	 * In remote mode, entries not yet downloaded or not decodable are skipped by recursing
	 * forward. With 5 frames, selectedIndex 2, and entries 3 and 4 not downloaded, the calls move
	 * to 3, 4, then 5, which is past the end, so selectedIndex goes back to 4 and the Last toast
	 * shows.
	 */
	private void showNext()
	{
		if (frames.size()==0)
			return;
		selectedIndex++;
		if (selectedIndex>=frames.size())
		{
			selectedIndex--;
			Toast.makeText(getApplicationContext(), getString(R.string.Last), Toast.LENGTH_SHORT).show();
		}else
		{
			FrameInfo frame=frames.get(selectedIndex);
			if ((app.browseType & 2)==2)
			{
				if (frame.downloadState == 2)
				{
					if (decodeScaled(frame.localPath) != null) 
						imageView.setImageBitmap(decodeScaled(frame.localPath));
					else
						showNext();
				}else
				{
					showNext();
				}
			} else
			{
				imageView.setImageBitmap(decodeScaled(frame.localPath));
			}
		}
		
	}
	/**
	 * Mirrors showNext going backwards; skipping stops at index 0 with the Pre toast.
	 */
	private void showPrevious()
	{
		if (frames.size()==0)
			return;	
		if (selectedIndex<=0)
		{
			selectedIndex=0;
			Toast.makeText(getApplicationContext(), getString(R.string.Pre), Toast.LENGTH_SHORT).show();
		}else
		{
			selectedIndex--;
			if (selectedIndex<frames.size())
			{
				FrameInfo frame=frames.get(selectedIndex);
				if ((app.browseType & 2)==2)
				{
					if (frame.downloadState == 2)
					{
						if (decodeScaled(frame.localPath) != null)
							imageView.setImageBitmap(decodeScaled(frame.localPath));
						else
							showPrevious();
					}else
					{
						showPrevious();
					}
				} else
				{
					imageView.setImageBitmap(decodeScaled(frame.localPath));
				}
			}
		}
	}
	// 删除当前文件的对话框
	protected void showDeleteDialog() {
		// The confirm handler removes the entry at selectedIndex from frames and, for local lists
		// built with one frame per name, from fileNames at the same position. It then deletes the
		// file and its cached thumbnail, and the bounds check covers a selectedIndex left over
		// from an earlier delete.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.Sure_you_want_to_delete);
		builder.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (selectedIndex < 0 || selectedIndex >= frames.size())
					return;
				FrameInfo frame = frames.get(selectedIndex);
				frames.remove(selectedIndex);
				if (fileNames != null)
					if (selectedIndex < fileNames.size())
						fileNames.remove(selectedIndex);
				String fileName = frame.localPath;
				File file = new File(fileName);
				if (file.exists())
					file.delete();
				String path = thumbnailPath(fileName, mediaType == PHOTO_TYPE);
				File f;
				f = new File(path);
				if (f.exists())
					f.delete();
				if (frames.size()==0)
				{
					String title = Grid_View_Ex.this.title + "   " + getString(R.string.NoFile);
					titleView.setText(title);
				}
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * The cap counts only DownloadThread instances; GkDownloadThread instances go into gkThreads
	 * and are not counted.
	 */
	public void startDownload(int i,int mediaType)
	{
		if (downloadThreads.size()>=3)
		{
			Toast.makeText(this, "Please wait", Toast.LENGTH_SHORT).show();
			return;
		}
		String dir;
		int type;
		type=mediaType;
		dir=app.remoteVideoDir;
		
		if (type == PHOTO_TYPE)
		{
			sourceList = app.remotePhotos;
			dir=app.remotePhotoDir;
		} else 
		{
			type=VIDEO_TYPE;
			sourceList = app.remoteVideos;
			dir=app.remoteVideoDir;
		}
		
		if (sourceList == null)
			return;

		if (sourceList.size() <= i)
			return;
		
		FrameInfo frame = sourceList.get(i);
		// downloadState: 0 not fetched, 1 in progress, 2 on disk.
		// Returning on 1 keeps a second tap from starting another download of the same entry.
		if (frame.downloadState == 1)
			return;

		frame.mediaType = type;
		// frame.index is the frame's index in frames. Every progress and completion handler
		// looks up frames.get(index) and ignores the message unless it returns this very object, so
		// a frame whose index has shifted after a delete is dropped silently.
		frame.index = i;
		
		frame.downloadState = 1;
		String url = DownloadThread.host + frame.remotePath;
		
		// chip type 4 downloads through DownLoad_GK
		if (MyApp.icType == 4) 
		{
			GkDownloadThread thread=new GkDownloadThread(i,type);
			thread.remotePath=frame.remotePath;
			gkThreads.add(thread);
			thread.start();
		} else 
		{
			// The thread constructors index frames, not sourceList. In remote mode loadFiles made
			// frames the same list as app.remotePhotos or app.remoteVideos, so index i names the same
			// entry.
			DownloadThread thread = new DownloadThread(i,type);
			downloadThreads.add(thread);
			thread.start();
		}
	}

	
	/**
	 * Runs for message 1 and sets progress to 10 so the bar shows from the start.
	 */
	void onDownloadStart(FrameInfo aSource)
	{
		FrameInfo source,source2=null;
		if (aSource==null) 
			return;
		int idx=aSource.index;
		if (idx<frames.size())
			source2=frames.get(idx);
		source=aSource;
			
		if (source!=source2)
			return;	
		
		source.progress = 10;//mark start download;
		source.downloadState=1;
		adapter.notifyDataSetChanged();
		
	}
	/**
	 * Streams one camera file over HTTP into the type's directory and reports through uiHandler
	 * and EventBus. Its constructor also writes frame.index.
	 */
	public class DownloadThread extends Thread 
	{
		/**
		 * The host comes from the camera.http system property, with a fixed default when it is
		 * unset.
		 */
		public static final String host = "http://" + System.getProperty("camera.http", "192.168.234.1");
		private String url="";

		private FrameInfo frame = null;
		private HttpURLConnection connection = null;
		private OutputStream output = null;
		private File file;
		private int type;
		
		public boolean cancelled;

		/**
		 * Reads the frame from frames, not sourceList. An index past the end leaves frame null and
		 * url empty.
		 */
		public DownloadThread(int index,int type) 
		{
			if (index<frames.size())
			{
				frame=frames.get(index);
				frame.index=index;
			}
			if (frame!=null)
			{
				url=DownloadThread.host + frame.remotePath;
			}
			this.type=type;
		}

		@Override
		public void run() 
		{
			try 
			{
				URL url = new URL(this.url);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(3500);
				connection.setReadTimeout(3000);
				// Asking for identity encoding keeps getContentLength equal to the bytes the loop
				// reads, which the progress math depends on.
				connection.setRequestProperty("Accept-Encoding", "identity"); 
				connection.connect();
				long length = connection.getContentLength();
				
				// 下载到文件中
				String filename = getFileName(this.url);
				String path ;
				String dir;
				if (type == PHOTO_TYPE )
					dir=app.remotePhotoDir;
				else
				{
					type = VIDEO_TYPE;
					dir=app.remoteVideoDir;
				}
			   // Files are written as ssid, an underscore and the remote file name, inside the
			   // type's directory.
			   path =dir+"/"+app.ssid+"_"+filename;
				
				file = new File(path);
				InputStream input = connection.getInputStream();
				if (file.exists())
					file.delete();
				file.createNewFile();
				output = new FileOutputStream(file);

				byte[] buffer = new byte[8192]; // 8k
				int numRead;
				long total = 0;
				int currentProgress, lastProgress;
				Message msg;
				msg = new Message();
				msg.what = 1;
				msg.obj = frame;
				uiHandler.sendMessage(msg);
				try
				{
					sleep(200);
				}catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				lastProgress = 1;
				while ((numRead = input.read(buffer)) != -1) 
				{
					output.write(buffer, 0, numRead);
					// cancelled is checked after each write, so a cancel keeps the last chunk but
					// ends the loop; finally then deletes the file.
					if (cancelled) break; // 正在下载时，取消了下载
					total += numRead;
					frame.bytesRead=total;
					frame.bytesTotal=length;
					// Progress is per mille: 8192 of 2,000,000 bytes gives 4, raised to 10; at
					// 1,000,000 bytes it is 500, shown as 50%. A message goes out only when the
					// value changes.
					currentProgress = (int) (1000 * total / length);
					if (currentProgress != lastProgress) {
						lastProgress = currentProgress;
						if (lastProgress < 10)
							lastProgress = 10;
						msg = new Message();
						msg.what = 4;
						msg.obj = frame;
						frame.progress = lastProgress;

						uiHandler.sendMessage(msg);
					}
				}
				output.flush();
			} catch (MalformedURLException e) {
				cancelled = true;
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				cancelled = true;
				e.printStackTrace();
			} catch (IOException e) {
				cancelled = true;
				e.printStackTrace();
			} finally {
				// 整个过程结束
				downloadThreads.remove(this);
				try 
				{
					if (output != null)
						output.close();
					if (connection != null)
						connection.disconnect();
					// A cancel or a caught exception deletes the file and posts onFailure on
					// EventBus; otherwise message 2 carries the finished path to onDownloadDone.
					if (cancelled)
					{// 删除缓存
						if (file != null)
						{
							file.delete();
						}
						EventBus.getDefault().post(frame, "onFailure");
					} else 
					{// 发布下载成功的消息
						Message msg = uiHandler.obtainMessage();
						msg.what = 2;
						frame.localPath = file.getPath();
						msg.obj = frame;
						uiHandler.sendMessage(msg);
					}
					System.out.println("success");
				} catch (IOException e) {
					// Reached only if closing the stream or disconnecting throws; message 3 only
					// sets the handler's state field.
					Message msg = uiHandler.obtainMessage();
					msg.what = 3;
					msg.obj = frame;
					uiHandler.sendMessage(msg);
					System.out.println("fail");
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Downloads through DownLoad_GK instead of HTTP. Its callbacks post the same uiHandler
	 * messages as DownloadThread, and a failure posts onFailure.
	 */
	public class GkDownloadThread extends Thread 
	{
		public String remotePath="";
		private FrameInfo frame=null;
		private int type;

		public GkDownloadThread(int i,int type) 
		{
			int size = frames.size();
			if (i<size)
			{
				frame=frames.get(i);
				frame.index=i;
			}
			this.type=type;
		}

		@Override
		public void run() 
		{
			// A remotePath shorter than five characters returns at once, without any callback.
			if (remotePath.length()<5) return;
			DownLoad_GK downloader=new DownLoad_GK();
			String filename = getFileName(remotePath);
			String path ;
			
			String dir;
			if (type == PHOTO_TYPE )
			{
				dir=app.remotePhotoDir;
			}
			else
			{
				type = VIDEO_TYPE;
				dir=app.remoteVideoDir;
			}
			
			path= dir+"/"+app.ssid+"_"+filename;
			downloader.sDesPath=path;
			downloader.DownLoadFile(remotePath,new DownLoadCallback() {
				
				@Override
				public void Sucess(String path) {
					Log.v("Read","Read data OK");
					Message msg;
					msg = new Message();
					msg.what = 4;
					msg.obj = frame;
					frame.progress=1000;
					uiHandler.sendMessage(msg);
					Message msg2 = uiHandler.obtainMessage();
					msg2.what = 2;
					frame.localPath = path;
					msg2.obj = frame;
					uiHandler.sendMessage(msg2);
				}
				
				@Override
				public void Progress(float n) {
					// Progress arrives as a fraction: an n of 0.25 gives 250 per mille, shown as
					// 25%.
					int p=(int) (100*n*10);
					Log.v("Read","Read = "+p+"%");
					Message msg;
					msg = new Message();
					msg.what = 4;
					msg.obj = frame;
					frame.progress=p;
					uiHandler.sendMessage(msg);
				}
				
				@Override
				public void Fail() {
					Log.v("Read","Read error");
					// A partial file would be listed as downloaded next time, so it goes, as in
					// DownloadThread.
					new File(path).delete();
					EventBus.getDefault().post(frame, "onFailure");
				}
			});
		}
	}
	/**
	 * Sets each thread's cancelled flag, waits 300 ms for the loops to notice, then joins each
	 * thread for up to 200 ms before clearing the list. Threads in gkThreads are left as they are,
	 * and the calling thread blocks for the whole time.
	 */
	public void stopDownloads()
	{
		Iterator<DownloadThread> it=downloadThreads.iterator();
		while(it.hasNext())
		{
			DownloadThread item=it.next();
			item.cancelled=true;
		}
		try
		{
			Thread.sleep(300);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		it=downloadThreads.iterator();
		while(it.hasNext())
		{
			DownloadThread item=it.next();
			try 
			{
				item.join(200);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		downloadThreads.clear();
	}
	void updateProgress(FrameInfo source) 
	{
		FrameInfo source2 = null;
		if (source==null)
			return;
		int idx=source.index;
		if (idx<frames.size())
			source2=frames.get(idx);
		
		if (source!=source2)
			return;

		// getChildAt counts only visible children, so the list index is offset by the first
		// visible position. An off-screen item gives null and is redrawn from progress when it
		// scrolls into view.
		View view = gridView.getChildAt(source2.index- gridView.getFirstVisiblePosition());
		if (view != null) 
		{
			GridAdapter.ViewHolder holder = (GridAdapter.ViewHolder) view.getTag();
			holder.progressBar.setProgress((int)(source2.progress));
			holder.label.setVisibility(View.VISIBLE);
			// The label shows whole percent: a progress of 455 shows "Loading45%".
			holder.label.setText("Loading" + source2.progress / 10 + "%");
		}
	}
	
	/**
	 * Runs on the main thread for message 2. It marks the frame complete, registers the file with
	 * MediaStore, and builds the thumbnail right here on the main thread before refreshing the
	 * grid.
	 */
	void onDownloadDone(FrameInfo aSource)
	{
		FrameInfo source,source2=null;
		if (aSource==null) 
		{
			return;
		}
		int idx=aSource.index;
		if (idx<frames.size())
		{
			source2=frames.get(idx);
		}
		source=aSource;

			
		if (source!=source2)
			return;
		{
			
			source.progress = 1000;
			source.downloadState = 2;
			
			PathInfo pathInfo=new PathInfo();
			pathInfo.name=getFileName(source.localPath);
			pathInfo.path=source.localPath;
			Message msg = new Message();
			msg.obj=pathInfo;
			if (mediaType==PHOTO_TYPE)
			{
				msg.what=0;			
			}
			else
			{
				msg.what=1;
				
			}
			saveHandler.sendMessage(msg);
			
			Bitmap bitmap;
			if (mediaType==PHOTO_TYPE){
				bitmap = getPhotoThumbnail(source.localPath);
				}
			else
			{
				bitmap = getVideoThumbnail(source.localPath);
				}
			if (bitmap!=null)
				source.bitmap = bitmap;			
			
			adapter.notifyDataSetChanged();
		}
	}
	
	
	
	/**
	 * Holds the same list object as frames, so changes to frames show after notifyDataSetChanged.
	 * getItem returns the position itself.
	 */
	class GridAdapter extends BaseAdapter 
	{
		private Context context;
		private int layoutId;
		private List<FrameInfo> items;
		private LayoutInflater inflater;

		GridAdapter(Context context, int layoutId, List<FrameInfo> items) {
			this.context = context;
			this.layoutId = layoutId;
			this.items = items;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int arg0) 
		{
			return arg0;
		}

		@Override
		public long getItemId(int arg0)
		{
			return arg0 ;
		}

		/**
		 * Views are recycled through ViewHolder, so the branches below set each widget's state
		 * again on every call; the progress bars run from 0 to 1000.
		 */
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view;
			ViewHolder holder;
			FrameInfo frame = items.get(arg0);
			if (arg1 == null) {
				view = inflater.inflate(layoutId, null);
				holder = new ViewHolder();
				holder.progressBar = (ProgressBar) view.findViewById(R.id.Grid_progressBar1);
				holder.progressBar.setProgress(0);
				holder.progressBar.setMax(1000);
				holder.thumbnail = (ImageView) view.findViewById(R.id.Grid_imageView1);
				holder.label = (TextView) view.findViewById(R.id.Grid_textView1);
				holder.text="";
				view.setTag(holder);
			} else {
				view = arg1;
				holder = (ViewHolder) view.getTag();
			}
			if (frame != null)
			{
				if (frame.bitmap != null) 
				{
					holder.thumbnail.setImageBitmap(frame.bitmap);
				} else 
				{
					// Each frame without a thumbnail decodes the launcher icon again on every
					// getView call.
					Bitmap bit=BitmapFactory.decodeResource(context.getResources(),
							R.mipmap.ic_launcher);
					
					holder.thumbnail.setImageBitmap(bit);
				}
				// Progress widgets appear only for TYPE_REMOTE frames; other frames hide them.
				if (frame.type == FrameInfo.TYPE_REMOTE) 
				{
					holder.progressBar.setVisibility(View.VISIBLE);

					if (frame.downloadState == 2) {// 已经下载了
						holder.progressBar.setProgress(1000);
						holder.label.setVisibility(View.INVISIBLE);
					} else if (frame.downloadState == 1) {// 下载中
						holder.progressBar.setProgress((int)(frame.progress));
						holder.label.setTextColor(Color.BLUE);
						holder.label.setVisibility(View.VISIBLE);
						// The clamp to 10 comes after the bar is set, so it changes only the
						// label, which then shows at least 1%.
						if (frame.progress<10)
							frame.progress=10;
						holder.label.setText(getString(R.string.downloading) + " "+frame.progress / 10 + "%");
					} else {// 未下载
						holder.progressBar.setProgress(0);
						holder.label.setVisibility(View.INVISIBLE);
					}
				} else
				{
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.label.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}

		public class ViewHolder 
		{
			ProgressBar progressBar;
			ImageView thumbnail;
			TextView label;// 同下载有关
			String text;
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("touch", "touch");
		if (gestureDetector.onTouchEvent(event))
		{
		  return true;
		} else
			return false;
	}
	
	/**
	 * BACK goes to exitToList. BACK, MENU and APP_SWITCH all return false without calling super,
	 * so the activity's default handling does not run for them.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			exitToList();
			return false;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_APP_SWITCH:
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Unregistering keeps EventBus from delivering posts to a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	
	@Override
	public boolean onDown(MotionEvent arg0) 
	{
		return false;
	}
	/**
	 * A horizontal travel of more than 50 px decides the direction: right to left shows the next
	 * photo, and left to right shows the previous one.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		 if ((e1.getX() - e2.getX()) > 50 && Math.abs(velocityX) > 0){ 
			 showNext(); 
		 }
		 else if ((e2.getX() - e1.getX()) > 50 && Math.abs(velocityX) > 0){ 
		     showPrevious(); 
		 }
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
