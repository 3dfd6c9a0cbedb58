/*
 * When run, closes dialog 3 of the Audio275632 screen it holds, then shows a long toast saying the
 * track info could not be got.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275632_TrackInfoErrorToast implements Runnable {
    final Audio275632 audio;

    Audio275632_TrackInfoErrorToast(Audio275632 audio275632) {
        this.audio = audio275632;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
