package soldevo.xxxtentacionmusic.xxxtentacion;

/**
 * One cached URL: where its file goes, whether it has been downloaded, and how far it got.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public String fileName = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item for no URL: "" path and file name, not downloaded.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
