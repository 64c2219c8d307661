/*
 * Describes one playlist track as a Parcelable value and classifies it from its uri and TrackType:
 * an http or https uri is remote, and only a remote item that is neither ASSET nor STREAM is
 * downloadable. Two items count as the same track by type plus uri, not by reference. A shared
 * EMPTY instance stands for "no track" and never matches any item, itself included.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (uri relative to Playlist.folder), a remote file, a live
 * stream, or (before a playlist is expanded) an RSS feed whose enclosures become tracks.
 */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a *_track_types entry; an unknown or blank value is inferred from the file. */
        static TrackType parse(String value, String file) {
            // Trimming and lower-casing let " Stream " match "stream"; a null value becomes "" and
            // falls through to the default branch.
            String type = value == null ? "" : value.trim().toLowerCase();
            switch (type) {
                case "asset": return ASSET;
                case "url": return URL;
                case "stream": return STREAM;
                case "feed": return FEED;
                default: return isHttp(file) ? URL : ASSET;
            }
        }
    }

    /**
     * The sentinel returned by empty(); isSameAs compares against it by reference, so a separately
     * built item with the same blank fields is not treated as empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String comment;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isHttp(String uri) {
        String lower = uri == null ? "" : uri.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isRemote() {
        return isHttp(uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        // A STREAM item with an http uri is remote but not downloadable, and an ASSET item is
        // never downloadable even when its uri starts with http.
        return isRemote() && !isAsset() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Titles and other metadata are ignored; the uri must be non-null and equal, and the types
        // equal.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Tolerates null on both sides: a null first argument gives false here, a null second one
        // in isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel format: createFromParcel reads uri, title,
        // description, type, artist, album, year, comment in exactly this order.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type goes by its enum name and comes back through valueOf, so both sides need the
        // same constant names.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(comment);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description before the type name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.comment = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
