/*
 * Runs a background service that keeps an in-memory map of audio items keyed by source URI, and
 * hands downloads, cache loads and cache saves to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Their results come back as local broadcasts to four inner
 * receivers. The receivers update item status in the current AudioCacheMap, switch or merge maps,
 * track pending URIs and a count of active downloads, and re-announce events as AudioCache
 * broadcasts. A foreground notification is raised when a download starts and removed when the
 * count drops to zero, at which point unsaved changes are written. onCreate must run before any
 * broadcast or download method, since it creates the broadcast manager, the notification channel
 * and the receivers.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController, so the same operations can be reached through the public methods and
 * through the action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry of maps by cache file name, shared by every instance of this service and
     * created lazily on first registration. It is a ConcurrentHashMap, so it rejects null keys and
     * values, which registerCacheMap filters out first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Size argument for every AudioCacheMap this service creates: in the field initializer, in
     * switchCache and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Name of the cache file the current map belongs to, empty until switchCache sets it.
     * Downloads are tagged with it, and FileDownloaderReceiver compares incoming tags against it
     * to decide which map an event belongs to.
     */
    String currentFileName = "";
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NetworkChecker networkChecker;
    /**
     * Names of the load and save in flight. Each keeps a second job for the same file from
     * starting, and is compared against result broadcasts so that results for other files are
     * ignored.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Load waiting for the running save to finish; cleared when loadCache starts that file or when
     * a saver result starts it.
     */
    private String queuedFileName = "";
    /**
     * URIs handed to FileDownloader or reported as downloading and not yet finished. It is an
     * ArraySet, so adding the same URI twice keeps one entry. It is set back to null whenever it
     * empties, so every reader treats null as empty.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Millisecond timestamps behind hasPendingChanges. lastChangeTime moves on every status change
     * and after a cache load is applied. lastSaveTime moves only on a confirmed save.
     * savingStartTime records when the current save was started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long savingStartTime;

    /**
     * Reports a file deletion from the map as a DELETED broadcast, or as an error broadcast that
     * names the path. It is declared above cacheMap because field initializers run in order, and
     * cacheMap's initializer would otherwise receive null.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Current map. It is replaced by switchCache and by a merge-and-delete load, and set to null
     * in onDestroy, which is why the public accessors check for null. Its status listener is
     * attached in onCreate, because statusListener is declared below and is still null when this
     * initializer runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Count of downloads that hold the foreground notification. It is raised once per download
     * started by startDownload, lowered by the receivers and clamped at zero. When it reaches
     * zero, the service leaves the foreground and saves pending changes.
     */
    private int activeDownloads;
    /**
     * Optional listener that receives each status change after the broadcast; null means none.
     */
    private CacheController.StatusListener externalStatusListener;
    /**
     * Attached to the current map. Every status change stamps lastChangeTime, which makes
     * hasPendingChanges true, then broadcasts STATUS_CHANGE and forwards the change to the
     * external listener.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(filename, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Null or empty names are ignored, and a null map removes the name's entry. The same map may
     * be registered under several names, as the merge-and-delete load does for a moment.
     */
    public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(cacheFileName, cacheMap);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Records in the private preferences file that a cache file was not found or was merged away,
     * under the key notfound_ followed by the file name. apply writes to disk asynchronously.
     */
    private static void saveNotFoundFlag(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name. switchCache and the loader receiver take null to mean that no map
     * for that file is in memory.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFileName);
        }
        return null;
    }

    /**
     * Registers the map under the file name before starting AudioCacheSaver, because the intent
     * carries only the name. A second request for the file already being saved is dropped until a
     * saver result clears savingFileName. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later, and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME", filename);
            savingFileName = filename;
            // Taken before the saver starts, so a change stamped while the save runs is later than
            // this value and stays pending once SAVED copies it into lastSaveTime.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentFileName only when something changed. It is called from
     * onDestroy and whenever the active download count reaches zero.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Both stamps start at 0, so this is false until the first change. Example: after a change at
     * t=1000 and a save started at t=1500, a change at t=1600 keeps this true after SAVED, since
     * lastSaveTime becomes 1500; with no change after 1500 it turns false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so setContentText and setProgress calls persist into the next build.
     * The channel id must match the channel created in onCreate for the notification to appear on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Each call raises activeDownloads by one. Repeated startForeground calls with the same id
     * update the single notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Examples: "dir/sub/track.mp3" gives "track.mp3"; "dir\\track.mp3" gives "track.mp3" because
     * it has no '/'; "track.mp3" is returned unchanged; null gives "". When both separators occur,
     * only the last '/' is used, so "a\\b/c" gives "c".
     */
    static String getItemFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int pathSepIdx = path.lastIndexOf('/');
        if (pathSepIdx < 0) {
            pathSepIdx = path.lastIndexOf('\\');
        }
        if (pathSepIdx >= 0) {
            path = path.substring(pathSepIdx + 1);
        }
        return path;
    }

    /**
     * The set is created lazily, because it is set to null whenever it empties.
     */
    private void addActiveDownload(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName;
     * startSaving also registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Sent directly for downloads handled against the current map, and from
     * AudioCacheUpdaterReceiver once a result has been written into another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI", fromUri);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Makes the map for filename current. With no registered map, it starts from an empty one and
     * asks AudioCacheLoader to fill it. With a registered map, it rebinds this service's listeners
     * and, if asked, merges the outgoing map into it. currentFileName is set last in both cases,
     * after which events tagged with the old name no longer match.
     */
    final void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap old = AudioCacheService.getCacheMap(filename);
        if (old == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            // If a load for this name is already in flight, loadCache returns without starting
            // another. This is the case when the LOADED handler reaches here because no map was
            // registered under the name.
            loadCache(filename);
        } else {
            old.deleteListener = deleteListener;
            old.statusListener = statusListener;
            if (mergeCurrent && cacheMap != null && old != cacheMap) {
                old.mergeFrom(cacheMap);
            }
            cacheMap = old;
        }
        currentFileName = filename;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when the map is null, the URI is null or empty, or
     * the network is down. overrideDeleted skips the cache check, so a cached item is downloaded
     * again.
     */
    public final boolean startDownload(String fromUri, boolean overrideDeleted, boolean autoplay, PendingIntent autoplayActionIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item marked downloaded whose file is no longer on disk falls through and is
            // downloaded again.
            if (!overrideDeleted && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                // Already cached and still on disk
                if ((new File(toPath)).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Only a download handed to FileDownloader counts, since only its end counts down.
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();

                // The path is created from the URI, stored in the map, and read back for TO_PATH,
                // so the downloader writes to the place the map will look.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI", fromUri);
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it started.
                // FileDownloaderReceiver later compares this tag to decide whether
                // AudioCacheUpdater must record the result in another cache file.
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayActionIntent != null) {
                    intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY_INTENT", autoplayActionIntent);
                }
                intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.OVERWRITE", false);
                final ArrayList<String> rejectList = new ArrayList<>();
                rejectList.add("text/html");
                intent.putStringArrayListExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.UNACCEPTABLE_MIME_TYPES", rejectList);
                startService(intent);
                // Recorded after the downloader is started. The DOWNLOADING broadcast adds the
                // same URI again, and the set absorbs the duplicate.
                addActiveDownload(fromUri);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A load for the name already loading is dropped. loadingFileName stays set until a loader
     * result for that name clears it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // Starting the queued file directly satisfies the queue, so the queue is cleared to
            // keep a saver result from starting the same load a second time.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI", fromUri);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no item can be named.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String uriOrFileName, String errorText) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.ERROR_MESSAGE", errorText);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILE", uriOrFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The receivers also use this check, before removing a URI, to decide whether the end of that
     * URI's download should lower activeDownloads.
     */
    final boolean isDownloading(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    public final boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true once a downloaded item with a non-empty key is accepted, even when its stored
     * path is empty. The deletion itself finishes later in FileDeleteTask. The method returns
     * false when the network is unavailable or the item is not marked downloaded.
     */
    public final boolean deleteItem(final String fileName) {
        if (cacheMap != null) {
            if (fileName != null && fileName.length() > 0 && NetworkChecker.isAvailable() && cacheMap.isDownloaded(fileName)) {

                final String path = cacheMap.getPath(fileName);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The map is kept here, since onDestroy may null cacheMap before the
                        // delete ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    map.setDownloaded(fileName, false);
                                    map.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once, and no DELETED
                        // broadcast is sent.
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy the map is null, so this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations; the FILENAME extra identifies the file, not the
     * kind of job.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, not as the enum value.
     */
    private void broadcastStatusChange(String filename, CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.STATUS", status.name());
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI", fromUri);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up what the rest of the service relies on: the broadcast manager used by every
     * broadcast method, the notification channel, the current map with its status listener, and
     * one registration each for the four local receivers and the connectivity receiver. The null
     * checks keep a repeated call from registering a receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id audio_cache matches the one given to the notification builder. Low
            // importance, no badge, lights or vibration, and secret lockscreen visibility keep the
            // download notification quiet and off the lock screen.
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null or AudioCacheMap.EMPTY map is replaced, so that the listener assignment below
        // always has a real map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Register FileDownloader receiver
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register AudioCacheSaver receiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A freshly registered receiver starts with no save or load in flight, so the guards
            // in startSaving and loadCache accept any name.
            savingFileName = "";
        }

        // Register AudioCacheLoader receiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }

        // Register AudioCacheUpdater receiver
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

        // Android delivers CONNECTIVITY_ACTION only to receivers registered at run time.
        if (networkChecker == null) {
            networkChecker = new NetworkChecker();
            registerReceiver(networkChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast arrives while cacheMap is being cleared.
     * The final save is started before cacheMap is nulled, because saveIfChanged reads it. With
     * the saver receiver gone, that save's result is not received here, and lastSaveTime is not
     * advanced.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
		if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        if (networkChecker != null) {
            unregisterReceiver(networkChecker);
            networkChecker = null;
        }

		saveIfChanged();
		if (cacheMap != null) {
            // Detaching the listeners keeps the map, which may still be held in the static
            // registry, from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
		cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
     * when no FILENAME extra is given. SAVE_CACHE with ONLY_IF_CHANGED set skips the save when
     * nothing changed since the last confirmed save. START_NOT_STICKY tells the system not to
     * recreate the service if it is killed with no pending start intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.action.START")) {
        } else if (action.equals("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean ifChanged = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            loadCache(filename);
        } else if (action.equals("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY", false);
            PendingIntent autoplayActionIntent = intent.getParcelableExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, autoplayActionIntent);
        } else if (action.equals("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.action.DELETE")) {
            // DELETE reads the item key from the FROM_URI extra, the same key that downloads use.
            String fileName = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
            deleteItem(fileName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns FileDownloader results into map updates and AudioCache broadcasts. An event is acted
     * on when its cache-file tag matches currentFileName or the current map already has the URI.
     * cacheMap is used without a null check here, because this receiver is unregistered in
     * onDestroy before cacheMap is set to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while a.cache was current finishes after a switch to
            // b.cache. matchesCurrent is false, and the map is updated only if the b.cache map
            // also has the URI.
            boolean matchesCurrent = filename != null && filename.equals(currentFileName);

            if ("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Re-adds the URI, so a download that was not started through startDownload is
                    // still tracked. This does not raise activeDownloads.
                    addActiveDownload(fromUri);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // When AudioCacheUpdater is started below, its SAVED result sends autoplay and
                    // DOWNLOADED, so they are sent here only for a download it does not take.
                    final boolean updaterAnnounces = !matchesCurrent && filename != null && !filename.isEmpty()
                            && toPath != null && !toPath.isEmpty();
                    boolean autoplay = !updaterAnnounces && intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayActionIntent = intent.getParcelableExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY_INTENT");
                        if (autoplayActionIntent != null) {
                            try {
                                autoplayActionIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the URI is removed below, because isDownloading checks
                    // pendingUrls. Computed after the removal, it would be false for every URI not
                    // tagged with the current file.
                    boolean updateActiveDownloadCount = matchesCurrent || isDownloading(fromUri);

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    if (!updaterAnnounces) {
                        broadcastDownloaded(fromUri, toPath);
                    }

                    // Example: with two downloads active, the first to end brings the count to 1
                    // and keeps the notification. The second brings it to 0, saves pending changes
                    // and removes the notification through stopForeground(true).
                    if (updateActiveDownloadCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The download belongs to a cache file that is no longer current.
                // AudioCacheUpdater is started with all the original extras plus KEY and PATH. Its
                // SAVED, CANCELLED or ERROR result comes back to AudioCacheUpdaterReceiver, which
                // then sends autoplay and DOWNLOADED and counts the download down, unless the
                // block above already counted it for the current map.
                if (!matchesCurrent) {
                    final String toPath = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {

                        final Intent updateIntent = new Intent("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra of the DOWNLOADED intent, the autoplay ones included,
                        // then sets the cache-file tag, KEY and PATH explicitly.
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.KEY", fromUri);
                        updateIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Missing byte extras default to 0, and both counts are cast to int for
                // setProgress. Posting under the foreground id replaces that notification, with
                // the downloaded file's name as its text.
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.contains(fromUri))) {
                    long downloadedBytes = intent.getLongExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.TO_PATH");
                    // For example, "dir/track.mp3" is shown as "track.mp3".
                    String toFileName = toPath != null ? getItemFileNameFromPath(toPath) : "";

                    final Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.contains(fromUri))) {
                    // Uses the same pending and count bookkeeping as DOWNLOADED, but starts no
                    // updater and sends no separate broadcast; the status change reports the
                    // cancellation through STATUS_CHANGE.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean updateActiveDownloadCount = matchesCurrent || isDownloading(fromUri);

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (updateActiveDownloadCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on with the URI as FILE. Without
                    // one, the generic error with an empty FILE is sent.
                    String errorText = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.ERROR_MESSAGE");
                    if (errorText != null && errorText.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.ERROR_MESSAGE", errorText);
                        broadcastIntent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    boolean updateActiveDownloadCount = matchesCurrent || isDownloading(fromUri);

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (updateActiveDownloadCount) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A normal load is applied only if its file is still current. A
     * merge-and-delete load folds the current map into the map of another file and then removes
     * that file. Failures clear loadingFileName only for the file being loaded, and an ERROR in
     * merge mode is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        if (filename.equals(currentFileName)) {
                            // With mergeCurrent true, entries added to the interim map while the
                            // file was loading are kept. lastChangeTime is then stamped, so the
                            // merged result counts as a pending change and is written by the next
                            // saveIfChanged.
                            switchCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    } else if (!filename.equals(currentFileName) && filename.length() > 0) {

                        // Acts only when a map is registered under the other file's name;
                        // otherwise the result is ignored.
                        AudioCacheMap old = AudioCacheService.getCacheMap(filename);
                        if (old != null) {
                            old.deleteListener = deleteListener;
                            old.statusListener = statusListener;
                            if (old != cacheMap && cacheMap != null) {
                                old.mergeFrom(cacheMap);
                            }
                            cacheMap = old;
                            // Registering under currentFileName makes the merged map the one
                            // getCacheMap returns for the current file. For a moment it is
                            // registered under both names, until the old name is removed below.
                            registerCacheMap(currentFileName, cacheMap);

                            // Delete file from disk
                            final File f = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete runs in FileDeleteTask, and its result is not
                            // used.
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                    }
                                });
                                task.execute(path);
                            }
                            // The flag is written whether or not the file existed on disk.
                            saveNotFoundFlag(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED is announced with the name of the merged-away file, not with
                            // currentFileName.
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode, a missing file is only recorded with the not-found flag and
                // nothing is broadcast. Otherwise, it is reported as a generic error only if it is
                // the file being loaded.
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    saveNotFoundFlag(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome for the file being saved clears savingFileName, so another save of that file
     * may start, and then starts a load that was waiting in queuedFileName. Results for any other
     * file name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, and only to the time the save
                    // started, so changes made while it ran stay pending. CANCELLED and ERROR leave
                    // the changes pending for the next saveIfChanged.
                    lastSaveTime = savingStartTime;

                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("soldevo.xxxtentacionmusic.xxxtentacion.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the results of AudioCacheUpdater runs, which FileDownloaderReceiver starts for
     * downloads tagged with a cache file that is no longer current. SAVED fires autoplay and
     * broadcasts DOWNLOADED in both of its branches. CANCELLED and ERROR only release a URI that
     * is still pending, and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayActionIntent = intent.getParcelableExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.AUTOPLAY_INTENT");
                        if (autoplayActionIntent != null) {
                            try {
                                autoplayActionIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The URI is still pending only if FileDownloaderReceiver has not counted it
                    // down already, which happens when the current map lacks the URI. Checking
                    // here keeps one download from lowering the count twice.
                    if (isDownloading(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
