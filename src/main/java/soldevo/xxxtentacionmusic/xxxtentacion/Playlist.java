package soldevo.xxxtentacionmusic.xxxtentacion;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks and the place the player has reached in it.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final List<Track> tracks;
    public final long currentPosition;
    public final int currentIndex;
    public final int repeatMode;

    private Playlist(String id, String title, List<Track> tracks, long currentPosition, int currentIndex, int repeatMode) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        this.currentPosition = currentPosition;
        this.currentIndex = currentIndex;
        this.repeatMode = repeatMode;
    }

    /**
     * The playlist that a finished read of storage holds.
     */
    public Playlist(Storage storage, Context context) {
        this(storage.playlist.id, storage.playlist.title, storage.playlist.tracks,
                storage.playlist.currentPosition, storage.playlist.currentIndex, storage.playlist.repeatMode);
    }

    /**
     * A playlist as a file in the app's internal storage: the time it was written, id, title,
     * position, index and repeat mode, one a line, then one line a track with its file, title,
     * description and type split by tabs.
     */
    public static class Storage {
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long savedAtMillis;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a cancel while it reads leaves no playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read
         */
        public void read(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                long savedAt = Long.parseLong(reader.readLine());
                String id = reader.readLine();
                String title = reader.readLine();
                long position = Long.parseLong(reader.readLine());
                int index = Integer.parseInt(reader.readLine());
                int repeat = Integer.parseInt(reader.readLine());
                List<Track> tracks = new ArrayList<>();
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    String[] fields = line.split("\t", -1);
                    if (fields.length != 4) {
                        throw new IOException("Not a track line: " + line);
                    }
                    tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
                }
                if (!isCancelled()) {
                    savedAtMillis = savedAt;
                    playlist = new Playlist(id, title, tracks, position, index, repeat);
                    state = State.FINISHED;
                }
            } catch (IOException | NumberFormatException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Not a playlist file: " + filename, e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                savedAtMillis = System.currentTimeMillis();
                writer.write(savedAtMillis + "\n" + playlist.id + "\n" + playlist.title + "\n"
                        + playlist.currentPosition + "\n" + playlist.currentIndex + "\n" + playlist.repeatMode + "\n");
                for (Track track : playlist.tracks) {
                    writer.write(track.file + '\t' + track.title + '\t' + track.description + '\t' + track.type + '\n');
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from the tracks it is given and those that addTracks adds after them.
     */
    public static class Expander {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        private final String id;
        private final String title;
        public List<Track> tracks = new ArrayList<>();
        public long currentPosition;
        public int currentIndex;
        public int repeatMode;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track a index of the four arrays; a cancel stops it.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            List<Track> expanded = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            tracks = expanded;
            return this;
        }

        public Playlist build() {
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return new Playlist(id, title, tracks, currentPosition, currentIndex, repeatMode);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
