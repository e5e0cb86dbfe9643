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
	public void onTrackInfo(TrackInfo trackInfo)
	{
		owner.showTrackInfo(item, trackInfo);
	}


	@Override
	public void onLoadError(String url, int errorState)
	{
		// Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE record the url, and all other errors are
		// ignored.
		if (errorState == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE || errorState == HtmlTrackInfoLoader.ERROR_NO_PAGE)
			owner.lastBadHtml = url;
	}
}
