package com.almevio.straykids;

/**
 * Keeps the activity and the item it asked about, so the callback can act on that item.
 */
final class Audio507999StreamInfoListener implements HtmlTrackInfoLoader.Listener
{
    final Audio507999 owner;
    final AudioItem item;
    
    Audio507999StreamInfoListener(Audio507999 audio507999, AudioItem audioitem)
    {
        owner = audio507999;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only codes -3 and -1 record the failing URL; any other code leaves lastFailedUrl
        // unchanged.
        if (i == -3 || i == -1)
        {
            owner.lastFailedUrl = s;
        }
    }
}
