/*
 * Handles the tags read for one item of the owner screen. It removes dialog 3, starts the owner's
 * blink, and copies the item's title and description and the tags into the owner's info fields,
 * then refreshes and shows dialog 2.
 */
package com.bradavik.straykids.bayam;

final class TrackInfoLoadCallback implements TrackInfoListener {

    final Audio505832 owner;

    final AudioItem item;

    TrackInfoLoadCallback(Audio505832 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.startBlink();
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        // All fields are set before refreshAdapter and showDialog(2).
        owner.refreshAdapter();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
