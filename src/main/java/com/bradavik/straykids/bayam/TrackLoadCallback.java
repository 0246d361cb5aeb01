/*
 * Listener given to a metadata task for one audio item: loaded stream info is passed to the
 * owner's showTrackInfo together with that item, while errors are filtered by code so that only
 * some of them record the failing URL on the owner.
 */
package com.bradavik.straykids.bayam;

final class TrackLoadCallback implements MetadataTask.TrackLoadListener {

    final Audio505832 owner;

    final AudioItem item;

    TrackLoadCallback(Audio505832 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamInfo streamInfo) {

        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {

        // Only ERROR_NO_STATUS and ERROR_HTTP store the url on owner.lastBadHtml; every other code
        // is ignored.
        switch (errorCode) {
            default: {
                return;
            }

            case MetadataTask.ERROR_NO_STATUS:
            case MetadataTask.ERROR_HTTP: {
                break;
            }
        }

        owner.lastBadHtml = url;
    }
}
