/*
 * Loads a cache file on the worker thread: CacheWorkerService.read parses the internal file named
 * by the FILENAME extra, AudioCacheService.registerCacheMap gets the map under that name, and a
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply carries the request's extras back.
 */
package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        try {
            AudioCacheMap map = read(filename);
            if (cancelled) {
                send(reply(request, "CANCELLED"));
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                send(reply(request, "LOADED"));
            }
        } catch (FileNotFoundException e) {
            send(reply(request, "FILE_NOT_FOUND"));
        } catch (IOException e) {
            send(reply(request, "ERROR"));
        }
    }
}
