package com.mivorio.dev710560.app759813;

final class AudioInfoDownloadListener implements CacheTask.ResultListener {
	
	final Audio275631 owner;
	final AudioItem item;
	
	AudioInfoDownloadListener(Audio275631 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 s) {
		owner.showTrackInfo(item, s);
	}

	@Override
	public final void onError(String url, int errorNum) {
		// Only codes -3 and -1 keep the failed stream's url, so it is not fetched again. Any other
		// code is ignored.
		switch(errorNum) {
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
