/*
 * Shows fetched TrackInfo for an item: dismisses dialog 3, clears the owner's track-info task,
 * copies item and track fields into the owner, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev710560.app759813;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	
	final Audio275631 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio275631 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	//=====================================================
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, just as TrackInfoFallbackRunnable
		// does.
		if (null != trackInfo)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	//=====================================================
}
