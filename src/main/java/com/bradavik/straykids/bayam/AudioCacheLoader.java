/*
 * Loads the cache file named by the request's EXTRA_FILENAME into a fresh AudioCacheMap and
 * publishes it through AudioCacheService.putCache. It then sends a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR, carrying the file name and the request's merge flag.
 */
package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder and publishes its map with
 * AudioCacheService.putCache before it answers.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, file);
            // Reached only after the whole file has been read, so a missing or unreadable file
            // publishes no map.
            AudioCacheService.putCache(file, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is part of the action, so a receiver registers for each result action it
        // handles.
        Intent broadcast = new Intent("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        // Echoes the request's merge flag, false when absent, so the receiver can act on it.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
