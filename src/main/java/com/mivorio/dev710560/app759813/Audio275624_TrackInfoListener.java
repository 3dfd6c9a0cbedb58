package com.mivorio.dev710560.app759813;

final class Audio275624_TrackInfoListener implements TrackInfoCallback {
    final Audio275624 outer;
    final AudioItem item;

    Audio275624_TrackInfoListener(Audio275624 audio275624, AudioItem audioItem) {
        super();
        outer = audio275624;
        item = audioItem;
    }

    /**
     * Artist and album come from trackInfo, or are blank when it is null. The title and the
     * description always come from the item, as on the screen's other info paths, and the stream
     * section is cleared. The showing flag is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo!=null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // onPrepareDialog fills dialog 2's views from these fields when it is shown.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
