/*
 * Passes track info loaded for its item to the owner's showTrackInfo. On a load error it records
 * the url in owner.lastBadHtml for two error codes, ignores all others, and shows nothing.
 */
package com.almevio.straykids;

final class TrackInfoLoadListener implements HtmlTrackInfoLoader.Listener {
    final Audio508004 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio508004 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) { owner.showTrackInfo(item, info); }
    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only these two error codes record the failed url
        switch (errorCode) {
            case HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE:
            case HtmlTrackInfoLoader.ERROR_NO_PAGE:
                owner.lastBadHtml = url;
                break;
            default: break;
        }
    }
}
