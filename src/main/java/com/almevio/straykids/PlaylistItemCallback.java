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
	public final void onLoadError(String pathPickerHtml, int mode) {
		// The HTML is kept only for modes -3 and -1. Other modes leave lastBadHtml unchanged.
		if (mode == -3
				|| mode == -1) {
			this.owner.lastBadHtml = pathPickerHtml;
		}
	}
}
