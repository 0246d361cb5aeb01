package com.bradavik.straykids.bayam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an uncompressed asset and hands them to its
 * listener on the main thread, or nulls when they cannot be read. Closes the descriptor.
 */
class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {

    private final LoadTask.Listener listener;
    private final TrackInfoListener infoListener;
    private String title;

    AssetInfoTask(LoadTask.Listener listener) {
        this.listener = listener;
        this.infoListener = null;
    }

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = null;
        this.infoListener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            StreamMetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        StreamMetadataTask.deliver(title, info, listener, infoListener);
    }
}
