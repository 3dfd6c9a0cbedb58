/*
 * Fills Audio275623's track info fields for one item once a tag lookup reports back, then replaces
 * progress dialog 3 with info dialog 2. Title and description always come from the item, while
 * artist, album and year come from the result.
 */
package com.mivorio.dev710560.app759813;

final class Audio275623_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio275623 audio;
  final AudioItem    item;

  Audio275623_TrackInfoListener(Audio275623 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // Both branches assign all three tag fields, so each one is overwritten on every call rather
    // than kept from the previous item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // onPrepareDialog fills dialog 2's views from these fields when it is shown.
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
