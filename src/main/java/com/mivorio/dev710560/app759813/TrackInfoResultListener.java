package com.mivorio.dev710560.app759813;

final class TrackInfoResultListener implements CacheTask.ResultListener {
    final Audio275625 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio275625 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 track) {
        owner.onTrackInfoReady(item, track);
    }

    @Override
    public final void onError(String url, int errNo) {
        // Only codes -3 and -1 keep the failing stream url on the owner, so it is not fetched
        // again. Every other code ignores it.
        switch (errNo) {
        case -3:
        case -1:
            owner.lastPageHtml = url;
            break;
            
        default:
        }
    }

}
