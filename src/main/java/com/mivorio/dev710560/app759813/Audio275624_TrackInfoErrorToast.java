/*
 * Reports a failed track info lookup on the screen by showing a long unable-to-get-track-info
 * toast once dialog 3 is gone. None of the screen's track info fields are touched.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275624_TrackInfoErrorToast implements Runnable {
    final Audio275624 outer;

    Audio275624_TrackInfoErrorToast(Audio275624 audio275624) {
        super();
        outer = audio275624;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
