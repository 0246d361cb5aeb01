/*
 * Metadata-load listener bound to one item. A loaded StreamInfo goes with that item to the
 * activity's showTrackInfo, and errors only record the returned page.
 */
package com.bradavik.straykids.bayam;

final class AltTrackListener implements MetadataTask.TrackLoadListener {

    AltTrackListener(final Audio505808 outer, final AudioItem itm) {
        activity = outer;
        item = itm;
    }

    @Override
    public void onError(final String html, final int code) {
        // Only these error codes keep the returned page.
        switch (code) {
            case MetadataTask.ERROR_HTTP:
            case MetadataTask.ERROR_NO_STATUS:
                activity.lastBadHtml = html;
                break;
        }
    }

    @Override
    public void onMetadataLoaded(final StreamInfo result) {
        activity.showTrackInfo(item, result);
    }
    private final AudioItem item;

    private final Audio505808 activity;
}
