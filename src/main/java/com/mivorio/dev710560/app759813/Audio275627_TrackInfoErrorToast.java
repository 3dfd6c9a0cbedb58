/*
 * Ends a failed lookup on Audio275627: removes progress dialog 3 and shows a long toast saying
 * track info is unavailable.
 */
package com.mivorio.dev710560.app759813;

import android.widget.Toast;

final class Audio275627_TrackInfoErrorToast
implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio275627 outer;

	Audio275627_TrackInfoErrorToast(Audio275627 audio275627)
	{
		outer = audio275627;
	}
}
