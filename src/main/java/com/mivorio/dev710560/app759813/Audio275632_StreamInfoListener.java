package com.mivorio.dev710560.app759813;

/**
 * Bound to one AudioItem. Loaded info is passed to showTrackInfo together with that item.
 */
final class Audio275632_StreamInfoListener implements CacheTask.ResultListener {
    final Audio275632 audio;
    final AudioItem item;

    Audio275632_StreamInfoListener(Audio275632 audio275632, AudioItem audioItem) {
        this.audio = audio275632;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the failing stream's url in errorMessage, so it is not fetched
        // again. Any other code is dropped.
        switch (code) {
            case -3:
            case -1:
                this.audio.errorMessage = url;
                return;
            default:
                return;
        }
    }
}
