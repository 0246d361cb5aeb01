/*
 * Reports fixed settings: both the cache and the download queue always read as enabled; it cannot
 * be instantiated.
 */
package com.bradavik.straykids.bayam;

final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isDownloadQueueEnabled() {
        return true;
    }
}
