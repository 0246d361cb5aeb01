/*
 * Holds one screen's tracks in fixed row order, a current selection and shuffle and repeat modes;
 * advance and previous move the selection through the play order, which is row order or a shuffled
 * permutation. PlaylistExpander builds a Playlist from parallel resource arrays, and can download
 * .pls or .m3u lists on a worker thread and splice their entries in. PlaylistLoader writes a
 * Playlist to a private JSON file and reads it back. The playerState field is written by
 * AudioService so screens can read the playback state from the list itself.
 */
package com.bradavik.straykids.bayam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one audio screen with the selected track and the shuffle and repeat modes.
 * Items keep their list order (row = index); shuffling only changes the play order.
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * advance ignores its reason, so this single constant only labels the call.
     */
    enum AdvanceReason { MANUAL }

    /**
     * Stored by name in the JSON file and restored with valueOf.
     */
    enum PlaylistSource { AUTOMATIC }

    /** Class name of the screen the list belongs to. */
    String id;
    /** Asset folder of the tracks without a scheme. */
    String folder;
    String defaultMediaType;
    String defaultTitlePrefix;
    String defaultArtist;
    String defaultTrackDescription;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not saved to JSON, so a loaded list always starts as Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept by reference and never changed by the shown methods; build and fromJson pass lists no
     * other code holds.
     */
    private final List<AudioItem> items;
    /** Play order for SHUFFLE: position -> item index. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no track is selected.
     */
    private int currentIndex = -1;

    private Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        // The identity order makes SHUFFLE walk rows in order until shuffle() permutes it.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when some entry is a remote playlist that needs expanding. */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Lists share no static state, so there is nothing to reconcile before comparing them. */
    static void checkConsistency() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the selection (-1). */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when index is the track the list is on. */
    boolean isPlayable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the first row whose item matches by AudioItem.matches, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose uri is
     * null.
     */
    int indexOfUrl(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same screen and folder), whatever its contents. */
    boolean isSamePlaylist(Playlist other) {
        // Null-safe on both fields; two lists with null id and null folder count as the same.
        return (other != null) && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
    }

    boolean isSameObject(Object other) {
        return this == other;
    }

    /** Same tracks in the same play order. */
    boolean hasSameOrder(Playlist other) {
        // The play order must match too, so the same tracks shuffled differently are not the same;
        // only uris are compared, not titles.
        if (other == null || other.items.size() != items.size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in play order. Past the last one it wraps to the first when a
     * repeat mode is on; with repeat OFF it stays on the last track. With no selection it moves
     * to the first track.
     */
    void advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int position = positionOf(currentIndex);
        if (position + 1 < n) {
            position++;
        } else if (repeatMode != RepeatMode.OFF) {
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** Moves back in play order; before the first track it wraps to the last unless repeat is OFF. */
    void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        // With no selection and any repeat mode, position -1 falls through to the last branch,
        // giving the first track in play order.
        int position = positionOf(currentIndex);
        if (position > 0) {
            position--;
        } else if (position == 0 && repeatMode != RepeatMode.OFF) {
            position = n - 1;
        } else {
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** New random play order; the current track, if any, comes first. */
    void shuffle() {
        // The current track is moved to the front so advancing from it walks through every other
        // track before any wrap; order only affects play while shuffleMode is SHUFFLE.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Index to play position, -1 for no selection; in SEQUENTIAL the two are equal.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // Precondition: position lies in 0..size-1, which advance and previous ensure.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays: in memory (withResources), or on a worker
     * thread (expand), where each "playlist" entry is downloaded and replaced by its tracks.
     */
    static class PlaylistExpander {

        /** Key like "Audio505793/playlist_..."; the folder is the part before the first '/'. */
        String path;
        String id;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String defaultMediaType;
        String defaultTitlePrefix;
        String defaultArtist;
        String defaultTrackDescription;

        private String folder;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because another thread may query or cancel while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The context is not kept; id and folder stay null until set.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * The files array sets the count; missing titles, descriptions or types become "" through
         * at(). PLAYLIST entries are not downloaded here and stay items of that type.
         */
        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.of(at(types, i))));
            }
            return this;
        }

        /** Blocking: downloads the remote playlists. A failed download makes build() return null. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started stays true for good; running is cleared in finally even when an exception
            // escapes.
            started = true;
            running = true;
            try {
                // cancel is checked before each entry; a cancelled expand leaves failed false, so
                // build still returns the tracks gathered so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addRemoteTracks(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void addRemoteTracks(String url, String title, String description) throws IOException {
            List<String> lines = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The whole body is read into trimmed, non-empty lines before parsing; a cancel
            // mid-read parses only the lines read so far.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            URL base = new URL(url);
            // The format is chosen by the first line alone: "[playlist]" in any case means .pls,
            // anything else is read as .m3u.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                // .pls: FileN=uri, TitleN=title
                Map<Integer, String> files = new TreeMap<Integer, String>();
                Map<Integer, String> titles = new TreeMap<Integer, String>();
                for (String line : lines) {
                    int eq = line.indexOf('=');
                    // eq > 0 makes lines without '=' or starting with '=' give an empty key, which
                    // matches neither pattern.
                    String key = (eq > 0) ? line.substring(0, eq).toLowerCase(Locale.US) : "";
                    if (key.matches("(file|title)\\d+")) {
                        Map<Integer, String> target = key.startsWith("file") ? files : titles;
                        // "File2" becomes key 2, and the TreeMap orders entries numerically, so
                        // File10 follows File2; a repeated number keeps the later line.
                        target.put(Integer.valueOf(key.replaceAll("\\D", "")), line.substring(eq + 1).trim());
                    }
                }
                for (Map.Entry<Integer, String> entry : files.entrySet()) {
                    // A missing or empty TitleN falls back to the entry's title from the
                    // resources.
                    String trackTitle = titles.get(entry.getKey());
                    addTrack(new URL(base, entry.getValue()).toString(), TextUtils.isEmpty(trackTitle) ? title : trackTitle, description);
                }
            } else {
                // .m3u: #EXTINF:seconds,title before the uri it names
                String trackTitle = null;
                for (String line : lines) {
                    // An EXTINF title applies only to the next uri line and is then reset; other
                    // '#' lines are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        addTrack(new URL(base, line).toString(), TextUtils.isEmpty(trackTitle) ? title : trackTitle, description);
                        trackTitle = null;
                    }
                }
            }
        }

        private void addTrack(String uri, String title, String description) {
            // Every downloaded entry becomes a FILE track, even one that is itself a playlist.
            items.add(new AudioItem(uri, title, description, AudioItem.TrackType.FILE));
        }

        private static String at(String[] values, int index) {
            // A null array or one too short gives "", never null.
            return (values != null && index < values.length) ? values[index] : "";
        }

        /** The list, or null when expand failed. */
        Playlist build() {
            // Only expand sets failed, so a builder filled by withResources always builds.
            if (failed) {
                return null;
            }
            String listFolder = folder;
            if (listFolder == null && path != null) {
                int slash = path.indexOf('/');
                listFolder = (slash >= 0) ? path.substring(0, slash) : "";
            }
            // The items are copied, so build can be called more than once and later changes to the
            // builder do not reach a built list.
            Playlist playlist = new Playlist(id, listFolder, new ArrayList<AudioItem>(items));
            playlist.defaultMediaType = defaultMediaType;
            playlist.defaultTitlePrefix = defaultTitlePrefix;
            playlist.defaultArtist = defaultArtist;
            playlist.defaultTrackDescription = defaultTrackDescription;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // No selection exists yet, so shuffle only permutes the play order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** May be called from any thread; expand stops at the next entry or line. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /** Not started yet. */
        boolean isPending() {
            return !started;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, or loads one back.
     */
    static class PlaylistLoader {

        enum LoadState { CANCELLED }

        /** Set to CANCELLED from another thread to drop a load. */
        volatile LoadState state;
        /** When the file was saved, ms. */
        long lastModified;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        void load(Context context, String fileName) throws IOException {
            // Reads the whole file as UTF-8 text; cancellation is checked once, after reading and
            // before parsing, and a cancelled load leaves playlist and lastModified unchanged.
            loading = true;
            try {
                InputStream in = context.openFileInput(fileName);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[4096];
                    int count;
                    while ((count = reader.read(buffer)) > 0) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // savedAt is required; a file without it fails like any other unreadable JSON.
                lastModified = json.getLong("savedAt");
                playlist = fromJson(json);
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Unreadable playlist " + fileName, e);
            } finally {
                loading = false;
            }
        }

        /** The list read by load. */
        Playlist readPlaylist(Context context) {
            // The context is not used; the result is null before a successful load unless the list
            // was passed to the constructor.
            return playlist;
        }

        /**
         * Needs a loader built with a Playlist. The JSON is built before the file is opened, so a
         * JSON error leaves an existing file untouched; the file is replaced in private mode and
         * lastModified changes only after the write succeeds.
         */
        void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                lastModified = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist " + fileName, e);
            } finally {
                saving = false;
            }
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out of the
         * file and come back as null through optString with a null fallback. Selection,
         * playerState and shuffle order are not saved.
         */
        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.label()));
            }
            return new JSONObject()
                    .put("savedAt", savedAt)
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("defaultMediaType", playlist.defaultMediaType)
                    .put("defaultTitlePrefix", playlist.defaultTitlePrefix)
                    .put("defaultArtist", playlist.defaultArtist)
                    .put("defaultTrackDescription", playlist.defaultTrackDescription)
                    .put("source", (playlist.source != null) ? playlist.source.name() : null)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("tracks", tracks);
        }

        /**
         * uri, shuffleMode and repeatMode are required; every other field may be absent.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.of(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null), items);
            playlist.defaultMediaType = json.optString("defaultMediaType", null);
            playlist.defaultTitlePrefix = json.optString("defaultTitlePrefix", null);
            playlist.defaultArtist = json.optString("defaultArtist", null);
            playlist.defaultTrackDescription = json.optString("defaultTrackDescription", null);
            // Optional because toJson leaves the key out when source is null.
            if (json.has("source")) {
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
            }
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A fresh random order is made on load, so the saved play order is not restored.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
