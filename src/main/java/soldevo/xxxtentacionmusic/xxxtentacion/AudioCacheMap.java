/*
 * Keeps the cache index in a LinkedHashMap bounded by maxSize. Setters add an item for an unknown
 * key, which can evict the eldest one and delete its downloaded file on an AsyncTask; getters
 * return copies or an empty item and never add one. Mutations hold the map's lock, and status
 * listeners are called after the lock is released.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: one CacheItem per URL, eldest first, at most maxSize of them. In a
 * cache file each item is one line: key, path, downloaded, progress and status, split by tabs.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Holds no item: anything set on it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheController.StatusListener statusListener;
    FileDeleteListener deleteListener;
    /**
     * Insertion order, not access order: reading an item or updating an existing key does not make
     * it younger, so the eldest is the first URL added.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put: with maxSize 2, adding a third URL makes size 3, so the
                // first URL is dropped and its file deleted.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFileOf(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFileOf(final CacheItem item) {
        // Only a downloaded item whose file exists is deleted; deleteListener is read when the
        // task reports back, not now.
        if (item.downloaded && new File(item.path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(item.key, item.path, success);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * The item for key, added when there is none.
     */
    private CacheItem item(String key) {
        // Callers hold the map's lock; putting a new key here can evict the eldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Gives callers a detached item, so they can read or change it without the lock and without
     * touching the map.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.path = item.path;
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.progress = item.progress;
        copy.status = item.status;
        return copy;
    }

    private void statusChanged(String key, CacheItem.Status status) {
        // Read once so that a listener cleared between the check and the call can't be called as
        // null; runs with no lock held.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // fileName is derived from the path, so read, which finds only the path in a line, gets it
        // back through this call.
        item.fileName = AudioCacheService.getItemFileNameFromPath(path);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item for key, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /**
     * The folder that downloads go into, under the device's shared music storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    public String createPath(String url) {
        return new File(getDirectory(), AudioCacheService.getItemFileNameFromPath(url)).getPath();
    }

    /**
     * Adds the other map's items to this one. Where both hold a URL, this map's item stays unless
     * only the other one is downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> theirs = new ArrayList<>();
        // Their items are copied under their lock, which is released before this map's lock is
        // taken, so two maps merging into each other never hold both locks.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                theirs.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem their : theirs) {
                CacheItem mine = items.get(their.key);
                // Example: mine not downloaded and theirs downloaded, so theirs replaces mine in
                // mine's place; a key only they hold is added as youngest and can evict this map's
                // eldest.
                if (mine == null || (their.downloaded && !mine.downloaded)) {
                    items.put(their.key, their);
                }
            }
        }
    }

    /**
     * The writer is flushed, not closed, so the caller's stream stays open; fileName is not
     * written.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (CacheItem item : items.values()) {
            writer.write(item.key + '\t' + item.path + '\t' + item.downloaded + '\t' + item.progress + '\t' + item.status.name() + '\n');
        }
        writer.flush();
    }

    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            // The read fails at the first line that does not split into exactly 5 fields, with the
            // lines before it already in the map.
            if (fields.length != 5) {
                throw new IOException("Not a cache line: " + line);
            }
            try {
                // Parsed before the lock so an unknown status changes nothing; it and a bad
                // progress number throw IllegalArgumentException (NumberFormatException is a
                // subclass), and both become IOException.
                CacheItem.Status status = CacheItem.Status.valueOf(fields[4]);
                // Lines are added in file order, so the file's first line becomes the eldest; with
                // more lines than maxSize the earliest are evicted as they are read.
                synchronized (this) {
                    setPath(fields[0], fields[1]);
                    CacheItem item = item(fields[0]);
                    item.downloaded = Boolean.parseBoolean(fields[2]);
                    item.progress = Integer.parseInt(fields[3]);
                    item.status = status;
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache line: " + line, e);
            }
        }
    }
}
