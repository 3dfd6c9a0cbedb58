package com.mivorio.dev710560.app759813;

final class Audio275629_TrackInfoFallback implements Runnable
{
    final Audio275629 this$0;
    final AudioItem val$audioItem;
    
    Audio275629_TrackInfoFallback(final Audio275629 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        // Same steps as the track-info callback, but with no lookup data, so artist, album and
        // year are always empty.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoData();
        // showTrackInfo is called right after clearing, before the title and description are filled
        // in; it posts the same empty-info fill, which runs after this and shows identical fields.
        this.this$0.showTrackInfo(this.val$audioItem, TrackInfo2.empty());
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
