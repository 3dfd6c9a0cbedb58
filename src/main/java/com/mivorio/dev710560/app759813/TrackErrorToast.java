/*
 * Runnable that closes the owner activity's loading dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class TrackErrorToast implements Runnable {

    final Audio275626 owner;

    TrackErrorToast(Audio275626 o) {
        owner = o;
    }

    @Override
    public final void run() {
        // 3: loading dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
