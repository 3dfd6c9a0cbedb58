/*
 * Shows track info built only from the bound AudioItem: after removing dialog 3 and clearing
 * earlier info, it keeps the item's title and description, blanks every other field, then opens
 * dialog 2.
 */
package com.mivorio.dev710560.app759813;

final class Audio275632_TrackInfoFallback implements Runnable {
    final Audio275632 audio;
    final AudioItem item;

    Audio275632_TrackInfoFallback(Audio275632 audio275632, AudioItem audioItem) {
        this.audio = audio275632;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // Reset to zero so the new text is shown from its top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
