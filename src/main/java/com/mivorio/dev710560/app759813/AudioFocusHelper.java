/*
 * Requests audio focus from the system AudioManager and turns each focus-change code into a call
 * on an AudioFocusListener.
 */
package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper
  implements android.media.AudioManager.OnAudioFocusChangeListener
{
  AudioManager audioManager;
  AudioFocusListener listener;

  public AudioFocusHelper(Context ctx, AudioFocusListener listener)
  {
    this.audioManager = ((AudioManager)ctx.getSystemService("audio"));
    this.listener = listener;
  }

  public final boolean requestFocus(int outcome) {
    // Stream 3 is STREAM_MUSIC and outcome is passed as the duration hint; a result of 1
    // (AUDIOFOCUS_REQUEST_GRANTED) returns true.
    return 1 == this.audioManager.requestAudioFocus(this, 3, outcome);
  }

  @Override
  public final void onAudioFocusChange(int focusChange) {
    if (this.listener != null)
      switch (focusChange) {
      case 1:
        this.listener.onFocusGained();
        break;
      case -1:
        this.listener.onFocusLoss(false);
        break;
      case -3:
        this.listener.onFocusLoss(true);
        break;
      case -2:
        this.listener.onFocusLoss(false);
      }
  }
}
