/*
 * Ends a failed track info lookup: the screen shows a long toast with the unable-to-get-track-info
 * string, and every track info field keeps its current value.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275629_TrackInfoErrorToast implements Runnable
{
    final Audio275629 activity;

    Audio275629_TrackInfoErrorToast(final Audio275629 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the message appears.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
