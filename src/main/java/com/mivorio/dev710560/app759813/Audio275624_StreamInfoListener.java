/*
 * Passes a stream lookup's result for one item to Audio275624.showTrackInfo; on failure it only
 * records the failing address.
 */
package com.mivorio.dev710560.app759813;

final class Audio275624_StreamInfoListener implements CacheTask.ResultListener {
    final Audio275624 outer;
    final AudioItem item;

    Audio275624_StreamInfoListener(Audio275624 audio275624, AudioItem audioItem) {
        super();
        outer = audio275624;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String errorURI, int errCode) {
        // Only codes -3 and -1 store the address; any other code leaves lastBadHtml holding the
        // one from the last such failure.
        switch (errCode) {
            default:
                break;
            case -3:
            case -1:
                outer.lastBadHtml = errorURI;
                break;
        }
    }
}
