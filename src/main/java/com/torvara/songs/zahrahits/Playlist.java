package com.torvara.songs.zahrahits;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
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
    public volatile AudioService.State playerState = AudioService.State.Stopped;

    /** The source arrays the playlist was expanded from; see PlaylistBuilder.expand. */
    public String[] fileCache;
    public String[] titleCache;
    public String[] descriptionCache;
    public String[] trackTypeCache;

    Playlist() {
    }

    /**
     * Rebuilds the playlist that a store loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * True when the app's track list holds a playlist file, whose tracks are listed in its place
     * once the playlist manager expands it.
     */
    public static boolean isExpandable(Context context) {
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
        return index != -1 && index == position;
    }

    /**
     * The same playlist, perhaps in another instance: same id.
     */
    public boolean isSamePlaylist(Playlist other) {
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
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.AUTOMATIC && isValidIndex(position)) {
            return true;
        }
        List<Integer> order = playOrder();
        int at = order.indexOf(position);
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
        List<Integer> order = playOrder();
        int at = order.indexOf(position);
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
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != position) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(position)) {
            order.add(0, position);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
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
        public String folder = ASSETS_FOLDER;
        public Source source = Source.RESOURCES;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public volatile BuildState state = BuildState.PENDING;

        public String[] fileCache;
        public String[] titleCache;
        public String[] descriptionCache;
        public String[] trackTypeCache;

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
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(trackTypes, i))));
            }
            return this;
        }

        /**
         * Lists each entry, with the tracks of each playlist file in place of the file.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            throw new UnsupportedOperationException("TODO");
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
            playlist.items = new ArrayList<>(items);
            playlist.fileCache = fileCache;
            playlist.titleCache = titleCache;
            playlist.descriptionCache = descriptionCache;
            playlist.trackTypeCache = trackTypeCache;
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

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long savedAt;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            throw new UnsupportedOperationException("TODO");
        }

        public void load(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
