package com.bradavik.straykids.bayam;

/**
 * Tags read from an audio file.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
