package com.mivorio.dev710560.app759813;

final class TrackInfoResultListener implements CacheTask.ResultListener {
    final Audio275625 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio275625 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(CachedTrackInfo track) {
        owner.onTrackInfoReady(item, track);
    }

    @Override
    public final void onPageLoaded(String result, int errNo) {
        // Only codes -3 and -1 keep the returned page text on the owner. Every other code ignores
        // it.
        switch (errNo) {
        case -3:
        case -1:
            owner.lastPageHtml = result;
            break;
            
        default:
        }
    }

}
