package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * For a download that ended after its cache file stopped being current: marks KEY downloaded at
 * PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in that file) and
 * saves that file.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !"soldevo.xxxtentacionmusic.xxxtentacion.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = read(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                send(reply(request, "CANCELLED"));
                return;
            }
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            write(filename, map);
            send(reply(request, "SAVED"));
        } catch (IOException e) {
            send(reply(request, "ERROR"));
        }
    }
}
