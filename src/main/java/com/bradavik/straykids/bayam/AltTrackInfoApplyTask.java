package com.bradavik.straykids.bayam;

/**
 * Shows track info without a lookup result. Only title and description come from the item, and
 * every other field is cleared so no earlier values remain.
 */
final class AltTrackInfoApplyTask implements Runnable {

    AltTrackInfoApplyTask(final Audio505808 outer, final AudioItem itm) {
        this.mthis = outer;
        this.item = itm;
    }

    @Override
    public void run() {
        final AudioItem currentItem;

        mthis.removeDialog(3);
        mthis.stopTimeBlink();
        currentItem = item;

        mthis.trackInfoTitle = currentItem.title;
        mthis.trackInfoArtist = "";
        mthis.trackInfoAlbum = "";
        mthis.trackInfoYear = "";
        mthis.trackInfoShoutcast = "";
        mthis.trackInfoDescription = currentItem.description;
        mthis.refreshAdapter();
        mthis.showingTrackInfo = true;

        mthis.showDialog(2);
    }
    private final AudioItem item;

    private final Audio505808 mthis;

}
