/*
 * Background service that loads a cached playlist file, expands the current playlist from
 * string-array resources, and saves a playlist, handling one queued intent at a time on the
 * IntentService worker thread. Each step records its phase through setStatus, which keeps the
 * value in a field and in shared preferences so the static helpers can read it from other
 * components. Outcomes go out as local broadcasts carrying the status, filename or playlist id.
 * The loaded or expanded playlist is held in a static field shared with callers, so expanding and
 * saving operate on whatever an earlier load or expansion left there. A cancel intent is acted on
 * in onStartCommand, without waiting behind queued work.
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

public class Audio505814_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent dispatches on; only the load action has an intent factory
     * here.
     */
    private static final String ACTION_PREFIX = "com.bradavik.straykids.bayam.Audio505814.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcast actions that receivers filter on to learn how an operation ended.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.bradavik.straykids.bayam.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREFERENCES_NAME = "com.bradavik.straykids.bayam.Audio505814.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Shared by every instance and by callers through the static accessors; it is replaced before
     * the loaded or expanded broadcast is sent, so a receiver calling getCurrentPlaylist sees the
     * new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the operation in progress so onStartCommand and onDestroy can cancel it from the main
     * thread; savePlaylist replaces loader with one wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelRequested;

    private LocalBroadcastManager localBroadcast;


    //************************** static methods

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Reads the value last stored by setStatus, so it remains available after the service
        // stops; UNKNOWN when nothing has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        // Like the other helpers below, this reports the last recorded phase, not whether the
        // service is actually running.
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {

        Audio505814_PlaylistManager.currentPlaylist = value;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio505814_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness test, so a cached file of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //************************** instance methods

    public Audio505814_PlaylistManager() {
        super("Audio505814_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the intent arrives, while onHandleIntent works
        // through intents in order on the worker thread, so cancelling reaches an operation that
        // is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelRequested = true;

            // cancel any running load, save or expansion
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stop service
            this.stopSelf();
        }

        // The cancel intent is still handed to the superclass and queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                // createLoadIntent always sets the max-age extra, to 0.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING; a null filename is
                // left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading returns because a cancel can arrive while loadPlaylist
                // runs; a cancelled load reports CANCELLED_LOADING even if a playlist was read.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The FRESH status was already set inside loadPlaylist.
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio505814_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcast.sendBroadcast(localIntent);
                }
                else {
                    // Here the status extra lets receivers tell a stale cache from a missing or
                    // unreadable one.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcast.sendBroadcast(localIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expansion; without
                // one it ends with ERROR_EXPANDING.
                final Playlist startingPlaylist = Audio505814_PlaylistManager.currentPlaylist;
                if (startingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the playlist the expansion started
                // from.
                String startingPlaylistId = startingPlaylist.id;

                // An absent resource id extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs so a cancel intent can stop it
                        // partway through.
                        expander = new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // set defaults
                            expander.defaultMediaType = startingPlaylist.defaultMediaType;
                            expander.defaultTitlePrefix = startingPlaylist.defaultTitlePrefix;
                            expander.defaultArtist = startingPlaylist.defaultArtist;
                            expander.defaultTrackDescription = startingPlaylist.defaultTrackDescription;

                            expandedPlaylist = expander.expand(files, titles, trackDescriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander reports CANCELLED_EXPANDING even when build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist changes and before the broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio505814_PlaylistManager.currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcast.sendBroadcast(localIntent);

                    // The save runs within the same intent, so status moves from EXPANDED to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(Audio505814_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // get timestamp date now
                long loadDate = System.currentTimeMillis();

                loader.load(this, filename);

                // When the loader was cancelled without failing, no status is set and null is
                // returned; onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // get age of cached playlist
                    long cacheAge = loadDate - loader.lastModified;
                    // Age is measured from the time taken before loading: lastModified two days
                    // before loadDate with a one-day limit gives 172,800,000 > 86,400,000, so
                    // status is STALE and null is returned. A lastModified later than loadDate
                    // gives a negative age, also stale; a limit of 0 or less skips the test.
                    if (maxAgeMilliseconds > 0 && (cacheAge < 0 || cacheAge > maxAgeMilliseconds)) {
                        // cache out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        // ok to load from cache
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // cache miss.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Rejected before any loader is created, so the previous loader stays in the field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path arrives here with status EXPANDED; onDestroy relies on
        // SAVING to leave a save running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load's loader, so a cancel intent acts on this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcast.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // don't cancel a save operation.
        if (status != PlaylistStatus.SAVING &&  loader != null && (loader.isLoading() || loader.isSaving())) {
            // Only a load or save in progress is cancelled, by setting the loader's state as
            // onStartCommand does, and never while status is SAVING.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expansion is cancelled when the service is destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus value) {

        // The field is updated first because broadcastError reads it to report the new value.
        status = value;

        // allow other components (e.g. activities) to access status
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, value.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status, so callers set it before calling; null
        // arguments leave their extras out.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcast.sendBroadcast(localIntent);
    }

}
