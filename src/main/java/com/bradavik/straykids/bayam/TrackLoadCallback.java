package com.bradavik.straykids.bayam;

final class TrackLoadCallback implements StreamInfoLoader.TrackLoadListener {

    final Audio505832 owner;

    final AudioItem val$item;

    TrackLoadCallback(Audio505832 owner, AudioItem item) {

        this.owner = owner;
        val$item = item;
    }

    @Override
    public final void onTrackReady(StreamInfo streamInfo) {

        Audio505832.access$3300(owner, val$item, streamInfo);
    }

    @Override
    public final void onPathResult(String html, int errorCode) {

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
