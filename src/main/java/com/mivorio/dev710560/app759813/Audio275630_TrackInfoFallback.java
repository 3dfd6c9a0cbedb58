/*
 * Shows track info dialog 2 without any lookup data. It removes dialog 3 and clears the pending
 * task, fills the title and description from the item, and sets artist, album, year and shoutcast
 * to empty strings. It also resets the saved scroll offset to 0.
 */
package com.mivorio.dev710560.app759813;

final class Audio275630_TrackInfoFallback implements Runnable {
    
    Audio275630_TrackInfoFallback(Audio275630 activity, AudioItem $anonymous0) {
        this.activity = activity;
        this.item = $anonymous0;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    final AudioItem item;
    final Audio275630 activity;
}
