package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio275625 owner;

    TrackInfoErrorRunnable(Audio275625 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast instead of opening a dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
