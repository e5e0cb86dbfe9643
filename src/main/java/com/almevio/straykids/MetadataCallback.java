/*
 * Fills the owner's track-info fields when metadata arrives, taking title and description from the
 * item and artist, album and year from the metadata. It then refreshes the views, marks the info
 * as shown, and replaces dialog 3 with dialog 2.
 */
package com.almevio.straykids;

final class MetadataCallback implements TrackInfoCallback {
    final Audio508004 owner;
    final AudioItem item;

    MetadataCallback(Audio508004 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
