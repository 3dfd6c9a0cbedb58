package com.mivorio.dev710560.app759813;

/**
 * One entry of the audio cache, keyed by the track's URL: its state, whether a downloaded copy is
 * kept at path, and the saved playback position.
 */
public class CacheItem {

    /** Download and playback state of a cached track; sent by name in STATUS_CHANGE broadcasts. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public CacheState state = CacheState.NONE;
    /** True while a downloaded copy of the track is kept at path. */
    public boolean downloaded;
    /** Saved playback position in ms. */
    public int position;
    /** Local file of the downloaded copy; "" if none was assigned. */
    public String path = "";
    public final String url;

    CacheItem(String url) {
        this.url = url;
    }

    /** A blank entry (state NONE, no copy), for keys the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
