package com.mivorio.dev710560.app759813;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	final Audio275631 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio275631 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	//=====================================================
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio275631.access$5100(owner);
		// The title and description always come from the item, not from the track info.
		owner.trackInfoTitle = item.title;
		// Empty strings keep a null result from leaving the previous track's artist, album and
		// year on screen.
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
		Audio275631.access$4900(owner);
		// Set before showDialog(2), so the flag is already true when the dialog is shown.
		owner.showingTrackInfo = true;
		Audio275631.access$5300(owner);
		owner.showDialog(2);
	}
	//=====================================================
}
