package com.mivorio.dev710560.app759813;

final class Audio275624$18 implements Runnable {
    final Audio275624 outer;
    final AudioItem item;

    Audio275624$18(Audio275624 audio275624, AudioItem audioItem) {
        super();
        outer = audio275624;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the track info callback, but with no info at all. Only path and
        // description are filled; the rest stay blank.
        outer.removeDialog(3);
        Audio275624.access$5100(outer);
        Audio275624.access$5300(outer);
        outer.infoPath = item.path;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio275624.access$4900(outer);
        outer.trackInfoDialogPending = true;
        outer.showDialog(2);
    }
}
