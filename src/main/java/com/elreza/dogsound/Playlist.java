/*
 * Holds a playlist's fields and tracks, with two helpers. PlaylistStorage saves a playlist as JSON
 * to an app-private file and reads it back. PlaylistExpander builds a new playlist by appending
 * tracks made from parallel arrays. Storage moves through states: IDLE, then READING or WRITING,
 * then DONE, FAILED or CANCELLED, and another thread may set CANCELLED. end and fail leave
 * CANCELLED in place, and begin refuses to start on it. A read takes two calls in order: open
 * parses the file, then readPlaylist builds a Playlist from the parsed JSON.
 */
package com.elreza.dogsound;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public String id;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    /**
     * Not null on a new Playlist; build and readPlaylist add their tracks to it.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public int shuffleMode;
    public int repeatMode;
    /**
     * Saved and read back as it is; nothing here checks it against the track count.
     */
    public int currentIndex;

    /**
     * Keeps a playlist as JSON in an app-private file, together with the time it was saved.
     */
    public static class PlaylistStorage {
        public enum State { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        /**
         * The size of each read and write, so a cancel is noticed between chunks. For example,
         * 10,000 bytes are written as 4096, 4096 and 1808.
         */
        private static final int CHUNK = 4096;

        /** Set to CANCELLED from another thread to stop a read or write under way. */
        public volatile State state = State.IDLE;
        /**
         * open sets this from the file, and toJson sets it on every save attempt, even one that
         * then fails.
         */
        public long savedTimeMillis;
        /**
         * Set only by the one-argument constructor; save and toJson need it.
         */
        private Playlist playlist;
        /**
         * The parsed file that open keeps for readPlaylist; null until open has parsed a file.
         */
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCanceled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        /**
         * Returns with isCanceled() true when cancelled; throws FileNotFoundException when the
         * file is missing and IOException when it cannot be read or parsed.
         */
        public void open(Context context, String filename) throws IOException {
            // A storage cancelled before open returns without reading, and json keeps its earlier
            // value.
            if (!begin(State.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[CHUNK];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel seen in mid-read returns in the CANCELLED state without replacing
                    // json.
                    if (isCanceled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The bytes are decoded only once the whole file is read, because a multi-byte
                // UTF-8 character can be split across two chunks.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedTimeMillis throws JSONException, which fail turns into an
                // IOException and the FAILED state.
                savedTimeMillis = json.getLong("savedTimeMillis");
                end();
            } catch (IOException | JSONException | RuntimeException e) {
                // FileNotFoundException is an IOException, so it is rethrown as itself; JSON and
                // runtime errors are wrapped.
                throw fail(e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // State is not checked here; the only need is JSON parsed by an earlier open.
            if (json == null) {
                throw new IOException("playlist file not opened");
            }
            try {
                Playlist p = new Playlist();
                p.id = string(json, "id");
                p.title = string(json, "title");
                p.description = string(json, "description");
                p.subtitle = string(json, "subtitle");
                p.artwork = string(json, "artwork");
                // getInt throws when a key is missing, while string gives null for a missing text
                // key.
                p.shuffleMode = json.getInt("shuffleMode");
                p.repeatMode = json.getInt("repeatMode");
                p.currentIndex = json.getInt("currentIndex");
                // Tracks are added in the order they appear in the file.
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    p.tracks.add(new AudioItem(string(item, "title"), string(item, "fileName"),
                            string(item, "description"), string(item, "trackType")));
                }
                return p;
            } catch (JSONException e) {
                throw fail(e);
            }
        }

        /**
         * Writes to a temporary file first, so a cancelled or failed save leaves the last saved
         * playlist in place. A cancel ends in InterruptedIOException: the playlist was not saved.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike open, a save cancelled before it starts throws, so the caller learns that
            // nothing was written.
            if (!begin(State.WRITING)) {
                throw new InterruptedIOException("save cancelled");
            }
            String tempName = filename + ".tmp";
            try {
                // One timestamp is written into the JSON and kept in savedTimeMillis, so the two
                // agree.
                byte[] data = toJson(System.currentTimeMillis()).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
                    for (int offset = 0; offset < data.length; offset += CHUNK) {
                        if (isCanceled()) {
                            throw new InterruptedIOException("save cancelled");
                        }
                        // The last chunk is usually shorter; Math.min gives data.length - offset.
                        out.write(data, offset, Math.min(CHUNK, data.length - offset));
                    }
                }
                // Checked again after the stream closes, so a cancel during the last chunk still
                // stops the rename.
                if (isCanceled()) {
                    throw new InterruptedIOException("save cancelled");
                }
                File temp = context.getFileStreamPath(tempName);
                // If the rename fails, the previously saved file stays, and the catch below
                // deletes the temp file.
                if (!temp.renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("cannot replace " + filename);
                }
                end();
            } catch (IOException | JSONException | RuntimeException e) {
                // Removes the partial or unrenamed temp file on every failure, a cancel included.
                context.deleteFile(tempName);
                throw fail(e);
            }
        }

        private JSONObject toJson(long timeMillis) throws JSONException {
            JSONArray items = new JSONArray();
            // Each track stores four fields, the same four that readPlaylist reads back.
            for (AudioItem track : playlist.tracks) {
                items.put(new JSONObject()
                        .put("title", track.title)
                        .put("fileName", track.fileName)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
            }
            savedTimeMillis = timeMillis;
            return new JSONObject()
                    .put("savedTimeMillis", timeMillis)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("description", playlist.description)
                    .put("subtitle", playlist.subtitle)
                    .put("artwork", playlist.artwork)
                    .put("shuffleMode", playlist.shuffleMode)
                    .put("repeatMode", playlist.repeatMode)
                    .put("currentIndex", playlist.currentIndex)
                    .put("tracks", items);
        }

        // A cancel that came before the work started is kept.
        private boolean begin(State work) {
            if (isCanceled()) {
                return false;
            }
            state = work;
            return true;
        }

        private void end() {
            // A cancel that arrives during the work wins over DONE.
            if (!isCanceled()) {
                state = State.DONE;
            }
        }

        private IOException fail(Exception e) {
            if (!isCanceled()) {
                state = State.FAILED;
            }
            // The exception is returned, not thrown, so callers write throw fail(e) and the
            // compiler sees that the branch ends.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        // put(name, null) leaves the name out, so a missing name reads back as null.
        private static String string(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }
    }

    /**
     * Builds a new playlist from the fields copied in and the tracks that expand appends.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        /**
         * Starts empty; a caller may set it to an existing list, which expand copies rather than
         * changes.
         */
        public List<AudioItem> tracks = new ArrayList<>();
        public int shuffleMode;
        public int repeatMode;
        public int currentIndex;

        /**
         * These are volatile so that another thread calling isPending, isRunning or isCanceled
         * sees the latest value.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean canceled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * True until expand is first called, even if cancel came earlier.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCanceled() {
            return canceled;
        }

        public void cancel() {
            // Takes effect at the next track, because expand checks the flag before each append.
            canceled = true;
        }

        /**
         * Appends to a copy, so a cancelled run leaves the tracks (maybe the current playlist's
         * own list) unchanged.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                List<AudioItem> expanded = new ArrayList<>(tracks);
                // files.length sets the count, so titles, descriptions and trackTypes each need at
                // least that many entries; three files append three tracks.
                for (int i = 0; i < files.length; i++) {
                    if (canceled) {
                        // A cancel returns before tracks is replaced, which discards everything
                        // appended so far.
                        return this;
                    }
                    expanded.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                }
                tracks = expanded;
            } finally {
                // running is cleared even when a short array makes the loop throw.
                running = false;
            }
            // Returning this lets a caller chain the calls as expand(...).build().
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.subtitle = subtitle;
            p.artwork = artwork;
            // The list is copied, so the built playlist and the expander do not share one list.
            p.tracks.addAll(tracks);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.currentIndex = currentIndex;
            return p;
        }
    }
}
