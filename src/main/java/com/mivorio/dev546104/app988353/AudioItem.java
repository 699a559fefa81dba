/*
 * Value object for a playlist track that moves between components as a Parcelable. Equality comes
 * in two forms: equals compares every field, while matches compares only type and uri. hashCode
 * uses just uri and type, so it agrees with equals. writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.mivorio.dev546104.app988353;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is its file name inside the playlist's assets folder;
 * the other types hold a URL. Artist, album and year are known only for tracks taken from a
 * podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The resource arrays name a track's type by these names.
     */
    public enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        /**
         * True only for LIVE_STREAM, so REMOTE_FILE counts as remote but not live.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Null after unparceling an item that was written with no type.
     */
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that stands for no track: it matches only an item with an empty asset uri.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /**
     * Whether two items, either of which may be null, are equal in every field.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal, and a null and a non-null item never are.
        return a == b || (a != null && a.equals(b));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote files and live streams, which play from their URL.
     */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * Whether the track can be downloaded into the audio cache: it is fetched over HTTP.
     */
    public boolean isCacheable() {
        return isRemote() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Whether the other item is the same track: same type and uri, whatever its texts.
     */
    public boolean matches(AudioItem other) {
        // A null trackType on both sides counts as the same type, since == compares them.
        return other != null && trackType == other.trackType && same(uri, other.uri);
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equality in which two nulls are equal.
        return a == null ? b == null : a.equals(b);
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
        // All string fields must match, including the optional artist, album and year, which are
        // null when unknown.
        return trackType == other.trackType && same(uri, other.uri) && same(title, other.title)
                && same(description, other.description) && same(artist, other.artist)
                && same(album, other.album) && same(year, other.year);
    }

    @Override
    public int hashCode() {
        // Combines only uri and trackType, fields that equals also compares, so equal items always
        // hash alike. Enum hashCode is identity-based, so the value can differ between runs.
        return (uri != null ? uri.hashCode() : 0) * 31 + (trackType != null ? trackType.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes by name so CREATOR can rebuild it with valueOf, and a null type is written
        // as a null string.
        out.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read in exactly the order writeToParcel wrote them, so changing one side alone
            // shifts every later field.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // An unknown type name makes valueOf throw IllegalArgumentException.
            item.trackType = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
