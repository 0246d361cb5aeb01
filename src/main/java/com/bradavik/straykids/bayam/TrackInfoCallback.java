/*
 * Listener that fills the activity's track-info fields from a TrackInfo, taking title and
 * description from the stored item. It then refreshes the adapter, sets showingTrackInfo and
 * replaces dialog 3 with dialog 2.
 */
package com.bradavik.straykids.bayam;

final class TrackInfoCallback implements TrackInfoListener {

    TrackInfoCallback(final Audio505805 outer, final AudioItem itm) {
        this.activity = outer;
        this.item = itm;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopTimeBlink();

        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping a previous track's
        // values; shoutcast is blanked in both cases.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
    private final AudioItem item;

    private final Audio505805 activity;
}
