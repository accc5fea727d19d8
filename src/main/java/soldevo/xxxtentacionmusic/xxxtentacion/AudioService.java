package soldevo.xxxtentacionmusic.xxxtentacion;

/**
 * Stands in for the app's player, which is not part of this code: it only takes the playlist that
 * the playlist manager loads or expands as its current one, and plays nothing.
 */
public class AudioService {
    static volatile Playlist currentPlaylist;

    static void notifyPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
