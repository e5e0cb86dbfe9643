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
	public final void onLoadError(String html, int errorCode) {
		// Only codes -3 and -1 keep the HTML. Other errors are ignored, and no dialog is dismissed
		// here.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
