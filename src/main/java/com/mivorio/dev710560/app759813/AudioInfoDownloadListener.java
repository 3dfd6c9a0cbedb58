package com.mivorio.dev710560.app759813;

final class AudioInfoDownloadListener implements ShoutcastInfoDownloader.DownloadListener {
	
	final Audio275631 owner;
	final AudioItem item;
	
	AudioInfoDownloadListener(Audio275631 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo s) {
		Audio275631.access$3100(owner, item, s);
	}

	@Override
	public final void onError(String html, int errorNum) {
		// Only codes -3 and -1 keep the returned html. Any other code is ignored.
		switch(errorNum) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
