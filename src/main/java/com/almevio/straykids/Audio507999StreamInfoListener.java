/*
 * Receives the outcome of a stream status-page lookup for one playlist item: found info goes with
 * that item to the owner's showTrackInfo, and an error at most records its URL. Nothing here
 * closes a dialog.
 */
package com.almevio.straykids;

final class Audio507999StreamInfoListener implements HtmlTrackInfoLoader.Listener
{
    final Audio507999 owner;
    final AudioItem item;
    
    Audio507999StreamInfoListener(Audio507999 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String url, int errorCode)
    {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE record the failing URL; any other code
        // leaves lastFailedUrl unchanged.
        if (errorCode == HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE || errorCode == HtmlTrackInfoLoader.ERROR_NO_PAGE)
        {
            owner.lastFailedUrl = url;
        }
    }
}
