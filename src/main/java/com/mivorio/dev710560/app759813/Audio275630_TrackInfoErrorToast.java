/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. The screen's
 * track fields stay as they are.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275630_TrackInfoErrorToast implements Runnable {
    
    Audio275630_TrackInfoErrorToast(Audio275630 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio275630 activity;
}
