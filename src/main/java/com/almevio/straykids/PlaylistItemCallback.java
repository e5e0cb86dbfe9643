package com.almevio.straykids;

final class PlaylistItemCallback implements HtmlTrackInfoLoader.Listener {
	final AudioItem item;
	final Audio508001 owner;
	PlaylistItemCallback(Audio508001 activity, AudioItem playlistItem) {
		owner = activity; item = playlistItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}
	@Override
	public final void onLoadError(String url, int errorCode) {
		// The url is kept only for ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE. Other error codes leave
		// lastBadHtml unchanged.
		if (errorCode == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE
				|| errorCode == HtmlTrackInfoLoader.ERROR_NO_PAGE) {
			this.owner.lastBadHtml = url;
		}
	}
}
