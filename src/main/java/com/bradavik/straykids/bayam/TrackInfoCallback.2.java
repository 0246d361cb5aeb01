package com.bradavik.straykids.bayam;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio505832 owner;

    final AudioItem val$item;

    TrackInfoCallback(Audio505832 owner, AudioItem item) {

        this.owner = owner;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.clearPreviousDialog();
        owner.trackInfoTitle = val$item.title;
        // A null trackInfo still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;

        // All fields are set before refreshTrackInfo and showDialog(2).
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.setFirstDialog();

        owner.showDialog(2);
    }
}
