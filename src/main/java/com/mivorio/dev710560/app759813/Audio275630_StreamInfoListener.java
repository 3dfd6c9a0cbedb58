package com.mivorio.dev710560.app759813;

final class Audio275630_StreamInfoListener implements CacheTask.ResultListener {
    
    Audio275630_StreamInfoListener(Audio275630 activity, AudioItem $anonymous0) {
        this.activity = activity;
        this.item = $anonymous0;
    }
    
    @Override
    public final void onResult(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the failed stream's url on the activity, so it is not fetched
        // again; every other code is ignored.
        switch (responseCode) {
        case -3:
        case -1:
            activity.lastHtml = url;
            break;
        default:
            break;
        }
    }
    
    final AudioItem item;
    final Audio275630 activity;
}
