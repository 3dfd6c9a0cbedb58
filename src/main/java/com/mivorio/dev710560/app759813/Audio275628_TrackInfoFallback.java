/*
 * Shows info dialog 2 for an item when no tags are available. It removes progress dialog 3, fills
 * the title and description from the item, and blanks the artist, album, year and stream fields.
 */
package com.mivorio.dev710560.app759813;

final class Audio275628_TrackInfoFallback
  implements Runnable
{
  final Audio275628 audio;
  final AudioItem item;
  
  Audio275628_TrackInfoFallback(Audio275628 paramAudio275628, AudioItem paramAudioItem) {
    audio = paramAudio275628;
    item = paramAudioItem;
  }
  
  @Override
  public final void run() {
	  
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.resetDialogState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
