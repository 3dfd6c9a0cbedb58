package com.mivorio.dev710560.app759813;

final class Audio275629_StreamInfoListener implements CacheTask.ResultListener
{
    final Audio275629 activity;
    final AudioItem audioItem;
    
    Audio275629_StreamInfoListener(final Audio275629 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the failing uri in lastBadHtml, so it is not queried again;
        // every other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = url;
                break;
            }
        }
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.audioItem, trackInfo2);
    }
}
