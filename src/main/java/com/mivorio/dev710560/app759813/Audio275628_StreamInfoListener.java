package com.mivorio.dev710560.app759813;

/**
 * Passes fetched track info to the audio screen.
 */
final class Audio275628_StreamInfoListener implements CacheTask.ResultListener {
	final Audio275628 audio;
	final AudioItem item;
	
	Audio275628_StreamInfoListener(Audio275628 paramAudio275628, AudioItem paramAudioItem) {
		audio = paramAudio275628;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 paramTrackInfo2) {
		audio.showShoutcastTrackInfo(item, paramTrackInfo2);
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -1 and -3 store the failing URL, so it is not queried again; other codes are
		// ignored.
		switch (paramInt) {
			default:
				break;
			case -1:
			case -3:
				audio.lastBadHtml = paramString;
		}
	}
}
