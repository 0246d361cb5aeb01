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
    public final void onError(String html, int errorCode) {

        // Only error codes -1 and -3 store the html on owner.lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            default: {
                return;
            }

            case -1:
            case -3: {
                break;
            }
        }

        owner.lastBadHtml = html;
    }
}
