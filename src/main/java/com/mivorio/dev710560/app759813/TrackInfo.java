package com.mivorio.dev710560.app759813;

/**
 * Tags of a bundled or downloadable track, as MediaMetadataRetriever gives them. Any field may be
 * null when the file does not carry that tag.
 */
public final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    public String title, artist, album, year, duration, genre;

    /** The shared blank info, compared by reference: no tags could be read. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Collects the tags one by one, then builds the TrackInfo. */
    public static final class MetadataBuilder {
        private final TrackInfo info = new TrackInfo();

        public MetadataBuilder title(String s) { info.title = s; return this; }
        public MetadataBuilder artist(String s) { info.artist = s; return this; }
        public MetadataBuilder album(String s) { info.album = s; return this; }
        public MetadataBuilder year(String s) { info.year = s; return this; }
        public MetadataBuilder duration(String s) { info.duration = s; return this; }
        public MetadataBuilder genre(String s) { info.genre = s; return this; }

        public TrackInfo build() {
            return info;
        }
    }
}
