package com.almevio.straykids;

/**
 * A live stream's status as its Shoutcast server reports it on /7.html.
 */
final class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no stream data" instance; callers test for it by identity. */
	static TrackInfo empty() {
		return EMPTY;
	}

	/** Never null. */
	String getSongTitle() {
		return songTitle;
	}
}
