package com.bradavik.straykids.bayam;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a remote file, a live stream or an asset under the playlist's folder.
 */
class AudioItem implements Parcelable {

    /**
     * Entry types of the track-type arrays: "file", "stream" (live) or "playlist" (a remote
     * .m3u/.pls that expansion replaces by its tracks).
     */
    enum TrackType {
        FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** The array spelling; anything unknown is a plain file. */
        static TrackType of(String name) {
            if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return FILE;
        }

        String label() {
            return name().toLowerCase(Locale.US);
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder with an empty uri, so it matches no real track. */
    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return (a != null) && a.matches(b);
    }

    /** Same uri and title. */
    boolean matches(AudioItem other) {
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    private boolean isRemote() {
        String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A remote file (not a live stream) can be downloaded to the cache. */
    boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    boolean hasShareableUri() {
        return isRemote();
    }

    /** No scheme: a path under the playlist's asset folder. */
    boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && (Uri.parse(uri).getScheme() == null);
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
