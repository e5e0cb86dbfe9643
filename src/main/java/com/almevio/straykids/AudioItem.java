package com.almevio.straykids;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It goes into Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track named in the track-type arrays (by lower-case name, e.g. "live_stream").
     * A podcast entry is a feed that expansion replaces by the episodes it lists.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An unknown or empty type name falls back to the uri: a web address is remote. */
        static TrackType of(String name, String uri) {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim()))
                    return type;
            return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) ? REMOTE : ASSET;
        }
    }

    public String title;
    public String description;
    /** Asset file relative to the playlist folder, or a network address; also the cache key. */
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no row. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && same(uri, other.uri) && same(title, other.title) && type == other.type;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
