package com.mivorio.dev710560.app759813;

/**
 * Bound to one AudioItem. Loaded info is passed to access$3100 together with that item.
 */
final class Audio275632$16 implements AudioInfoTask.DownloadListener {
    final Audio275632 audio;
    final AudioItem item;

    Audio275632$16(Audio275632 audio275632, AudioItem audioItem) {
        this.audio = audio275632;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo result) {
        Audio275632.access$3100(this.audio, this.item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -3 and -1 keep the error text in errorMessage. Any other code is dropped.
        switch (code) {
            case -3:
            case -1:
                this.audio.errorMessage = error;
                return;
            default:
                return;
        }
    }
}
