package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            // The shared map when the file is loaded, else the file itself.
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, file);
                } catch (FileNotFoundException e) {
                    // A new file
                }
            }
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.setLocalPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setSaved(key, true);
            map.save(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT of the request.
        Intent broadcast = new Intent("com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
