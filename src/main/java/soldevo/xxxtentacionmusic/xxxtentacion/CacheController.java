package soldevo.xxxtentacionmusic.xxxtentacion;

/**
 * What a cache of audio items offers its clients.
 */
public interface CacheController {
    /**
     * Told of every change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
