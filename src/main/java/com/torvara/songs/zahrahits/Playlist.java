/*
 * Models a playlist and how it is built, walked and saved. PlaylistBuilder turns the app's
 * parallel arrays of files, titles, descriptions and types into items, optionally replacing web
 * .m3u entries by the tracks they list, and build() snapshots the result into a Playlist. next()
 * and previous() move position along a play order that is the plain index sequence in SEQUENTIAL
 * mode or shuffleOrder in SHUFFLE mode. PlaylistStore writes a Playlist to a private JSON file and
 * reads it back, and the Playlist(PlaylistStore, Context) constructor then adopts the loaded copy.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, its shuffle order and its repeat, shuffle
 * and advance modes.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * What moves the playlist on: the user, or the end of a track.
     */
    public enum Trigger {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The assets folder that bundled tracks are read from.
     */
    static final String ASSETS_FOLDER = "audio";

    public String id;
    public String name;
    public String title;
    public String folder;
    public String activityClassName;
    /** The current index, -1 for none. */
    public int position = -1;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, followed in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * Volatile so a write on one thread is seen by readers on others, such as the adapter binding
     * rows; PlaylistStore does not save it, so a loaded playlist starts Stopped.
     */
    public volatile AudioService.State playerState = AudioService.State.Stopped;

    /** The source arrays the playlist was expanded from; see PlaylistBuilder.expand. */
    public String[] fileCache;
    public String[] titleCache;
    public String[] descriptionCache;
    public String[] trackTypeCache;

    /**
     * Used by the builder and the store, which fill the fields directly.
     */
    Playlist() {
    }

    /**
     * Rebuilds the playlist that a store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Requires a store whose load has completed; the lists and arrays are shared with the
        // loaded instance, not copied, so a change made through either object shows in both.
        Playlist p = store.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        folder = p.folder;
        activityClassName = p.activityClassName;
        position = p.position;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        advanceMode = p.advanceMode;
        fileCache = p.fileCache;
        titleCache = p.titleCache;
        descriptionCache = p.descriptionCache;
        trackTypeCache = p.trackTypeCache;
    }

    /**
     * True when the app's track list holds a playlist file, whose tracks are listed in its place
     * once the playlist manager expands it.
     */
    public static boolean isExpandable(Context context) {
        // Any entry whose type parses as PLAYLIST makes the answer true; an empty array gives
        // false.
        for (String type : context.getResources().getStringArray(R.array.Audio593322_track_types)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items compare by value (AudioItem.equals), so there is nothing to prepare before playlists
     * are compared field by field.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        position = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching itself: with position -1,
        // isCurrentIndex(-1) is false.
        return index != -1 && index == position;
    }

    /**
     * The same playlist, perhaps in another instance: same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Compares only ids, so two playlists with null ids count as the same.
        return other != null && ObjectUtils.equals(id, other.id);
    }

    /**
     * Moves to the next track in play order. ONE_TRACK repeats the track when a track ends
     * (AUTOMATIC); ALL_TRACKS wraps from the last track to the first; OFF stops at the last.
     * Returns false, leaving the index as it was, when there is no next track.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one holds the position only when a track ends by itself with a valid current
        // index; a MANUAL next still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.AUTOMATIC && isValidIndex(position)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when position is -1 or absent from the order, so at + 1 is 0 and play
        // starts at the first entry of the order.
        int at = order.indexOf(position);
        // Example, SEQUENTIAL with 3 items: position 1 moves to 2; position 2 moves to 0 under
        // ALL_TRACKS and returns false otherwise.
        if (at + 1 < order.size()) {
            position = order.get(at + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order, or to the first when there is no current track;
     * ALL_TRACKS wraps from the first to the last. Returns false, leaving the index as it was, when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // In SHUFFLE mode this may reshuffle first; see playOrder.
        List<Integer> order = playOrder();
        int at = order.indexOf(position);
        // Example, SEQUENTIAL with 3 items: position 2 moves to 1, position -1 moves to 0, and
        // position 0 moves to 2 under ALL_TRACKS and returns false otherwise.
        if (at > 0) {
            position = order.get(at - 1);
        } else if (at < 0) {
            position = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A new random order that starts at the current track.
     */
    public void shuffle() {
        // The current index is kept out of the shuffled pool so it can be put first afterwards.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != position) {
                order.add(i);
            }
        }
        // Example: 4 items at position 2 may shuffle [0, 1, 3] to [3, 0, 1], giving [2, 3, 0, 1];
        // with position -1 every index is shuffled and none is put first.
        Collections.shuffle(order);
        if (isValidIndex(position)) {
            order.add(0, position);
        }
        shuffleOrder = order;
    }

    /**
     * Returns the live shuffleOrder list in SHUFFLE mode and a fresh 0 to size-1 list otherwise;
     * next() and previous() only read it.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A null or wrongly sized order, as after items change, is rebuilt around the current
            // position, which discards the earlier shuffle.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist from the app's track arrays, or expands the playlist files among them.
     */
    public static class PlaylistBuilder {

        public enum Source {
            RESOURCES
        }

        public enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String id;
        public String name;
        /**
         * The default folder for bundled tracks; build() copies it to the playlist.
         */
        public String folder = ASSETS_FOLDER;
        public Source source = Source.RESOURCES;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Volatile so a cancel() made on another thread is seen by a running expand(), which
         * checks it between entries.
         */
        public volatile BuildState state = BuildState.PENDING;

        public String[] fileCache;
        public String[] titleCache;
        public String[] descriptionCache;
        public String[] trackTypeCache;

        /**
         * The working item list: setTracks and expand replace its contents, and build() copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Lists each entry as it is, one track per entry.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Starts over on each call; the files array sets the count, and shorter or null title,
            // description or type arrays yield empty strings through at().
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i))));
            }
            return this;
        }

        /**
         * Lists each entry, with the tracks of each playlist file (http or https) in place of the
         * file; a playlist that cannot be read is left out.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder that is already cancelled stays CANCELLED rather than being marked as
            // running.
            if (!isCancelled()) {
                state = BuildState.RUNNING;
            }
            setTracks(files, titles, descriptions, trackTypes);
            // The plain entries are moved aside so items can be refilled with the expanded list in
            // the same order.
            List<AudioItem> entries = new ArrayList<>(items);
            items.clear();
            // Cancellation stops the loop between entries, leaving items with only the tracks
            // gathered so far.
            for (int i = 0; i < entries.size() && !isCancelled(); i++) {
                AudioItem entry = entries.get(i);
                // An ordinary entry stays as it is and a web playlist is replaced by its tracks; a
                // playlist entry without a web uri maps to null and is dropped, as is a web
                // playlist that read() fails on.
                List<AudioItem> tracks = entry.trackType != AudioItem.TrackType.PLAYLIST ? Collections.singletonList(entry)
                        : entry.hasWebUri() ? read(entry.uri) : null;
                if (tracks != null) {
                    items.addAll(tracks);
                }
            }
            // The source arrays and DONE are recorded only for an uncancelled run, so a cancelled
            // builder keeps whatever caches it had.
            if (!isCancelled()) {
                fileCache = files;
                titleCache = titles;
                descriptionCache = descriptions;
                trackTypeCache = trackTypes;
                state = BuildState.DONE;
            }
            return this;
        }

        /**
         * The tracks an .m3u lists, titled by its #EXTINF lines; null when it cannot be read.
         */
        private static List<AudioItem> read(String uri) {
            try {
                URL url = new URL(uri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                List<String> lines;
                // readLines closes the stream and disconnect follows in every case;
                // HttpURLConnection's getInputStream throws for an error status, which read()
                // turns into null.
                try {
                    lines = readLines(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
                List<AudioItem> tracks = new ArrayList<>();
                // Holds the title from the latest #EXTINF line until the next entry line uses it.
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    // Blank lines and any other line starting with # are skipped; every remaining
                    // line is one track.
                    if (line.startsWith("#EXTINF:")) {
                        // Everything after the first comma is the title, so "#EXTINF:123,Song"
                        // gives "Song"; with no comma, indexOf is -1 and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Entries are resolved against the playlist's own URL, so a relative entry
                        // such as songs/a.mp3 lands beside the .m3u; an entry with no preceding
                        // #EXTINF is titled by its own text.
                        tracks.add(new AudioItem(new URL(url, line).toString(), title != null ? title : line, "",
                                AudioItem.TrackType.SONG));
                        // Clearing the title keeps one #EXTINF from naming more than one track.
                        title = null;
                    }
                }
                return tracks;
            } catch (IOException e) {
                return null;
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The copy keeps later setTracks or expand calls on this builder from changing a
            // playlist already built.
            playlist.items = new ArrayList<>(items);
            playlist.fileCache = fileCache;
            playlist.titleCache = titleCache;
            playlist.descriptionCache = descriptionCache;
            playlist.trackTypeCache = trackTypeCache;
            // position is still -1 here, so the shuffle orders every index with none put first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * A null or short array gives an empty string for the missing entry.
         */
        static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder.
     */
    public static class PlaylistStore {

        public enum LoadState {
            PENDING,
            RUNNING,
            LOADED,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so a state change made on another thread is seen by a running load().
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long savedAt;
        /** The playlist to save, or the one loaded. */
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the app's files folder: FileNotFoundException when there is
         * none, IOException when it cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before loading does nothing and reports no error.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException when nothing was saved, and that
                // reaches the caller unchanged; the lines are joined back with newlines before
                // parsing.
                JSONObject json = new JSONObject(TextUtils.join("\n", readLines(context.openFileInput(filename))));
                Playlist p = new Playlist();
                // opt gives null for an absent key, which is how save() stores null strings, since
                // JSONObject.put with a null value removes the key.
                p.id = (String) json.opt("id");
                p.name = (String) json.opt("name");
                p.title = (String) json.opt("title");
                p.folder = (String) json.opt("folder");
                p.activityClassName = (String) json.opt("activityClassName");
                // These keys are required: a missing one throws JSONException and an unknown enum
                // name throws IllegalArgumentException, and both reach the caller as IOException.
                p.position = json.getInt("position");
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem((String) o.opt("uri"), (String) o.opt("title"),
                            (String) o.opt("description"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.artist = (String) o.opt("artist");
                    item.album = (String) o.opt("album");
                    item.year = (String) o.opt("year");
                    p.items.add(item);
                }
                // Read back as saved, with no check against the item count; playOrder rebuilds it
                // if the sizes differ.
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
                // Optional arrays: an absent key gives a null field, mirroring how
                // strings(String[]) drops null arrays on save.
                p.fileCache = strings(json.optJSONArray("fileCache"));
                p.titleCache = strings(json.optJSONArray("titleCache"));
                p.descriptionCache = strings(json.optJSONArray("descriptionCache"));
                p.trackTypeCache = strings(json.optJSONArray("trackTypeCache"));
                // If the store was cancelled while parsing, the result is discarded, the state
                // stays CANCELLED and playlist is left as it was.
                if (!isCancelled()) {
                    savedAt = json.getLong("savedAt");
                    playlist = p;
                    state = LoadState.LOADED;
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException | RuntimeException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the time, as JSON, to the app's files folder.
         */
        public void save(Context context, String filename) throws IOException {
            // Requires a playlist; savedAt is stamped before writing, so it changes even if the
            // write then fails.
            Playlist p = playlist;
            savedAt = System.currentTimeMillis();
            String text;
            // The JSON text is built in full before the file is opened, so a JSONException leaves
            // any existing file untouched.
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("trackType", item.trackType.name()));
                }
                text = new JSONObject().put("savedAt", savedAt).put("id", p.id).put("name", p.name)
                        .put("title", p.title).put("folder", p.folder).put("activityClassName", p.activityClassName)
                        .put("position", p.position).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("advanceMode", p.advanceMode.name())
                        .put("items", items).put("shuffleOrder", new JSONArray(p.shuffleOrder))
                        .put("fileCache", strings(p.fileCache)).put("titleCache", strings(p.titleCache))
                        .put("descriptionCache", strings(p.descriptionCache))
                        .put("trackTypeCache", strings(p.trackTypeCache)).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name and keeps it readable by this
            // app only.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Written as UTF-8 to match how readLines decodes it on load.
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        /**
         * Null stays null, and put() then leaves the key out.
         */
        private static JSONArray strings(String[] values) {
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray values) throws JSONException {
            if (values == null) {
                return null;
            }
            String[] strings = new String[values.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = values.getString(i);
            }
            return strings;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Reads the stream's lines as UTF-8 and closes it.
     */
    static List<String> readLines(InputStream in) throws IOException {
        // Decoding is fixed to UTF-8; line terminators are dropped, which is why load() rejoins
        // the lines with "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            List<String> lines = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
            return lines;
        } finally {
            reader.close();
        }
    }
}
