/*
 * Writes the map that AudioCacheService.getCache holds for a cache file back to that file in the
 * app's files folder. It then sends a local broadcast whose action ends in SAVED or ERROR, with
 * the file name. The service puts itself in the foreground when it is created. The static
 * startForeground builds the notification that AudioCacheUpdater also uses.
 */
package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the shared map of a cache file (AudioCacheService.getCache) to the app's files folder.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache workers, on AudioCacheService's "audio_cache" channel.
     */
    static void startForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 3 keeps this notification apart from AudioCacheUpdater's, which uses id 2 with the
        // same helper.
        startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // save holds the map's lock for the whole write, so no entry can change partway
            // through the file.
            AudioCacheService.getCache(file).save(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
