package com.mivorio.dev710560.app759813;

final class Audio275622_StreamInfoListener implements CacheTask.ResultListener
{
  final Audio275622 audio;
  final AudioItem    item;

  Audio275622_StreamInfoListener(Audio275622 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -1 and -3 fall through to keep the failing stream address in lastBadHtml; every
    // other code returns.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = html;
  }
}
