/*
 * Drives the media browser from Brow_Select into Grid_View_Ex. It covers photos and videos on the
 * phone, card photos listed over HTTP, and, for chip type 4, card photos listed through wifination
 * and downloaded through DownLoad_GK. It also covers remote photos kept from earlier downloads.
 * browseType, icType and ready in MyApp pick the source before browse runs. An HttpServer plays
 * the card's web server: missing turns photo requests into 404s, and hold makes them wait for
 * release for up to two seconds. Checks that follow a listing or a download wait through
 * Support.until.
 */
package com.dormenix.wifi_camera;

import static com.dormenix.wifi_camera.Support.field;
import static com.dormenix.wifi_camera.Support.next;
import static com.dormenix.wifi_camera.Support.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrerix.jh_camera_wifi.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private MyApp app;
    private byte[] jpeg;
    private HttpServer camera;
    /**
     * Every held photo request waits on this latch, and counting it down once releases all of
     * them.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * hold and missing are read on the server's threads, which is why they are volatile.
     */
    private volatile boolean hold;
    private volatile boolean missing;

    @Before
    public void setUp() throws Exception {
        app = MyApp.getInstance();
        // Creates the photo and video folders that the tests write into.
        app.createMediaDirs();
        // This is a real JPEG from the app's assets, so thumbnails and full images can be decoded.
        try (InputStream in = app.getAssets().open("english_left_jh_new.jpg")) {
            jpeg = in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        // A request still held when the test ends is released before the server stops.
        release.countDown();
        // stop(0) closes the server without waiting for open exchanges to finish.
        if (camera != null) camera.stop(0);
    }

    /** The camera's web server on 127.0.0.1:18234: a listing page under /sd1/PHOTO and its photos. */
    private void serveCard(final String... names) throws Exception {
        camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 18234), 0);
        camera.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/sd1/PHOTO")) {
                // The page also carries a link to the parent folder, as a directory listing would.
                StringBuilder page = new StringBuilder("<html><body><a href=\"/sd1/\">Parent Folder</a>");
                for (String n : names) page.append("<a href=\"/sd1/PHOTO/").append(n).append("\">").append(n).append("</a>");
                body = page.append("</body></html>").toString().getBytes();
            } else if (missing) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                body = jpeg;
                if (hold) {
                    // The request waits for release for at most 2 s and then still answers 200
                    // with the photo.
                    try {
                        release.await(2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // If interrupted, the exchange is left unanswered.
                        return;
                    }
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        camera.start();
    }

    private Grid_View_Ex browse(int button) throws Exception {
        final Brow_Select brow = Robolectric.buildActivity(Brow_Select.class).setup().get();
        brow.findViewById(button).performClick();
        // The listing may complete later, so this waits for Grid_View_Ex to be started, and below
        // it waits for the grid's adapter.
        until(() -> shadowOf(brow).peekNextStartedActivity() != null);
        Intent intent = shadowOf(brow).getNextStartedActivity();
        assertEquals(Grid_View_Ex.class.getName(), intent.getComponent().getClassName());
        final Grid_View_Ex grid = Robolectric.buildActivity(Grid_View_Ex.class, intent).setup().get();
        until(() -> ((GridView) grid.findViewById(R.id.gridView1)).getAdapter() != null);
        return grid;
    }

    private static GridView cells(Grid_View_Ex grid) {
        return grid.findViewById(R.id.gridView1);
    }

    private static String title(Grid_View_Ex grid) {
        return ((TextView) grid.findViewById(R.id.Brow_Title)).getText().toString();
    }

    private static MotionEvent at(float x) {
        long t = SystemClock.uptimeMillis();
        // This event serves only as one end of a fling that is passed straight to onFling.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 100, 0);
    }

    private static void back(android.app.Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The phone's photos with thumbnails, full size, flings with toasts at the ends, videos, Back. */
    @Test
    @SuppressWarnings("unchecked")
    public void phoneMediaAreListedAndShown() throws Exception {
        Files.write(new File(app.photoDir, "a.jpg").toPath(), jpeg);
        Files.write(new File(app.photoDir, "b.jpg").toPath(), jpeg);
        Files.write(new File(app.videoDir, "c.mp4").toPath(), new byte[64]);
        // Source 0 is the phone. setupMode makes Back from Brow_Select return to Setup_Activity,
        // which the end of the test checks.
        app.browseType = 0;
        app.setupMode = true;

        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        assertEquals(2, cells(grid).getAdapter().getCount());
        assertEquals("Phone photos", title(grid));
        // The asset JPEG gives the first cell a decoded thumbnail.
        assertNotNull(((List<FrameInfo>) field(grid, "frames")).get(0).bitmap);
        cells(grid).performItemClick(null, 0, 0);
        View full = grid.findViewById(R.id.Brow_imageView1);
        assertEquals(View.VISIBLE, full.getVisibility());
        // Leftward flings (x 300 to 100, negative velocity) step forward. The first moves from a
        // to b, and the second finds no next photo and shows a toast.
        grid.onFling(at(300), at(100), -1000, 0);
        grid.onFling(at(300), at(100), -1000, 0);
        assertEquals("This is the last one", ShadowToast.getTextOfLatestToast());
        // Two rightward flings go back to a, then show the first-one toast.
        grid.onFling(at(100), at(300), 1000, 0);
        grid.onFling(at(100), at(300), 1000, 0);
        assertEquals("This is the first one", ShadowToast.getTextOfLatestToast());
        // The first Back only hides the full image, and the second leaves the grid.
        back(grid);
        assertEquals(View.INVISIBLE, full.getVisibility());
        back(grid);
        assertEquals(Brow_Select.class.getName(), next(grid));

        grid = browse(R.id.imageVideoBtnA);
        assertEquals("Phone videos", title(grid));
        cells(grid).performItemClick(null, 0, 0);
        assertEquals(VideoSurfaceDemo.class.getName(), next(grid));
        assertEquals(new File(app.videoDir, "c.mp4").getPath(), app.videoPath);
        VideoSurfaceDemo video = Robolectric.buildActivity(VideoSurfaceDemo.class).setup().get();
        back(video);
        assertEquals(Grid_View_Ex.class.getName(), next(video));
        Brow_Select brow = Robolectric.buildActivity(Brow_Select.class).setup().get();
        back(brow);
        assertEquals(Setup_Activity.class.getName(), next(brow));
    }

    /** A long press asks, OK deletes the file and its cell; the title says when none are left. */
    @Test
    public void longPressDeletes() throws Exception {
        final File photo = new File(app.photoDir, "a.jpg");
        Files.write(photo.toPath(), jpeg);
        app.browseType = 0;
        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        GridView cells = cells(grid);
        // The listener is called directly, as a long press on cell 0 would call it.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !photo.exists());
        assertEquals(0, cells.getAdapter().getCount());
        assertEquals("Phone photos   No files", title(grid));
    }

    /** The card's listing is fetched; a tap after a failed one downloads and registers a photo, the next opens it. */
    @Test
    public void cardOverHttpListsAndDownloads() throws Exception {
        serveCard("IMG0001.JPG", "clip.mp4", "old.AVI", "notes.txt", "ab");
        // With chip type 2, the card as source and ready set, the listing is fetched from the HTTP
        // server.
        MyApp.icType = 2;
        app.browseType = 2;
        app.ready = true;
        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        assertEquals("Card photos", title(grid));
        // Three of the five names end up in remotePhotos, with IMG0001.JPG first.
        assertEquals(3, app.remotePhotos.size());
        assertEquals("IMG0001.JPG", app.remotePhotos.get(0).label);

        final FrameInfo frame = app.remotePhotos.get(0);
        missing = true;
        cells(grid).performItemClick(null, 0, 0);
        // The tap sets state 1, and the 404 brings it back to 0, ready for another try.
        assertEquals(1, frame.downloadState);
        until(() -> frame.downloadState == 0);
        missing = false;
        cells(grid).performItemClick(null, 0, 0);
        until(() -> frame.downloadState == 2);
        // The saved name is the Wi-Fi ssid, an underscore, then the card's file name.
        File saved = new File(app.remotePhotoDir, app.ssid + "_IMG0001.JPG");
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
        View cell = cells(grid).getAdapter().getView(0, null, cells(grid));
        // Progress runs on a scale of 1000, so 1000 means the download finished.
        assertEquals(1000, ((ProgressBar) cell.findViewById(R.id.Grid_progressBar1)).getProgress());
        // The saved file is also registered with the media store, with its path in the _data
        // column.
        assertEquals(saved.getPath(), shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_data"));
        assertNotNull(frame.bitmap);
        cells(grid).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.Brow_imageView1).getVisibility());

        // With the server gone, the next listing fails and leaves an empty grid.
        camera.stop(0);
        camera = null;
        grid = browse(R.id.imagePhotoBtnA);
        assertEquals(0, cells(grid).getAdapter().getCount());
        assertEquals("Card photos   No files", title(grid));
    }

    /** With the card not ready, the photos downloaded before are listed from Remote-Photo. */
    @Test
    public void cardNotReadyListsEarlierDownloads() throws Exception {
        // Only the .jpg is listed; the .txt beside it is skipped.
        Files.write(new File(app.remotePhotoDir, "1234_a.jpg").toPath(), jpeg);
        Files.write(new File(app.remotePhotoDir, "notes.txt").toPath(), new byte[1]);
        MyApp.icType = 2;
        app.browseType = 2;
        app.ready = false;
        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        assertEquals(1, cells(grid).getAdapter().getCount());
        assertEquals("1234_a.jpg", app.remotePhotos.get(0).label);
        cells(grid).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.Brow_imageView1).getVisibility());
    }

    /** The chip-type-4 card lists through "GetFiles" events and downloads through DownLoad_GK, failures first. */
    @Test
    public void chipType4CardListsByEventsAndDownloadsOverTcp() throws Exception {
        // Points wifination's card at the temporary folder, whose PHOTO/DSC1.jpg the GetFiles
        // events report.
        System.setProperty("wifination.card", card.getRoot().getPath());
        card.newFolder("PHOTO");
        Files.write(card.newFile("PHOTO/DSC1.jpg").toPath(), jpeg);
        MyApp.icType = 4;
        app.browseType = 2;
        app.ready = true;
        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        assertEquals(1, cells(grid).getAdapter().getCount());
        final FrameInfo frame = app.remotePhotos.get(0);
        assertEquals("DSC1.jpg", frame.label);
        // No GkCamera listens yet, so this download fails and the state returns to 0.
        cells(grid).performItemClick(null, 0, 0);
        until(() -> frame.downloadState == 0);
        File saved = new File(app.remotePhotoDir, app.ssid + "_DSC1.jpg");
        try (GkCamera gk = new GkCamera(jpeg, 4096, 4096, false)) {
            // The headers claim twice the real size, so the camera hangs up early and the download
            // fails.
            gk.total = gk.firstTotal = 2 * jpeg.length;
            cells(grid).performItemClick(null, 0, 0);
            until(() -> frame.downloadState == 0);
        }
        // Neither failure leaves a file behind.
        assertFalse(saved.exists());
        try (GkCamera gk = new GkCamera(jpeg, 4096, 4096, false)) {
            cells(grid).performItemClick(null, 0, 0);
            until(() -> frame.downloadState == 2);
        }
        assertEquals(1000, frame.progress);
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
    }

    /** Back while a download ends: the download leaves the list as it is walked, and the screen still returns. */
    @Test
    public void backWhileADownloadEnds() throws Exception {
        serveCard("a.jpg");
        MyApp.icType = 2;
        app.browseType = 2;
        app.ready = true;
        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        // The download's photo request will now wait until release.
        hold = true;
        cells(grid).performItemClick(null, 0, 0);
        // This thread releases the held download about 200 ms later, while the Back below is being
        // handled, so the download ends as the screen walks its list.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            release.countDown();
        }).start();
        back(grid);
        assertEquals(Brow_Select.class.getName(), next(grid));
    }

    /** A download whose cell moved after a delete is dropped; it never marks the cell now at its old index. */
    @Test
    public void downloadOfShiftedCellIsDropped() throws Exception {
        serveCard("a.jpg", "b.jpg", "c.jpg");
        // Gives a a local copy under the ssid-prefixed name; the long press below deletes a.
        Files.write(new File(app.remotePhotoDir, app.ssid + "_a.jpg").toPath(), jpeg);
        MyApp.icType = 2;
        app.browseType = 2;
        app.ready = true;
        Grid_View_Ex grid = browse(R.id.imagePhotoBtnA);
        FrameInfo b = app.remotePhotos.get(1);
        FrameInfo c = app.remotePhotos.get(2);
        hold = true;
        // Tapping index 1 starts b's download, which waits because hold is set.
        cells(grid).performItemClick(null, 1, 1);
        // Deleting a at index 0 shifts b to 0 and c to 1 while b's download is still waiting.
        cells(grid).getOnItemLongClickListener().onItemLongClick(cells(grid), null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> app.remotePhotos.size() == 2);
        release.countDown();
        final File downloaded = new File(app.remotePhotoDir, app.ssid + "_b.jpg");
        // b's bytes still land on disk; only the marking of the cell is dropped.
        until(() -> downloaded.length() == jpeg.length);
        // The pause gives any late completion time to run before the states are checked.
        Thread.sleep(300);
        until(() -> true);
        assertEquals(1, b.downloadState);
        // c now sits at b's old index 1 and stays untouched, with state 0 and an empty localPath.
        assertEquals(0, c.downloadState);
        assertEquals("", c.localPath);
    }
}
