package com.mivorio.dev710560.app759813;

final class Audio275627_StreamInfoListener
implements CacheTask.ResultListener
{

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		outer.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the failing stream url in lastBadHtml, so it is not fetched
		// again. Other codes are ignored.
		switch (code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	final AudioItem item;
	final Audio275627 outer;

	Audio275627_StreamInfoListener(Audio275627 audio275627, AudioItem audioitem)
	{
		outer = audio275627;
		item = audioitem;
	}
}
