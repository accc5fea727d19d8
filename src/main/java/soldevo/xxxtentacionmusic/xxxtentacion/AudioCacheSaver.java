/*
 * Saves a map on the worker thread: the map AudioCacheService.getCacheMap returns for the FILENAME
 * extra is written by CacheWorkerService.write to the internal file of that name, replying SAVED,
 * or ERROR when there is no map or the write fails.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the internal file of that name.
 */
public class AudioCacheSaver extends CacheWorkerService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Checked first, so a destroyed service replies CANCELLED even when there is no map.
        if (cancelled) {
            send(reply(request, "CANCELLED"));
        } else if (map == null) {
            send(reply(request, "ERROR"));
        } else {
            try {
                write(filename, map);
                send(reply(request, "SAVED"));
            } catch (IOException e) {
                send(reply(request, "ERROR"));
            }
        }
    }
}
