package com.bradavik.straykids.bayam;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a live stream from its Shoutcast v1 server's status page
 * (http://host:port/7.html, body "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE") and hands it to the listener on the main thread.
 * On failure a TrackLoadListener first gets onError(stream url, code), then every listener gets null.
 */
class MetadataTask extends LoadTask<String, StreamInfo> {

    interface Listener {
        void onMetadataLoaded(StreamInfo info);
    }

    interface TrackLoadListener extends Listener {
        void onError(String streamUrl, int code);
    }

    /** The server answered without a status line: it is no Shoutcast v1 server */
    static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached or the answer broke off: worth another try */
    static final int ERROR_NETWORK = -2;
    /** The server has no status page (HTTP error) */
    static final int ERROR_HTTP = -3;

    private static final int MAX_PAGE_BYTES = 16384;
    private static final int TIMEOUT_MILLIS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    private int errorCode;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the audio stream itself to agents other than browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                StreamInfo info = parse(read(connection.getInputStream()));
                if (info == null) {
                    errorCode = ERROR_NO_STATUS;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if ((info == null) && (listener instanceof TrackLoadListener)) {
            ((TrackLoadListener) listener).onError(url, errorCode);
        }
        if (listener != null) {
            listener.onMetadataLoaded(info);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((out.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status in the page's body, or null when the body holds no status line.
     */
    private static StreamInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo(Html.fromHtml(fields[6]).toString().trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
