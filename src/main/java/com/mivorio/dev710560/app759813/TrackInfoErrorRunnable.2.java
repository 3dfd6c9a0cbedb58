package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio275631 owner;
	
	TrackInfoErrorRunnable(Audio275631 audio)
	{
		owner = audio;
	}
	
	//=====================================================
	@Override
	public final void run() {
		owner.removeDialog(3);
		// owner is the Context for the Toast. A Toast needs a thread with a Looper, so this has to
		// be run on the UI thread.
		Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
	//=====================================================
}
