/*
 * Runnable for any Activity: removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app759813;

import android.app.Activity;
import android.widget.Toast;

/** Used by Audio275625 and Audio275631. */
final class TrackInfoErrorRunnable implements Runnable {
    final Activity owner;

    TrackInfoErrorRunnable(Activity audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }

}
