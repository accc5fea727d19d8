/*
 * Drives the audio cache service end to end against a local HTTP server, checking files on disk,
 * cache status, local broadcasts and the foreground state. Setup starts a fresh server and service
 * for each test. Requests go in as start intents and are handled only when the host runs its
 * queued work, so each test alternates queuing with host.run() before it asserts. A Broadcasts
 * receiver registered before the service starts keeps every cache broadcast for the whole test, so
 * counts add up across steps. Saved cache maps are checked by reading their files into a separate
 * map.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    private static final String PKG = "soldevo.xxxtentacionmusic.xxxtentacion.";
    /**
     * Body served for paths ending a.mp3; every other path gets B_BYTES.
     */
    private static final byte[] A_BYTES = new byte[200000];
    private static final byte[] B_BYTES = "b audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private StartExample.Host host = new StartExample.Host();
    private HttpServer server;
    private String a;
    private String b;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws Exception {
        // One non-zero byte makes comparing the saved file with A_BYTES check its content, not
        // only its length.
        A_BYTES[7] = 7;
        // Port 0 lets the system pick a free port, and the base URL below reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each path is answered by its suffix: a.mp3 gets A_BYTES and anything else B_BYTES,
        // page.mp3 is labelled as an HTML page, and missing.mp3 gets status 404 but still sends a
        // body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("a.mp3") ? A_BYTES : B_BYTES;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        b = base + "b.mp3";
        // Registered before START so that no broadcast from the service is missed.
        broadcasts = new Broadcasts(StartExample.cacheBroadcasts());
        // START only queues the request; host.run() lets the service come up before its instance
        // is fetched.
        app.startService(new Intent(PKG + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        host.run();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopServerAndService() {
        host.stop();
        // A delay of 0 means the server waits for no exchange that is still running.
        server.stop(0);
    }

    /**
     * The caller's extras go in first, so FROM_URI is always the given URL even if the extras
     * carry one.
     */
    private void download(String url, Intent extras) {
        app.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtras(extras).putExtra(PKG + "extra.FROM_URI", url));
    }

    /**
     * Reads a saved map file into a new map, so the assertions see what the service wrote to
     * storage rather than its live map.
     */
    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    /**
     * Only a's download carries the autoplay intent, so exactly one test.PLAY broadcast must go
     * out once both downloads have finished.
     */
    @Test
    public void downloadsFillTheCacheFolderAndEndTheForeground() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(a, new Intent().putExtra(PKG + "extra.AUTOPLAY", true).putExtra(PKG + "extra.AUTOPLAY_INTENT", play));
        download(b, new Intent());
        host.run();

        assertArrayEquals(A_BYTES, Files.readAllBytes(Paths.get(service.getItemPath(a))));
        // b is looked up by folder plus last URL segment, which checks that cached files are named
        // after the URL.
        assertArrayEquals(B_BYTES, Files.readAllBytes(Paths.get(service.getCacheDirectory(), "b.mp3")));
        assertTrue(service.isItemCached(a));
        assertTrue(service.isItemCached(b));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(b).status);
        assertEquals(2, broadcasts.of("AudioCache.broadcast.DOWNLOADED").size());
        assertTrue(broadcasts.of("FileDownloader.broadcast.PROGRESS").size() >= 2);
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "test.PLAY".equals(intent.getAction())).count());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URL that is already downloaded is not fetched again: the service answers with one
        // ALREADY_IN_CACHE naming it and still leaves the foreground.
        download(a, new Intent());
        host.run();
        assertEquals(a, broadcasts.only("AudioCache.broadcast.ALREADY_IN_CACHE", "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * missing.mp3 fails on its 404 status and page.mp3 on its HTML content type. Each ends with
     * status ERROR and its own ERROR broadcast.
     */
    @Test
    public void errorStatusAndHtmlPageEndInError() throws Exception {
        String missing = a.replace("a.mp3", "missing.mp3");
        String page = a.replace("a.mp3", "page.mp3");
        download(missing, new Intent());
        download(page, new Intent());
        host.run();

        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isItemCached(page));
        assertEquals(2, broadcasts.of("AudioCache.broadcast.ERROR").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        // Switching to "saved" first makes that the file name the map is later saved under.
        service.switchCache("saved", false);
        download(a, new Intent());
        download(b, new Intent());
        host.run();
        app.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(PKG + "extra.FILENAME", "saved"));
        host.run();
        assertEquals("saved", broadcasts.of("AudioCache.broadcast.SAVED").get(0).getStringExtra(PKG + "extra.FILENAME"));
        assertTrue(readCacheFile("saved").isDownloaded(b));

        // As after a restart of the app: no service, and no map registered under that name.
        String pathOfB = service.getItemPath(b);
        // Stopping and then running the host lets the old service be destroyed before a new one
        // starts.
        host.stop();
        host.run();
        // Clearing the static registry entry forces the new service to read the map from its file.
        AudioCacheService.registerCacheMap("saved", null);
        host = new StartExample.Host();
        app.startService(new Intent(PKG + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        host.run();
        AudioCacheService again = host.service(AudioCacheService.class);
        again.switchCache("saved", false);
        host.run();

        // only() counts across the whole test, so this also requires that the first switch to
        // "saved", made before any file existed, sent no LOADED.
        assertEquals("saved", broadcasts.only("AudioCache.broadcast.LOADED", "extra.FILENAME"));
        assertTrue(again.isItemCached(a));
        // The reloaded map keeps b's stored path, not just its downloaded flag.
        assertEquals(pathOfB, again.getItemPath(b));
    }

    /**
     * The download of a starts while "first" is current, and the switch to "second" comes before
     * host.run() lets it finish. Its result must land in the "first" file and not in the map that
     * is now current.
     */
    @Test
    public void downloadEndingAfterSwitchIsWrittenToItsOwnFile() throws Exception {
        service.switchCache("first", false);
        host.run();
        assertTrue(service.downloadItem(a));
        service.switchCache("second", false);
        host.run();

        // The updater reports writing the finished item, using its URL as the key.
        assertEquals(a, broadcasts.only("AudioCacheUpdater.broadcast.SAVED", "extra.KEY"));
        assertEquals(a, broadcasts.only("AudioCache.broadcast.DOWNLOADED", "extra.FROM_URI"));
        AudioCacheMap first = readCacheFile("first");
        assertTrue(first.isDownloaded(a));
        assertArrayEquals(A_BYTES, Files.readAllBytes(Paths.get(first.getPath(a))));
        // The new current map does not gain a from the old download.
        assertFalse(service.isItemCached(a));
        assertTrue(shadowOf(service).isForegroundStopped());

        // With the URL in the new current map too, autoplay and DOWNLOADED still come once.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // b starts under "second". The switch to "third" and the QUEUED status then give the new
        // current map an entry for b as well.
        assertTrue(service.startDownload(b, false, true, play));
        service.switchCache("third", false);
        service.setItemStatus(b, CacheItem.Status.QUEUED);
        host.run();

        // Two in all, one for a above and one for b, so b's finish is reported once even though
        // two maps hold it.
        assertEquals(2, broadcasts.of("AudioCache.broadcast.DOWNLOADED").size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "test.PLAY".equals(intent.getAction())).count());
        assertTrue(service.isItemCached(b));
        // b is recorded in "second", the map current when its download began, while the current
        // map also shows it cached.
        assertTrue(readCacheFile("second").isDownloaded(b));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The current map has a downloaded, and the "other" file has a only READY and b downloaded at
     * a path. Loading that file with MERGE_AND_DELETE must fold it into the current map.
     */
    @Test
    public void mergeAndDeleteLoadMergesOtherFileIntoCurrent() throws Exception {
        service.switchCache("current", false);
        host.run();
        service.cacheMap.setPath(a, "/music/a.mp3");
        service.setItemDownloaded(a, true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(a, CacheItem.Status.READY);
        other.setPath(b, "/music/b.mp3");
        other.setDownloaded(b, true);
        try (FileOutputStream out = app.openFileOutput("other", 0)) {
            other.write(out);
        }
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(PKG + "extra.FILENAME", "other").putExtra(PKG + "extra.MERGE_AND_DELETE", true));
        host.run();

        assertEquals("other", broadcasts.only("AudioCache.broadcast.LOADED", "extra.FILENAME"));
        // a stays cached: the READY entry from the other file does not lower its status.
        assertTrue(service.isItemCached(a));
        assertEquals("/music/b.mp3", service.getItemPath(b));
        assertTrue(service.isItemCached(b));
        // After the merge the other file is removed, a notfound_other flag is set in the service
        // preferences, and no map stays registered under "other".
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
        assertNull(AudioCacheService.getCacheMap("other"));
        assertTrue(AudioCacheService.getCacheMap("current").isDownloaded(b));
    }
}
