/*
 * Callback through which AudioCacheMap.setStatus reports each entry's status change.
 */
package com.bradavik.straykids.bayam;

interface AudioCacheControl {

    interface StatusListener {
        void setItemStatus(String key, CacheItem.CacheStatus status);
    }
}
