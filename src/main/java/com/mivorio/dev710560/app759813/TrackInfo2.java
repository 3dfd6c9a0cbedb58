package com.mivorio.dev710560.app759813;

/**
 * Status of a live stream, read from its SHOUTcast v1 status page (7.html):
 * current listeners, online flag, peak, max, unique listeners, bitrate and song title.
 */
public final class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    private final String songTitle;

    /** True when the server reports the stream as up (a nonzero stream status). */
    public boolean online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    TrackInfo2(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared blank status, compared by reference: no stream info was found. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing; never null, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
