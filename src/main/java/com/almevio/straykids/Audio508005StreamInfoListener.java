package com.almevio.straykids;

final class Audio508005StreamInfoListener implements HtmlTrackInfoLoader.Listener {
	final Audio508005 outer;
	final AudioItem audioItem;

	Audio508005StreamInfoListener(Audio508005 outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onLoadError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE keep the URL. Other errors are ignored, and no
		// dialog is dismissed here.
		if (errorCode == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE || errorCode == HtmlTrackInfoLoader.ERROR_NO_PAGE) {
			outer.lastBadHtml = url;
		}
	}
}
