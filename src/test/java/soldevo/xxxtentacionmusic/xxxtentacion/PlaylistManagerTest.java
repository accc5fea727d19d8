/*
 * Exercises the playlist manager service through start intents: saving, loading, expanding from
 * resource arrays, failures, cancelling and stored status queries. Setup registers a receiver for
 * five manager broadcasts and seeds the loaded playlist with one track, a position and a repeat
 * mode. Each request is then queued with startService and handled when the host runs. The receiver
 * keeps every broadcast of the test, so later steps pick out a particular one by its index in
 * of(). Status is read through PlaylistManager.getStatus, which the last test shows answers from a
 * stored preference.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Request and broadcast actions are this prefix plus "action." or "broadcast.", while extras
     * use the fixed EXTRA prefix.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final StartExample.Host host = new StartExample.Host();
    private Broadcasts broadcasts;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets the filter match broadcasts that carry it as well as
        // those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        broadcasts = new Broadcasts(filter);
        // The seed playlist has one track, current index 0, position 1234 and repeat mode 2, and
        // the save and load round trip must keep these values.
        Playlist.Expander expander = new Playlist.Expander("mine", "My playlist")
                .addTracks(new String[] {"first.mp3"}, new String[] {"First"}, new String[] {"The first"}, new String[] {"audio"});
        expander.currentIndex = 0;
        expander.currentPosition = 1234L;
        expander.repeatMode = 2;
        PlaylistManager.setLoadedPlaylist(expander.build());
    }

    @After
    public void stop() {
        host.stop();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name).setClass(app, PlaylistManager.class);
    }

    /**
     * startService only queues the intent; host.run() lets the manager handle it before the
     * assertions read broadcasts.
     */
    private void run(Intent intent) throws Exception {
        app.startService(intent);
        host.run();
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(app);
    }

    @Test
    public void savesLoadsAndExpandsPlaylist() throws Exception {
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("list", broadcasts.only("PLAYLIST_SAVED", "PlaylistManager.extra.FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the loaded playlist makes sure the fields checked below come from the file.
        PlaylistManager.setLoadedPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "list"));
        assertEquals("mine", broadcasts.only("PLAYLIST_LOADED", "PlaylistManager.extra.PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("My playlist", loaded.title);
        assertEquals("The first", loaded.tracks.get(0).description);
        assertEquals(1234L, loaded.currentPosition);
        assertEquals(2, loaded.repeatMode);
        // A fresh load sets status FRESH and hands the very same object to the audio service.
        assertEquals(PlaylistStatus.FRESH, status());
        assertSame(loaded, AudioService.currentPlaylist);

        // Expanding adds tracks from four parallel resource arrays and, with SAVE_AFTER_EXPANDING,
        // saves the result to "list" again.
        run(action("EXPAND").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
        assertEquals("mine", broadcasts.only("PLAYLIST_EXPANDED", "PlaylistManager.extra.PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        // Three tracks, with first.mp3 still first and entry 1 of track_files at index 2, show
        // that resource tracks go after the existing one.
        assertEquals(3, expanded.tracks.size());
        assertEquals("first.mp3", expanded.tracks.get(0).file);
        assertEquals(app.getResources().getStringArray(R.array.track_files)[1], expanded.tracks.get(2).file);
        assertEquals(1234L, expanded.currentPosition);
        // The playlist loaded earlier still has its one track, so expanding builds a new playlist
        // object.
        assertEquals(1, loaded.tracks.size());
        assertSame(expanded, AudioService.currentPlaylist);
        // The second PLAYLIST_SAVED comes from the save after expanding.
        assertEquals(2, broadcasts.of("PLAYLIST_SAVED").size());
        assertEquals(PlaylistStatus.SAVED, status());

        // Reading the file back confirms that the three expanded tracks were written.
        Playlist.Storage storage = new Playlist.Storage();
        storage.read(app, "list");
        assertEquals(3, new Playlist(storage, app).tracks.size());
    }

    @Test
    public void failedRequestsSayWhy() throws Exception {
        // A file that does not exist is reported as NOT_FOUND on PLAYLIST_NOT_LOADED, while an
        // empty name goes out as ERROR with ERROR_LOADING.
        run(PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", broadcasts.only("PLAYLIST_NOT_LOADED", "PlaylistManager.extra.STATUS"));

        run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", broadcasts.only("ERROR", "PlaylistManager.extra.STATUS"));

        // A file whose content is not a saved playlist also gives ERROR_LOADING, this time on
        // PLAYLIST_NOT_LOADED; get(1) skips the NOT_FOUND one above.
        try (FileOutputStream out = app.openFileOutput("garbled", 0)) {
            out.write("yesterday\n".getBytes("UTF-8"));
        }
        run(PlaylistManager.createLoadIntent(app, "garbled"));
        assertEquals("ERROR_LOADING", broadcasts.of("PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));

        // Waiting 20 ms before a load that accepts at most 10 ms of age makes the file stale. This
        // is the third PLAYLIST_NOT_LOADED, hence get(2).
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        Thread.sleep(20);
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", broadcasts.of("PLAYLIST_NOT_LOADED").get(2).getStringExtra(EXTRA + "STATUS"));

        // With no playlist loaded, SAVE fails with ERROR_SAVING as the second ERROR broadcast, and
        // the status records it.
        PlaylistManager.setLoadedPlaylist(null);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals("ERROR_SAVING", broadcasts.of("ERROR").get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    /**
     * Runs its own service instance with the worker looper paused, so LOAD and CANCEL are both
     * delivered before the worker handles either. The load must then end as CANCELLED_LOADING,
     * leaving the loaded playlist untouched.
     */
    @Test
    public void cancelStopsLoadStillQueued() throws Exception {
        // A saved "list" exists, so the load would succeed if it were not cancelled.
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        Playlist before = PlaylistManager.getLoadedPlaylist();
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        // The worker looper is read from the service's private field so that it can be paused.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        shadowOf(worker).pause();
        manager.withIntent(PlaylistManager.createLoadIntent(app, "list")).startCommand(0, 1);
        manager.withIntent(action("CANCEL")).startCommand(0, 2);
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", broadcasts.only("ERROR", "PlaylistManager.extra.STATUS"));
        assertSame(before, PlaylistManager.getLoadedPlaylist());
        // Destroyed here because this instance is not managed by the host.
        manager.destroy();
    }

    /**
     * With nothing stored the status is UNKNOWN. Each status name is then written to the manager's
     * preferences, and every query must answer from it, with EXPANDING counting as both loading
     * and saving.
     */
    @Test
    public void statusQueriesAnswerFromStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            app.getSharedPreferences("soldevo.xxxtentacionmusic.xxxtentacion.Audioplayer_1591345142_9b7f24077f.PlaylistManager", 0)
                    .edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            assertEquals(stored == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app));
            assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                    PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                    PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
