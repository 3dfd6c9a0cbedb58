package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275629_TrackInfoErrorToast implements Runnable
{
    final Audio275629 this$0;

    Audio275629_TrackInfoErrorToast(final Audio275629 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the message appears.
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
