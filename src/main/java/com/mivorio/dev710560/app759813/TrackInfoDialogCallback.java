/*
 * TrackInfoCallback that fills the owner's track-info fields from the AudioItem plus the artist,
 * album and year of the TrackInfo it receives, refreshes the views, then removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app759813;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio275625 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio275625 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null track sets those three fields to empty strings, the same values
        // ShowTrackInfoRunnable uses.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
