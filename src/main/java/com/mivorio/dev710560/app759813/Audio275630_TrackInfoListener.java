/*
 * Fills Audio275630's track fields from a tag lookup for one item and swaps progress dialog 3 for
 * info dialog 2. Artist, album and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev710560.app759813;

final class Audio275630_TrackInfoListener implements TrackInfoCallback {
    
    Audio275630_TrackInfoListener(Audio275630 activity, AudioItem $anonymous0) {
        this.activity = activity;
        this.item = $anonymous0;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The scroll offset is reset to 0 before showing, so the dialog opens at the top for the
        // new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    final AudioItem item;
    final Audio275630 activity;
}
