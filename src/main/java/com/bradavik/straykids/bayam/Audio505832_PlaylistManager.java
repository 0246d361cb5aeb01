/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each result through LocalBroadcastManager. The static loadedPlaylist links the
 * steps: a load stores it, an expand reads it and replaces it with the expanded playlist, and a
 * save writes whichever playlist it holds. Every status change is kept in the volatile status
 * field and also written to SharedPreferences, so the static helpers can query progress without a
 * service instance. A cancel intent is caught in onStartCommand on the main thread, which flags
 * and cancels the running loader or expander while the worker thread is busy.
 */
package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505832_PlaylistManager extends IntentService {

    /**
     * Static so it outlives each service instance and can be reached through getLoadedPlaylist and
     * setLoadedPlaylist; it holds the last playlist that was loaded or expanded.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is only ever set to true in this class.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can cancel the current
     * one from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Also read by broadcastError, so it must hold the new status before any error broadcast is
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio505832_PlaylistManager() {

        // The name is given to the IntentService worker thread.
        super("Audio505832_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(Audio505832_PlaylistManager.ACTION_LOAD, null,
                                   context, Audio505832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled, and sets a
     * matching status in every case except cancellation, which onHandleIntent detects and reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a cancel arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = now - loader.lastModified;

                    // A negative age means a save time after now, which also counts as stale.
                    // For example, with a max age of 86,400,000 and an age of 90,000,000, the
                    // status becomes STALE and null is returned.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is read only after the age test passes, so a stale file is
                        // never parsed.
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                    return playlist;
                }

                // A cancelled loader is not failed, so it leaves the status at LOADING for the
                // caller to change.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, which setStatus writes as the enum name, so valueOf maps it back;
     * with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("com.bradavik.straykids.bayam.Audio505832.PlaylistManager",
                                             Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String
            BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String
            EXTRA_FILENAME = "com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS";

    /**
     * A static method, so the constant fields above can call it during class initialisation even
     * though it is declared after them.
     */
    public static String getActionPrefix() {

        return "com.bradavik.straykids.bayam.Audio505832.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio505832_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise, or if the save throws
     * IOException, the status becomes ERROR_SAVING and an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist, which replaces any loader from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.bradavik.straykids.bayam.Audio505832.PlaylistManager",
                                     Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status, which tells receivers which step failed or was
        // cancelled.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        // These helpers read the stored status, not the instance field, so any component with a
        // ContextWrapper can call them.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus playlistStatus = readStatus(context);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus playlistStatus = readStatus(context);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is handled, so the broadcasts in the other methods can
        // use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader is not marked cancelled while a save is running, so the save can finish when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // A pending expander is cancelled as well as a running one.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                     DateUtils.DAY_IN_MILLIS);
                // With no max-age extra the limit is 86,400,000 ms; createLoadIntent sends 0,
                // which accepts any age.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the null test, so a cancelled load reports
                    // CANCELLED_LOADING through an error broadcast, not NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        return;
                    }

                    // A null result carries the status set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }

                    // Broadcast the loaded playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is stored before the broadcast, so a receiver that
                        // calls getLoadedPlaylist gets this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename skips the load and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist left by an earlier load or expand; the
                // snapshot keeps it fixed while the static field can change.
                final Playlist rawPlaylist = loadedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (rawPlaylist != null) {
                    playlistId = rawPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename passes this test; saveAfterExpanding can then be true, and
                    // savePlaylist rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        return;
                    }
                    else if (rawPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(rawPlaylist.id,
                                                                     rawPlaylist.folder);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The raw playlist's defaults are copied onto the expander before
                                // expand runs so the new tracks can use them.
                                expander.defaultMediaType = rawPlaylist.defaultMediaType;
                                expander.defaultTitlePrefix = rawPlaylist.defaultTitlePrefix;
                                expander.defaultArtist = rawPlaylist.defaultArtist;
                                expander.defaultTrackDescription = rawPlaylist.defaultTrackDescription;

                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during expand is checked before the result is used, so
                    // a partial playlist is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);

                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Announce that the expanded playlist has been built
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the raw one, so a later ACTION_SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so receivers see
                            // EXPANDED and then SAVED or an error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                    }

                    return;
                }

                // Reached only when no playlist was loaded, so playlistId is still null and the
                // error carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, but only when its inputs are valid; setting it
                // here marks the save as started either way.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save uses whatever loadedPlaylist holds at this moment, which is either the
                // raw or the expanded playlist.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * cancel can reach work that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Marking the loader's state CANCELLED is what loadPlaylist and onHandleIntent
                    // detect through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The service is asked to stop, and onDestroy then cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and queued, and onHandleIntent takes
        // no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
