/*
 * Opens track info dialog 2 without any looked-up data. Dialog 3 is removed and the pending lookup
 * cleared first. Only the item's title and description are filled, and artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.mivorio.dev710560.app759813;

final class Audio275622_TrackInfoFallback
  implements Runnable
{
  final Audio275622 audio;
  final AudioItem    item;

  Audio275622_TrackInfoFallback(Audio275622 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // onPrepareDialog fills dialog 2's views from these fields when it is shown.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
