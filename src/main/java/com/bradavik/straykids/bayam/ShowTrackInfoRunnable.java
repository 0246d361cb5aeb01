package com.bradavik.straykids.bayam;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio505832 owner;

    final AudioItem val$item;

    ShowTrackInfoRunnable(Audio505832 trackInfoCallback, AudioItem audioitem) {

        owner = trackInfoCallback;
        val$item = audioitem;
    }

    @Override
    public final void run() {

        // Shows the item's own title and description. Artist, album, year and shoutcast are always
        // blank here.
        owner.removeDialog(3);
        owner.clearPreviousDialog();
        owner.setFirstDialog();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.refreshTrackInfo();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
