/*
 * Runs DownLoad_GK against the local GkCamera and checks four things: the request bytes, the
 * progress fractions, the written file, and how the download ends on silence, on hang-up or with
 * no camera. Every DownLoadCallback call is recorded in heard as a string, so each test compares
 * the whole callback sequence in order.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrerix.wifination.DownLoadCallback;
import com.obrerix.wifination.DownLoad_GK;
import com.obrerix.wifination.wifination;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownLoadGkTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Progress goes through String.valueOf, so it compares exactly with the float strings the
     * tests expect.
     */
    private final List<String> heard = new ArrayList<>();

    private DownLoadCallback callback() {
        return new DownLoadCallback() {
            @Override
            public void Fail() {
                heard.add("fail");
            }

            @Override
            public void Progress(float fanFang) {
                heard.add(String.valueOf(fanFang));
            }

            @Override
            public void Sucess(String sName) {
                heard.add("ok " + sName);
            }
        };
    }

    private static byte[] file(int size) {
        byte[] data = new byte[size];
        // Because i * 7 wraps into a byte, the content varies, and a block written to the wrong
        // place would change the saved file.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        return data;
    }

    /** The request carries the session, command, type, name and block size; blocks read in pieces come whole. */
    @Test
    public void requestLayoutAndSplitReads() throws Exception {
        wifination.naInit("2");
        byte[] data = file(10000);
        DownLoad_GK download = new DownLoad_GK();
        download.sDesPath = dir.getRoot() + "/a.jpg";
        // Blocks of 4000 bytes are sent in 100-byte writes, so each block reaches the reader in
        // about 40 pieces that must be joined.
        try (GkCamera camera = new GkCamera(data, 4000, 100, false)) {
            download.DownLoadFile("/PHOTO/a.jpg", callback());
            byte[] req = camera.request;
            int session = wifination.naGetSessionId();
            // Bytes 0-3 hold the session id, little-endian. Bytes 4-7 hold 0x0F, and bytes 8-11
            // hold the type, which is 1 for a photo.
            assertArrayEquals(new byte[]{(byte) session, (byte) (session >> 8), (byte) (session >> 16),
                    (byte) (session >> 24), 0x0F, 0, 0, 0, 1, 0, 0, 0}, Arrays.copyOf(req, 12));
            assertEquals("/PHOTO/a.jpg", new String(req, 12, 12));
            // A zero byte follows the 12-character name.
            assertEquals(0, req[24]);
            // Bytes 268-271 hold 65536 in little-endian order: 00 00 01 00.
            assertArrayEquals(new byte[]{0, 0, 1, 0}, Arrays.copyOfRange(req, 268, 272));
        }
        // 10000 bytes arrive in blocks of 4000: 4000/10000 = 0.4, then 8000/10000 = 0.8, then 1.0.
        assertEquals(Arrays.asList("0.4", "0.8", "1.0", "ok " + download.sDesPath), heard);
        assertArrayEquals(data, Files.readAllBytes(new File(download.sDesPath).toPath()));
    }

    /** A recording is asked for as type 0; a camera that goes silent ends in Fail. */
    @Test
    public void recordingTypeAndSilentCameraFails() throws Exception {
        DownLoad_GK download = new DownLoad_GK();
        download.sDesPath = dir.getRoot() + "/v.avi";
        try (GkCamera camera = new GkCamera(file(5000), 1000, 1000, true)) {
            download.DownLoadFile("/VIDEO/v.AVI", callback());
            assertEquals(0, camera.request[8]);
        }
        // Only the first 1000 of 5000 bytes arrive, which gives 0.2 and then Fail.
        assertEquals(Arrays.asList("0.2", "fail"), heard);
    }

    /** A camera that hangs up before the whole file has come ends in Fail, not in an endless loop. */
    @Test
    public void cameraHangingUpEarlyFails() throws Exception {
        final DownLoad_GK download = new DownLoad_GK();
        download.sDesPath = dir.getRoot() + "/a.jpg";
        try (GkCamera camera = new GkCamera(file(2000), 1000, 1000, false)) {
            // The headers claim 4000 bytes, but only 2000 are sent before the camera closes the
            // connection.
            camera.total = camera.firstTotal = 4000;
            Thread thread = new Thread(() -> download.DownLoadFile("/PHOTO/a.jpg", callback()));
            // The thread is a daemon, so a hung download cannot keep the test JVM running, and
            // join waits at most 5 s before isAlive is checked.
            thread.setDaemon(true);
            thread.start();
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        assertEquals(Arrays.asList("0.25", "0.5", "fail"), heard);
    }

    /** A size first given by a later header is waited for; the same downloader fetches a second file. */
    @Test
    public void sizeFromALaterHeaderAndASecondDownload() throws Exception {
        byte[] data = file(3000);
        DownLoad_GK download = new DownLoad_GK();
        download.sDesPath = dir.getRoot() + "/a.jpg";
        try (GkCamera camera = new GkCamera(data, 1000, 1000, false)) {
            // The first header reports size 0, so its block gives no progress. The next header
            // says 3000, which gives 2000/3000 and then 1.0.
            camera.firstTotal = 0;
            download.DownLoadFile("/PHOTO/a.jpg", callback());
        }
        assertEquals(Arrays.asList(String.valueOf(2000f / 3000f), "1.0", "ok " + download.sDesPath), heard);
        assertArrayEquals(data, Files.readAllBytes(new File(download.sDesPath).toPath()));
        heard.clear();
        download.sDesPath = dir.getRoot() + "/b.jpg";
        // This camera binds the same port again right after the first one closed, which
        // setReuseAddress allows.
        try (GkCamera camera = new GkCamera(data, 3000, 3000, false)) {
            download.DownLoadFile("/PHOTO/b.jpg", callback());
        }
        assertEquals(Arrays.asList("1.0", "ok " + download.sDesPath), heard);
    }

    /** No camera to connect to: Fail, and no file. */
    @Test
    public void unreachableCameraFails() {
        DownLoad_GK download = new DownLoad_GK();
        download.sDesPath = dir.getRoot() + "/a.jpg";
        // Nothing listens on the port, so the connection fails.
        download.DownLoadFile("/PHOTO/a.jpg", callback());
        assertEquals(Arrays.asList("fail"), heard);
        assertTrue(!new File(download.sDesPath).exists());
    }
}
