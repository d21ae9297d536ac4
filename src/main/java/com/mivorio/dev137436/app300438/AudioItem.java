package com.mivorio.dev137436.app300438;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It crosses intents (AUDIO_ITEM extras, saved instance state) as a
 * Parcelable, so two items are the same when their content is, not only when they are one object.
 */
public class AudioItem implements Parcelable {

    /**
     * What a screen's types array entry says about the file at the same index: "0" or ASSET, "1" or
     * REMOTE_FILE, "2" or LIVE_STREAM, "3" or REMOTE_PLAYLIST.
     */
    public enum TrackType {
        /** A file in the APK's assets, below the playlist's folder. */
        ASSET,
        /** An audio file at an http(s) URL, which may be downloaded. */
        REMOTE_FILE,
        /** A live stream URL; never downloaded, its info comes from the server's status page. */
        LIVE_STREAM,
        /** A .pls or .m3u URL that expansion turns into the streams it names. */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses a types array entry: the number of the type or its name. */
        public static TrackType parse(String entry) {
            String s = entry == null ? "" : entry.trim();
            TrackType[] types = values();
            if (s.matches("\\d+") && Integer.parseInt(s) < types.length)
                return types[Integer.parseInt(s)];
            for (TrackType type : types) {
                if (type.name().equalsIgnoreCase(s))
                    return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + entry);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE_FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared item that stands for "nothing of this list is playing": it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** The uri is a network address (file, stream or playlist), worth showing with the title. */
    public boolean isRemote() {
        return trackType != TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the audio cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** Same track: the same object, or one with the same uri, type and title (e.g. a parcelled copy). */
    public boolean isSameAs(AudioItem other) {
        return other == this || (other != null && uri != null && uri.equals(other.uri)
                && trackType == other.trackType && TextUtils.equals(title, other.title));
    }

    /** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
