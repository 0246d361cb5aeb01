package com.bradavik.straykids.bayam;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
