/*
 * Runnable that fills the owner's track-info fields from the AudioItem's title and description
 * only, blanks artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app759813;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio275625 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio275625 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
