package com.mivorio.dev710560.app759813;

/**
 * Passes fetched track info to the owner. On failure codes -3 and -1 it keeps the failing stream
 * url in lastBadHtml, so it is not fetched again; other codes are ignored.
 */
final class AudioTrackListener implements CacheTask.ResultListener {

    final Audio275626 owner;
    final AudioItem item;

    AudioTrackListener(Audio275626 o, AudioItem itm) {
        owner = o;
        item = itm;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

}
