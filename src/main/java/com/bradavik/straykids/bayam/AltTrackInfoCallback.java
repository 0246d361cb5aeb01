package com.bradavik.straykids.bayam;

/**
 * Fills the track info fields from the item and the lookup result, then shows dialog 2.
 */
final class AltTrackInfoCallback implements TrackInfoListener {

    AltTrackInfoCallback(final Audio505808 outer, final AudioItem itm) {
        this.mthis = outer;
        this.item = itm;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        final AudioItem currentItem;

        mthis.removeDialog(3);
        mthis.stopTimeBlink();
        currentItem = item;

        mthis.trackInfoTitle = currentItem.title;
        // A null result still shows the dialog. Artist, album and year are blanked so nothing from
        // the previous track remains.
        if (trackInfo != null) {
            mthis.trackInfoArtist = trackInfo.artist;
            mthis.trackInfoAlbum = trackInfo.album;
            mthis.trackInfoYear = trackInfo.year;
        } else {
            mthis.trackInfoArtist = "";
            mthis.trackInfoAlbum = "";
            mthis.trackInfoYear = "";
        }
        mthis.trackInfoShoutcast = "";
        mthis.trackInfoDescription = currentItem.description;
        mthis.refreshAdapter();
        mthis.showingTrackInfo = true;

        mthis.showDialog(2);
    }
    private final AudioItem item;

    private final Audio505808 mthis;
}
