/*
 * Fills the Audio275632 screen's track-info fields from a looked-up TrackInfo and the playlist
 * item, then removes dialog 3 and shows dialog 2. Title and description always come from the item;
 * artist, album and genre come from the result, or are blank when it is null.
 */
package com.mivorio.dev710560.app759813;

final class Audio275632_TrackInfoListener implements TrackInfoCallback {
    final Audio275632 audio;
    final AudioItem item;

    Audio275632_TrackInfoListener(Audio275632 audio275632, AudioItem audioItem) {
        this.audio = audio275632;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.infoTitle = this.item.title;
        if (result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoGenre = result.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // Blank in both branches, whatever the result holds.
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // New info opens at the top of the dialog.
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag already holds when that dialog opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
