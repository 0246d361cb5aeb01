package com.bradavik.straykids.bayam;

/**
 * Status of a Shoutcast stream as its server reports it on the 7.html page.
 */
class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Stream status, non-zero when the stream's source is online */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String streamTitle;

    StreamInfo(String streamTitle) {
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    /**
     * The one shared instance that stands for "no stream details" (callers compare by reference).
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports, never null.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
