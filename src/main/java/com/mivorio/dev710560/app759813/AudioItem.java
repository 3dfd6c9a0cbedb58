package com.mivorio.dev710560.app759813;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (uri and type) and what the playlist says about it.
 * Parcelable so it can travel in bundles and intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, parsed from the track_types entries "asset", "stream", "file" and
     * "podcast".
     */
    public enum TrackType {
        ASSET, STREAM, FILE, PODCAST;

        /** A live stream cannot be downloaded or set as a tone, and has a status page. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared blank item; it is the "current track" when the service plays another list, so it
     * matches no track.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    /** Asset file name, stream url, download url or feed url, by type. */
    public String uri;
    public String title, description, album, artist, year;
    public TrackType type;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An http(s) uri is a web link, appended to share texts. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri; the blank item and null match nothing. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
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
        out.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
