/*
 * Runnable that shows the owner's track info dialog for one item using only its title and
 * description, blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev710560.app759813;

final class TrackInfoUpdater implements Runnable {

    final Audio275626 owner;
    final AudioItem item;

    TrackInfoUpdater(Audio275626 o, AudioItem itm) {
        owner = o;
        item = itm;
    }

    @Override
    public final void run() {
        // 3: loading dialog, 2: track info dialog
        owner.removeDialog(3);
        owner.stopRefreshAnimation();

        owner.clearOtherViews();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist =
        owner.trackInfoAlbum =
        owner.trackInfoYear =
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // All fields are assigned above so the refreshed views hold no values from an earlier
        // track.
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
