package soldevo.xxxtentacionmusic.xxxtentacion;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the audio cache's worker services share: each handles its requests on its worker thread
 * and answers with local broadcasts "<pkg>.NAME.broadcast.EVENT" that carry the request's extras
 * back. Once the service is stopped, its work counts as cancelled.
 */
abstract class CacheWorkerService extends IntentService {
    static final String EXTRA = "soldevo.xxxtentacionmusic.xxxtentacion.extra.";

    private final String name;
    private final boolean foreground;
    volatile boolean cancelled;

    /**
     * @param foreground whether the service is started with startForegroundService, so it goes to
     *                   the foreground while it works, as Android requires.
     */
    CacheWorkerService(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    final Intent reply(Intent request, String event) {
        return new Intent("soldevo.xxxtentacionmusic.xxxtentacion." + name + ".broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }

    final void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads the internal file into a new map; FileNotFoundException when there is no such file.
     */
    final AudioCacheMap read(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    final void write(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }
}
