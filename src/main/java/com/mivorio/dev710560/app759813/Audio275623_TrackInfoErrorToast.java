/*
 * Removes dialog 3 on the screen, then shows a long toast saying the track info could not be got.
 * No info fields change.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275623_TrackInfoErrorToast
  implements Runnable
{
  final Audio275623 audio;

  Audio275623_TrackInfoErrorToast(Audio275623 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
