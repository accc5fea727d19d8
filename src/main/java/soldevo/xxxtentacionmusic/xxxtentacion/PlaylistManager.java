package soldevo.xxxtentacionmusic.xxxtentacion;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Broadcast actions below are built from this prefix, so receivers must match the full
     * prefixed strings.
     */
    private static final String ACTION_PREFIX = "soldevo.xxxtentacionmusic.xxxtentacion.Audioplayer_1591345142_9b7f24077f.PlaylistManager."; //$NON-NLS-1$

    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD"; //$NON-NLS-1$

    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND"; //$NON-NLS-1$

    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE"; //$NON-NLS-1$

    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL"; //$NON-NLS-1$

    private static final String SHARED_PREFS_NAME ="soldevo.xxxtentacionmusic.xxxtentacion.Audioplayer_1591345142_9b7f24077f.PlaylistManager"; //$NON-NLS-1$
    private static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;

    public static final String EXTRA_FILENAME =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    static final String EXTRA_FILES_RES_ID =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_TITLES_RES_ID =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    static final String EXTRA_STATUS =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

    static final String EXTRA_PLAYLIST_ID =
            "soldevo.xxxtentacionmusic.xxxtentacion.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

    private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
        + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED"; //$NON-NLS-1$

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR"; //$NON-NLS-1$

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the IntentService worker thread; cancellation written on one must be
     * seen by the other.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Storage playlistFile;
    private volatile Playlist.Expander expander;
    /**
     * Only ever set to true, so once a cancel arrives it holds for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /** The playlist most recently loaded or expanded by this Service. */
    private static Playlist loadedPlaylist;

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent to use in invoking startService()
     * to load a Playlist in the Service.
     *
     * @param context
     *            The Context within which this Service is running.
     *
     * @param filename
     *            the InternalStorage filename of the playlist file to load and read.
     */
    static Intent createLoadIntent(final Context context,
                                       final String filename) {
        // The explicit component means the intent reaches only this service, whatever the action
        // string.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off; the one-day default in onHandleIntent applies only when this
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename
     *            the InternalStorage filename of the playlist file to read.
     *
     * @param maxAgeMillisecs
     *            the maximum number of milliseconds old that the file can be. If
     *            older, it will not be read, and a value of null will be returned.
     *            If maxAgeMillisecs is 0, or negative (< 0), the age of the file
     *            is not checked.
     *
     * @return the new playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.Storage();
        try {
            // Time is taken before the read, so a slow read does not count toward the file's
            // age.
            final long nowInMillisecs = System.currentTimeMillis();
            playlistFile.read(
                    this, filename);
            if (playlistFile.isCancelled()
                    || (playlistFile.state == Playlist.Storage.State
                                        .FAILED)) {
                // Cancelled or failed: no playlist.
            } else {
                long ageMillisecs =
                        nowInMillisecs - playlistFile.savedAtMillis;
                // Age is checked only for a positive limit, and a negative age (saved time in
                // the future) also counts as stale. Example: limit 86400000 and file saved
                // 90000000 ms ago gives STALE.
                if ((maxAgeMillisecs > 0L)
                        && ((ageMillisecs < 0L)
                            || (ageMillisecs > maxAgeMillisecs))) {
                    // Too old.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist =
                            new Playlist(
                                            playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify AudioService that the playlist was loaded.
                    AudioService.notifyPlaylistLoaded(loadedPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Gets the status of the background work that was most-recently-requested.
     *
     * @param context a Context, such as the application Context or an Activity Context.
     * @return the status of the most-recent request
     */
    static PlaylistStatus getStatus(
                                                    final ContextWrapper context) {
        // Returns UNKNOWN when no status was ever saved; a stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus pref_status =
                PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(SHARED_PREFS_NAME,
                                             SHARED_PREFS_MODE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String stringStatus =
                        settings.getString(PREF_STATUS,
                                           PlaylistStatus.UNKNOWN.name());
                pref_status =
                        PlaylistStatus.valueOf(stringStatus);
            }
        }
        return pref_status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * EXTRA_STATUS carries the current field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Stores a status in SharedPreferences under the given preference name.
     *
     * @param preferenceName the preference key
     * @param status the new status
     */
    private void saveStatus(
                                             final String preferenceName,
                                             final PlaylistStatus status) {
        SharedPreferences settings =
                this.getSharedPreferences(SHARED_PREFS_NAME,
                                          SHARED_PREFS_MODE);
        if (settings != null) {
            SharedPreferences.Editor prefsEd =
                    settings.edit();
            if (prefsEd != null) {
                prefsEd.putString(preferenceName,
                                  status.name());
                // commit writes synchronously, so getStatus called right after sees the new value;
                // this runs on the worker thread for every call in onHandleIntent.
                prefsEd.commit();
            }
        }
    }

    /**
     * Sets the application-wide copy of the playlist.
     *
     * @param playlist the new playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist the playlist to save
     * @param filename the filename as which to save it
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist here means nothing has been loaded or set yet; an empty filename is
        // rejected like a null one.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the write starts: onDestroy leaves the storage alone while the
        // status is SAVING, so a write is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.Storage(playlist);
        try {
            // Save the playlist for later use.
            playlistFile.write(this, filename);
            // Save the status in SharedPreferences:
            // this ensures the most-recent-playlist-request
            // can be monitored from any Service or Activity,
            // even after an Activity or background-Service
            // instance has been killed and restarted.
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that the playlist was saved. The original caller
            // can choose to listen for that broadcast, or not.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field used by broadcasts and the persisted copy
     * read by getStatus stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the status in SharedPreferences:
        // this ensures the most-recent-playlist-request
        // can be monitored from any Service or Activity,
        // even after an Activity or background-Service
        // instance has been killed and restarted.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These read the persisted status, not the field, so they work from any component without a
     * running service instance.
     */
    static boolean isExpanding(
                                                       final ContextWrapper
                                                               context) {
        return (getStatus(
                          context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(
                                                                final ContextWrapper
                                                                        context) {
        PlaylistStatus status =
                getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(
                                                               final ContextWrapper
                                                                       context) {
        PlaylistStatus status =
                getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled on destroy, but not while saving, so a
        // save in progress is allowed to finish.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
                && ((playlistFile.state == Playlist.Storage.State
                                    .PENDING)
                        || (playlistFile.state == Playlist.Storage.State
                                                        .RUNNING)
                        )) {
            playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if ((expander != null)
                && ((expander.state == Playlist.Expander.State.PENDING)
                    || (expander.state == Playlist.Expander.State.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only if the extra is missing.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a successful read: the playlist is then neither published
                // nor announced as loaded.
                if (cancelled
                    || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast a different Intent depending on the result.
                    // Broadcast the playlist in the Intent returned, The original caller
                    // can choose to listen for that broadcast, or not.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Publish before broadcasting so receivers that call getLoadedPlaylist see
                    // the new playlist.
                    PlaylistManager.setLoadedPlaylist(playlist);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // goes in the intent to tell receivers why nothing was loaded.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, this.status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static playlist, so a load or setLoadedPlaylist must have
                // happened first; otherwise this reports ERROR_EXPANDING with no id.
                final Playlist playlist = PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id extra must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding =
                            (!"".equals(filename))
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // Get this App's Resources.
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.Expander(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Transfer existing playlist data:
                            expander.tracks = playlist.tracks;
                            expander.currentPosition = playlist.currentPosition;
                            expander.currentIndex = playlist.currentIndex;
                            expander.repeatMode = playlist.repeatMode;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                                  .build();
                        }
                    }
                    // Cancellation is checked before success, so a cancel during addTracks or
                    // build discards the new playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService that the playlist was expanded.
                        AudioService.notifyPlaylistExpanded(newPlaylist);

                        // Broadcast the playlist in the Intent returned, The original caller
                        // can choose to listen for that broadcast, or not.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publish before broadcasting so receivers see the expanded playlist
                        // through getLoadedPlaylist.
                        PlaylistManager.setLoadedPlaylist(newPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                        // Saving follows the EXPANDED broadcast, so the persisted status moves on
                        // to SAVING and then SAVED or ERROR_SAVING afterwards.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist =
                        PlaylistManager.getLoadedPlaylist();
                String filename =
                        workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Stopping the service in onStartCommand() will
                // call onDestroy()
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // Cancel is handled here on the main thread because onHandleIntent handles one intent at a
        // time; a queued cancel would run only after the work it is meant to stop.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
