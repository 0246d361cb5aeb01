package com.bradavik.straykids.bayam;

/**
 * The cache's record of one track, keyed by the track's uri in AudioCacheMap.
 */
class CacheItem {

    enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    CacheStatus status = CacheStatus.NONE;
    // A local copy of the track is kept at localPath.
    boolean saved;
    String localPath;
    // Saved playback position.
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
