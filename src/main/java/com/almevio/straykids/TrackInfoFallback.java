/*
 * Shows the track info with only the item's title and description, leaving artist, album, year and
 * shoutcast blank, through the same display steps MetadataCallback uses for null metadata.
 */
package com.almevio.straykids;

final class TrackInfoFallback implements Runnable {
    final Audio508004 owner;
    final AudioItem item;

    TrackInfoFallback(Audio508004 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
