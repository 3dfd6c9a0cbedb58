/*
 * Receives fetched info for one item and shows it in the owner's track info dialog. It fills the
 * owner's artist, album and year from the result, or blanks them when it is null, and takes title
 * and description from the item.
 */
package com.mivorio.dev710560.app759813;

final class TrackInfoHandler implements TrackInfoCallback {

    final Audio275626 owner;
    final AudioItem item;

    TrackInfoHandler(Audio275626 o, AudioItem itm) {
        owner = o;
        item = itm;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3: loading dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.stopRefreshAnimation();

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist =
            owner.trackInfoAlbum =
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // The owner's fields must be set before this refresh, or the views would show the previous
        // track.
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.clearOtherViews();
        owner.showDialog(2);
    }

}
