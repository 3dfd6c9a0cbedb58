/*
 * Ends a failed lookup on Audio275628: removes progress dialog 3 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275628_TrackInfoErrorToast
  implements Runnable
{
  final Audio275628 audio;
  
  Audio275628_TrackInfoErrorToast(Audio275628 paramAudio275628) {
    audio = paramAudio275628;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
