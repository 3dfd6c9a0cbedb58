/*
 * Receives a tag lookup's result for one item, fills Audio275629's info fields and replaces
 * progress dialog 3 with info dialog 2. Title and description always come from the item; artist,
 * album and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev710560.app759813;

final class Audio275629_TrackInfoListener implements TrackInfoCallback
{
    final Audio275629 activity;
    final AudioItem audioItem;
    
    Audio275629_TrackInfoListener(final Audio275629 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoData();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Both branches write every tag field, so none keeps a value from the previous lookup's
        // item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.showingTrackInfo = true;
        // New info opens at the top, as in showTrackInfo(AudioItem, TrackInfo2), whose stream
        // fill would blank the tags set above.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
    }
}
