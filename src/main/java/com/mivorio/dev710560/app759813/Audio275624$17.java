package com.mivorio.dev710560.app759813;

final class Audio275624$17 implements TrackInfoCallback {
    final Audio275624 outer;
    final AudioItem item;

    Audio275624$17(Audio275624 audio275624, AudioItem audioItem) {
        super();
        outer = audio275624;
        item = audioItem;
    }

    /**
     * Title, artist and album come from trackInfo, or are blank when it is null. The description
     * always comes from the item. The pending flag is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio275624.access$5100(outer);
        outer.infoPath = item.path;
        if (trackInfo!=null) {
            outer.infoTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio275624.access$4900(outer);
        outer.trackInfoDialogPending = true;
        Audio275624.access$5300(outer);
        outer.showDialog(2);
    }
}
