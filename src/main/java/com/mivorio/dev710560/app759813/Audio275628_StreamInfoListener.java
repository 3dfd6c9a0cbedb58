package com.mivorio.dev710560.app759813;

/**
 * Passes fetched track info to the audio screen.
 */
final class Audio275628_StreamInfoListener implements CacheTask.ResultListener {
	final Audio275628 audio;
	final AudioItem item;
	
	Audio275628_StreamInfoListener(Audio275628 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 info) {
		audio.showShoutcastTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -1 and -3 store the failing URL, so it is not queried again; other codes are
		// ignored.
		switch (code) {
			default:
				break;
			case -1:
			case -3:
				audio.lastBadHtml = url;
		}
	}
}
