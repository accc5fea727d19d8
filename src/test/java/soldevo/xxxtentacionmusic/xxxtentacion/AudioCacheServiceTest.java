/*
 * Robolectric tests that start AudioCacheService with its START intent, act on it directly,
 * through its binder or with further intents, then check its items, its files on disk and the
 * broadcasts it sent. Each test gets a fresh service and broadcast recorder from the setup method
 * and ends with the host stopped, so no items or files carry over from one test to the next. Most
 * tests run the host after acting so that queued work is done before the assertions.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names passed to the service are built by putting this prefix in front of a
     * short name.
     */
    private static final String PKG = "soldevo.xxxtentacionmusic.xxxtentacion.";
    private static final String A = "http://127.0.0.1:1/music/a.mp3";
    private static final String B = "http://127.0.0.1:1/music/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartExample.Host host = new StartExample.Host();
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void startService() throws Exception {
        // Recording starts before the service is started, so broadcasts sent during startup are
        // also captured.
        broadcasts = new Broadcasts(StartExample.cacheBroadcasts());
        app.startService(new Intent(PKG + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        host.run();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void stopService() {
        host.stop();
    }

    /**
     * Gives the service a cached item without any network use. It writes a three-byte file at the
     * path the service derives from the URL, records that path in the cache map and marks the item
     * downloaded.
     */
    private File downloaded(String url) throws IOException {
        File file = new File(service.getCacheDirectory(), AudioCacheService.getItemFileNameFromPath(url));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        service.cacheMap.setPath(url, file.getPath());
        service.setItemDownloaded(url, true);
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItems() throws Exception {
        // onBind returns a ServiceBinder, whose generic type is lost at runtime; that is why the
        // unchecked cast is suppressed.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemStatus(A, CacheItem.Status.QUEUED);
        bound.setItemProgress(A, 10);
        bound.setItemProgressAndStatus(B, 40, CacheItem.Status.DOWNLOADING);
        File b = downloaded(B);
        host.run();

        assertEquals(CacheItem.Status.QUEUED, bound.getItem(A).status);
        assertEquals(10, bound.getItem(A).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, bound.getItem(B).status);
        assertEquals(40, bound.getItem(B).progress);
        assertTrue(bound.containsItem(A));
        assertFalse(bound.containsItem("http://127.0.0.1:1/other.mp3"));
        assertFalse(bound.isItemCached(A));
        assertTrue(bound.isItemCached(B));
        // A has no file, so its path is the empty string, while B's path is the file written by
        // downloaded.
        assertEquals("", bound.getItemPath(A));
        assertEquals(b.getPath(), bound.getItemPath(B));
        assertEquals("b.mp3", bound.getItemFileName(B));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath(),
                bound.getCacheDirectory());

        List<Intent> changes = broadcasts.of("AudioCache.broadcast.STATUS_CHANGE");
        // Exactly two status changes are expected: A to QUEUED and B to DOWNLOADING. The
        // progress-only update and marking B downloaded add none.
        assertEquals(2, changes.size());
        assertEquals(A, changes.get(0).getStringExtra(PKG + "extra.FILE"));
        assertEquals("QUEUED", changes.get(0).getStringExtra(PKG + "extra.STATUS"));
        assertEquals(B, changes.get(1).getStringExtra(PKG + "extra.FILE"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(PKG + "extra.STATUS"));
    }

    @Test
    public void deleteIntentDeletesDownloadedFileOnly() throws Exception {
        File a = downloaded(A);
        service.setItemStatus(A, CacheItem.Status.DOWNLOADED);
        // Both deletes are sent, but only A is downloaded; B was never added, so it gets no
        // DELETED broadcast.
        app.startService(new Intent(PKG + "AudioCache.action.DELETE").setClass(app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", A));
        app.startService(new Intent(PKG + "AudioCache.action.DELETE").setClass(app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", B));
        host.run();

        assertFalse(a.exists());
        assertFalse(service.isItemCached(A));
        // The deleted item stays in the map, reset to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(A).status);
        assertEquals(A, broadcasts.only("AudioCache.broadcast.DELETED", "extra.FROM_URI"));
        assertFalse(service.containsItem(B));

        // A delete that ends after the service is destroyed still resets its item and reports.
        File b = downloaded(B);
        // The map is held here so that it can still be checked after the service is stopped.
        AudioCacheMap map = service.cacheMap;
        assertTrue(service.deleteItem(B));
        host.stop();
        // Idling the main looper lets the delete finish after destroy. Its broadcast brings the
        // DELETED count to two.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(b.exists());
        assertFalse(map.isDownloaded(B));
        assertEquals(2, broadcasts.of("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void itemPastMapSizeEvictsEldestAndDeletesItsFile() throws Exception {
        File a = downloaded(A);
        // These URLs are added after A, so the map holds one more than the default size. The
        // eldest entry, A, is evicted, its file is deleted and its path is reported, while 0.mp3
        // stays.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1:1/" + i + ".mp3", CacheItem.Status.READY);
        }
        host.run();

        assertFalse(service.containsItem(A));
        assertTrue(service.containsItem("http://127.0.0.1:1/0.mp3"));
        assertFalse(a.exists());
        assertEquals(a.getPath(), broadcasts.only("AudioCache.broadcast.DELETED", "extra.TO_PATH"));
    }

    @Test
    public void noConnectionMeansNoDownloadAndNoForeground() throws Exception {
        // The main looper is idled so the connectivity receiver has run before downloadItem is
        // called.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertFalse(service.downloadItem(A));
            assertNull(shadowOf(app).getNextStartedService());
            assertNull(shadowOf(service).getLastForegroundNotification());
        } finally {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(NetworkChecker.isAvailable());
    }

    @Test
    public void missingOrUnreadableCacheFileEndsInError() throws Exception {
        // The first case has no file at all; this one writes a file whose line is not a valid
        // cache line.
        try (FileOutputStream out = app.openFileOutput("unreadable", 0)) {
            out.write("not\ta cache line\n".getBytes("UTF-8"));
        }
        service.switchCache("never-written", false);
        host.run();
        service.switchCache("unreadable", false);
        host.run();

        // Each failed switch gives one AudioCache error. The loader reports the missing file as
        // FILE_NOT_FOUND and the bad content as ERROR.
        assertEquals(2, broadcasts.of("AudioCache.broadcast.ERROR").size());
        assertEquals(1, broadcasts.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
        assertEquals(1, broadcasts.of("AudioCacheLoader.broadcast.ERROR").size());
    }
}
