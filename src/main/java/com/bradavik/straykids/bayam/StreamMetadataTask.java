/*
 * Reads the title, artist, album and year tags of an audio file or URL in the background and
 * passes them to one of two kinds of listener. doInBackground keeps the title in a field and
 * returns the other tags as a TrackInfo. onPostExecute hands both to deliver. Any RuntimeException
 * from the retriever gives a null result. The static helpers take no task state, so they can also
 * be used on their own.
 */
package com.bradavik.straykids.bayam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a remote or local audio file and hands them to
 * its listener on the main thread, or nulls when they cannot be read.
 */
class StreamMetadataTask extends LoadTask<String, TrackInfo> {

    private final LoadTask.Listener listener;
    private final TrackInfoListener infoListener;
    /**
     * Set during doInBackground and read in onPostExecute. It is passed only to a
     * LoadTask.Listener, since TrackInfo has no title field.
     */
    private String title;

    StreamMetadataTask(LoadTask.Listener listener) {
        this.listener = listener;
        this.infoListener = null;
    }

    StreamMetadataTask(TrackInfoListener listener) {
        this.listener = null;
        this.infoListener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes request headers, so it also accepts network URLs. The empty map
            // adds no headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws runtime exceptions, such as IllegalArgumentException, for
            // sources it cannot open or read. Those become a null result.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliver(title, info, listener, infoListener);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * release declares a checked IOException. Because the retriever is discarded afterwards, the
     * exception is ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

    /**
     * A TrackInfoListener is used when one is given and otherwise the LoadTask.Listener. A null
     * info reaches a LoadTask.Listener as four nulls, even if a title was already read.
     */
    static void deliver(String title, TrackInfo info, LoadTask.Listener listener, TrackInfoListener infoListener) {
        if (infoListener != null) {
            infoListener.onTrackInfo(info);
        } else if (listener != null) {
            if (info == null) {
                listener.onTrackInfoLoaded(null, null, null, null);
            } else {
                listener.onTrackInfoLoaded(title, info.artist, info.album, info.year);
            }
        }
    }
}
