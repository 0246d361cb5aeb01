package com.bradavik.straykids.bayam;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. Shared between the service and the
 * cache workers, so every access is synchronized.
 */
class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the entries of other; they replace entries of this map with the same key.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new HashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            item.status = status;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(key, status);
        }
    }

    synchronized void setSaved(String key, boolean saved) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.saved = saved;
        }
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localPath : null;
    }

    synchronized void setLocalPath(String key, String path) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.localPath = path;
        }
    }

    /**
     * A path in the cache folder that neither an existing file nor another entry uses, named after
     * the track's file name.
     */
    synchronized String newLocalPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.localPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A folder in the app's cache folder, which Android sets as java.io.tmpdir when it starts the
     * app (the map has no Context to ask for it).
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Reads the entries of a cache file in the app's files folder; FileNotFoundException when absent.
     */
    void load(Context context, String file) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(file));
        try {
            Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                String path = in.readUTF();
                item.localPath = path.length() > 0 ? path : null;
                item.progress = in.readInt();
                loaded.put(key, item);
            }
            synchronized (this) {
                items.putAll(loaded);
            }
        } finally {
            in.close();
        }
    }

    synchronized void save(Context context, String file) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.localPath != null ? item.localPath : "");
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
