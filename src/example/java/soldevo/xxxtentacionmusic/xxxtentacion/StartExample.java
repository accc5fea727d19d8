package soldevo.xxxtentacionmusic.xxxtentacion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The start example, not a test: it starts the audio cache under Robolectric, the app's host here,
 * downloads the URL given as -Durl, prints every local broadcast that the app sends, then the
 * downloaded file. Under Robolectric a started service only records its intent, so Host plays
 * Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static final String PKG = "soldevo.xxxtentacionmusic.xxxtentacion.";

    /**
     * Android's part: builds each service that the app starts, once, hands it each start, and runs
     * an IntentService's worker and then the main looper until nothing is left to do. AsyncTasks
     * run on the thread that starts them, their results then come on the main looper.
     */
    public static class Host {
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        public Host() {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }

        public <T extends Service> T service(Class<T> cls) {
            return cls.cast(services.get(cls.getName()).get());
        }

        /**
         * Destroys every service it built, as when the app's process ends.
         */
        public void stop() {
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
            services.clear();
        }

        @SuppressWarnings("unchecked")
        public void run() throws ClassNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Every local broadcast of the audio cache and its worker services.
     */
    static IntentFilter cacheBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater"}) {
            for (String event : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                    "DELETED", "ERROR", "CANCELLED", "LOADED", "FILE_NOT_FOUND", "SAVED"}) {
                filter.addAction(PKG + sender + ".broadcast." + event);
            }
        }
        return filter;
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Give the URL to download as -Durl=...");
        }
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }, cacheBroadcasts());

        app.startService(new Intent(PKG + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        app.startService(new Intent(PKG + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(PKG + "extra.FROM_URI", url));
        Host host = new Host();
        host.run();

        File file = new File(host.service(AudioCacheService.class).getItemPath(url));
        System.out.println("Downloaded file: " + file + " (" + (file.isFile() ? file.length() + " bytes" : "none") + ")");
    }
}
