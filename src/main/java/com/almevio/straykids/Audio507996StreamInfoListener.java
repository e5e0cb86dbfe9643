package com.almevio.straykids;

final class Audio507996StreamInfoListener
	implements HtmlTrackInfoLoader.Listener
{
	final Audio507996 owner;
	final AudioItem item;

	Audio507996StreamInfoListener(final Audio507996 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public void onTrackInfo(TrackInfo ti)
	{
		owner.showTrackInfo(item, ti);
	}


	@Override
	public void onLoadError(String tag, int errorState)
	{
		// Only error states -3 and -1 record the tag, and all other errors are ignored.
		if (errorState == -3 || errorState == -1)
			owner.lastBadHtml = tag;
	}
}
