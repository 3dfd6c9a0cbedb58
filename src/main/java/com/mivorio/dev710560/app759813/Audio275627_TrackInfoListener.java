/*
 * Copies a tag lookup's result for one item into Audio275627's info fields, then swaps progress
 * dialog 3 for info dialog 2. Title and description come from the item; artist, album and year
 * come from the result, or are blank when it is null.
 */
package com.mivorio.dev710560.app759813;

final class Audio275627_TrackInfoListener
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio275627 outer;

	Audio275627_TrackInfoListener(Audio275627 audio275627, AudioItem audioitem)
	{
		outer = audio275627;
		item = audioitem;
	}
}
