package com.mivorio.dev710560.app759813;

final class Audio275629_TrackInfoFallback implements Runnable
{
    final Audio275629 activity;
    final AudioItem audioItem;
    
    Audio275629_TrackInfoFallback(final Audio275629 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // Same steps as the track-info callback, but with no lookup data, so artist, album and
        // year are always empty.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoData();
        // showTrackInfo is called right after clearing, before the title and description are filled
        // in; it posts the same empty-info fill, which runs after this and shows identical fields.
        this.activity.showTrackInfo(this.audioItem, TrackInfo2.empty());
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
