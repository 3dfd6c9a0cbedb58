/*
 * Shows track details for an item without fetched metadata: dismisses dialog 3, clears the owner's
 * track-info task, fills the owner's track-info fields from the item's title and description with
 * the rest blank, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev710560.app759813;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio275631 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio275631 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	//=====================================================
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	//=====================================================
}
