/*
 * Opens info dialog 2 for an item whose tags could not be read. The title and description come
 * from the item, and the artist, album, year and stream fields are left blank.
 */
package com.mivorio.dev710560.app759813;

final class Audio275627_TrackInfoFallback
implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio275627 outer;

	Audio275627_TrackInfoFallback(Audio275627 audio275627, AudioItem audioitem)
	{
		outer = audio275627;
		item = audioitem;
	}
}
