package com.mivorio.dev710560.app759813;

final class Audio275630$16 implements CacheTask.ResultListener {
    
    Audio275630$16(Audio275630 activity, AudioItem $anonymous0) {
        this.activity = activity;
        this.item = $anonymous0;
    }
    
    @Override
    public final void onResult(TrackInfo2 info) {
        Audio275630.access$3100(activity, item, info);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 keep the returned html on the activity; every other code is
        // ignored.
        switch (responseCode) {
        case -3:
        case -1:
            activity.lastHtml = html;
            break;
        default:
            break;
        }
    }
    
    final AudioItem item;
    final Audio275630 activity;
}
