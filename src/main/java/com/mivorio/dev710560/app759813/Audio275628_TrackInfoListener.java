package com.mivorio.dev710560.app759813;

//将一个类声明为final意味着它将永远不可能被子类化。

final class Audio275628_TrackInfoListener
        implements TrackInfoCallback {
    //将成员声明为final意味着它们必须在构造函数中被赋值，
    //一旦赋值完成，它们的值就不可以被改变了。
    final Audio275628 audio;
    final AudioItem item;

    Audio275628_TrackInfoListener(Audio275628 paramAudio275628, AudioItem paramAudioItem) {
        audio = paramAudio275628;
        item = paramAudioItem;
    }

    /**
     * Blanks artist, album and year when details are null so no values from an earlier track
     * remain. An empty tag title falls back to the item's title. The flag is set before showDialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = trackDetails != null && trackDetails.title != null
                && trackDetails.title.length() > 0 ? trackDetails.title : item.title;
        if (trackDetails != null) {
            audio.trackInfoArtist = trackDetails.artist;
            audio.trackInfoAlbum = trackDetails.album;
            audio.trackInfoYear = trackDetails.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.resetDialogState();
        audio.showDialog(2);
    }
}
