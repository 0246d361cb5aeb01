package com.bradavik.straykids.bayam;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app plays everything with the streaming player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
