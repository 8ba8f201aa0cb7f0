package com.teldeto.lagusundaniningmeida;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file's address, its texts and where the file is.
 * The screens keep it in a Bundle and put it in an Intent, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** Where a track's file is: bundled under assets/ (in the playlist's folder), at a URL, or a live stream. */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source of a type of the track arrays: "asset", "remote" or "live". */
        public static Source fromType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            return "live".equals(type) ? LIVE : REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A bundled file. */
    public boolean isLocal() {
        return source == Source.ASSET;
    }

    /** A file or stream at an http(s) URL, which can be shared. */
    public boolean isRemote() {
        return !isLocal() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that can be downloaded for offline play. */
    public boolean isCacheable() {
        return source == Source.REMOTE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
