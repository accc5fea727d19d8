package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts that a filter matches. */
class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(IntentFilter filter) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Those whose action ends with the given text, such as "AudioCache.broadcast.SAVED". */
    List<Intent> of(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                matching.add(intent);
            }
        }
        return matching;
    }

    /** The extra of the one broadcast of that action: there must be exactly one. */
    String only(String action, String extra) {
        List<Intent> matching = of(action);
        if (matching.size() != 1) {
            throw new AssertionError(matching.size() + " broadcasts " + action);
        }
        return matching.get(0).getStringExtra("soldevo.xxxtentacionmusic.xxxtentacion." + extra);
    }
}
