package com.bradavik.straykids.bayam;

import android.os.AsyncTask;

/**
 * A background lookup of track details, cancelled with cancel(true) when its dialog goes away.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags of a track on the main thread; all null when they could not be read.
     */
    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);
    }
}
