/*
 * Closes the owner's dialog 3, copies the audio item's title and description into the owner's info
 * fields, refreshes its adapter, then opens dialog 2 with showingTrackInfo set.
 */
package com.bradavik.straykids.bayam;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio505832 owner;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio505832 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.startBlink();
        owner.infoTitle = item.title;
        // Fields the item does not supply are cleared so values from an earlier track do not
        // remain.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.refreshAdapter();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
