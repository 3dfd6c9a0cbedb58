package com.mivorio.dev710560.app759813;

final class Audio275622$17
  implements TrackInfoListener
{
  final Audio275622 audio;
  final AudioItem    item;

  Audio275622$17(Audio275622 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio275622.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // rather than null.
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
    // Always cleared on this path, so no stream details from an earlier lookup remain in the
    // dialog.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio275622.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    Audio275622.access$5300(this.audio);
    this.audio.showDialog(2);
  }
}
