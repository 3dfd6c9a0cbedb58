package com.mivorio.dev710560.app759813;

final class Audio275624_TrackInfoFallback implements Runnable {
    final Audio275624 outer;
    final AudioItem item;

    Audio275624_TrackInfoFallback(Audio275624 audio275624, AudioItem audioItem) {
        super();
        outer = audio275624;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the track info callback, but with no info at all. Only the item's title
        // and description are filled; the rest stay blank.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // onPrepareDialog fills dialog 2's views from these fields when it is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
