/*
 * Runnable that copies the item's title and description into the activity's track-info fields and
 * blanks the other four fields. It then refreshes the adapter and replaces dialog 3 with dialog 2.
 */
package com.bradavik.straykids.bayam;

final class TrackInfoApplyTask implements Runnable {

    TrackInfoApplyTask(final Audio505805 outer, final AudioItem itm) {
        this.activity = outer;
        this.item = itm;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.stopTimeBlink();

        // Artist, album, year and shoutcast are cleared so that values from an earlier item do not
        // stay.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
    private final AudioItem item;

    private final Audio505805 activity;

}
