package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Follows the platform's connectivity broadcasts (registered by AudioCacheService), so that code
 * with no Context can ask whether the device has a connection. Counts as available until a
 * broadcast says otherwise.
 */
public class NetworkChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        }
    }
}
