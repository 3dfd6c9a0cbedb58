package com.mivorio.dev710560.app759813;

final class Audio275629_TrackInfoListener implements TrackInfoCallback
{
    final Audio275629 this$0;
    final AudioItem val$audioItem;
    
    Audio275629_TrackInfoListener(final Audio275629 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the data is rebuilt and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoData();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings instead of null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showingTrackInfo = true;
        // New info opens at the top, as in showTrackInfo(AudioItem, TrackInfo2), whose stream
        // fill would blank the tags set above.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
