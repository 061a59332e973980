/*
 * A value type for one track, passed between components as a Parcelable. Location tests work on
 * the trimmed uri: http or https in any case counts as remote, and anything without "://" counts
 * as an asset. equals compares every field exactly, while isSameItem matches uris ignoring case
 * and surrounding blanks. hashCode follows that looser uri form, which stays consistent with
 * equals.
 */
package com.torvara.songs.zahrahits;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (a bundled file of the playlist's folder, or an http(s)
 * address), what it is called, and its kind.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a track list holds, named in its track types array.
     */
    public enum TrackType {
        SONG,
        PLAYLIST,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "song", "playlist" or "live_stream", in any case; anything else is a song.
         */
        public static TrackType parse(String name) {
            // Trimming and ignoring case lets " Live_Stream " parse as LIVE_STREAM; null, "" or an
            // unknown name such as "video" fall back to SONG.
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return SONG;
        }
    }

    /**
     * empty() returns this one instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.SONG);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Null falls back to SONG; createFromParcel relies on this before setting the real type.
        this.trackType = trackType != null ? trackType : TrackType.SONG;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasWebUri() {
        return isRemote();
    }

    public boolean isRemote() {
        String u = normalizeUri(uri).toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * A bundled file, named relative to the playlist's assets folder.
     */
    public boolean isAsset() {
        String u = normalizeUri(uri);
        return u.length() > 0 && !u.contains("://");
    }

    /**
     * The uri without surrounding blanks; null becomes "".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /**
     * Two items are the same track when their uris match, whatever their case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Only the uri counts: "A.mp3" and " a.mp3 " are the same track even with different
        // titles. Two nulls match through the identity check above.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(uri, other.uri) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Equal items have identical uris and so hash alike; items that are merely the same track
        // share a hash too.
        return normalizeUri(uri).toLowerCase(Locale.US).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order that createFromParcel must read back identically.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads yield uri, title and
            // description in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name writeToParcel stored, unlike the lenient
            // parse.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
