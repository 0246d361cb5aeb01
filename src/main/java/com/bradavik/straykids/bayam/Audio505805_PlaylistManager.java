/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file
 * through Playlist.PlaylistLoader with an age check, EXPAND builds a new playlist from four
 * string-array resources using the current list's id, folder and defaults, and SAVE writes the
 * current list. Every status change goes both to the status field and to private shared
 * preferences under "STATUS", so other components read progress through the static getStatus
 * helpers. The loaded or expanded list is kept in the static currentPlaylist. CANCEL is handled in
 * onStartCommand on the calling thread by setting flags that the worker checks.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio505805_PlaylistManager extends IntentService {

    public Audio505805_PlaylistManager() {
        // IntentService uses this simple class name as the name of its worker thread.
        super(Audio505805_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
     * throws. A failed load sets ERROR_LOADING, and a cancelled one leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // The loader is stored in the field so that onStartCommand and onDestroy can mark this
        // load CANCELLED from the main thread while it runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the moment the
                // load began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with maxAgeMillis at one day (86,400,000 ms), a file modified 25 hours
                // earlier has an age of 90,000,000 and is reported STALE. A modification time in
                // the future gives a negative age and is also STALE. A maxAgeMillis of zero or
                // less skips the check.
                final long age = now - loader.lastModified;
                if (maxAgeMillis > 0
                    && (age < 0 || age > maxAgeMillis)
                ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set only after the read succeeds. AudioService is told about the list
                // before onHandleIntent stores it in currentPlaylist and broadcasts it.
                final Playlist pl = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return null;
    }

    /**
     * Writes the list to the named file. Success sets SAVED and broadcasts
     * BROADCAST_PLAYLIST_SAVED with the filename. A null list, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist list, final String filename) {
        if (list != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the list replaces the field, so a CANCEL from onStartCommand
            // reaches this save; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below, which both a rejected argument and a
                // failed write share.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field for this instance's broadcasts and commits it synchronously to
     * the preferences file named by TAG, so getStatus sees it from any context.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;

        final SharedPreferences prefs
            = getSharedPreferences(TAG, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, adding the filename and playlist id only
     * when they are non-null. Callers set the status first, so EXTRA_STATUS carries the reason.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }


    //----------------------------------------------------------------
    // Intent builders.
    //----------------------------------------------------------------

    /**
     * Intent to load a playlist.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename
    ) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio505805_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so loads started through
        // this builder accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    //----------------------------------------------------------------
    // Client methods.
    //----------------------------------------------------------------

    /**
     * Get the action prefix string so clients can register.
     * Broadcast actions of this class are prefixed with this string value:
     *
     * BROADCAST_ERROR
     * BROADCAST_PLAYLIST_EXPANDED
     * BROADCAST_PLAYLIST_LOADED
     * BROADCAST_PLAYLIST_NOT_LOADED
     * BROADCAST_PLAYLIST_SAVED
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME_PREFIX;
    }

    /**
     * If we have a currently loaded playlist, then return it.
     */
    static Playlist getPlaylist() {
        // Null until a load or expansion succeeds or setPlaylist stores a list; being static, it
        // survives across service instances.
        return currentPlaylist;
    }

    /**
     * Get the status.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is the result when the key is absent. valueOf throws IllegalArgumentException if
        // the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs
                = context.getSharedPreferences(TAG, MODE_PRIVATE);

        if (prefs != null ) {
            if (prefs.contains("STATUS")) {
                final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Are we expanding?
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than a field, so it reflects the last value any
        // instance committed.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Did we begin loading or expanding to make this routine return true?
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Did we begin saving or expanding to make this routine return true?
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set the current.
     */
    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    //----------------------------------------------------------------
    // Service Lifecycle.
    //----------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path in onHandleIntent sends through this broadcaster, so it must be set
        // before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop an un-needed load, but do not interrupt if we are
        // already saving.

        if (status != PlaylistStatus.SAVING
            && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Do the actual long running work in this thread.
     *
     * @param intent     Intent to process.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored and produces no status change or broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so a missing name moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            // retrieve the filename and max age (one day by default).

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always puts 0, so this default applies only to intents that omit
            // the extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                          DateUtils.DAY_IN_MILLIS);

            // load the playlist.
            if (filename != null && !"".equals(filename)) {
                // load the playlist.

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // if cancelled then broadcast error and stop.

                if (!cancelled
                    && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())
                ) {
                    // otherwise broadcast received or not-received and return.

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getPlaylist gets the new list.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached when the cancel flag is set or the loader or expander reports
                // cancellation. This overrides whatever loadPlaylist recorded, so even a list read
                // successfully is reported as CANCELLED_LOADING and is not stored.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null or empty filename ends here without any read being attempted.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            // Start expanding the playlist.

            setStatus(PlaylistStatus.EXPANDING);

            // The current list is read once, so the whole expansion works from this one snapshot
            // even if setPlaylist replaces currentPlaylist meanwhile.
            final Playlist oldList = currentPlaylist;

            // before we do anything else, keep a copy of the playlist id
            // in case it changes in the background.

            String playlistId = null;
            Playlist playlist = null;
            String filename = null;
            boolean saveAfterExpanding = false;

            if (oldList != null) {
                playlistId = oldList.id;

                // Each id stays 0 when its extra is missing, and getStringArray rejects id 0 with
                // Resources.NotFoundException.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                // retrieve resource IDs.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename passes
                // this test, because "".equals(null) is false, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before the expansion starts ends here, reporting the old
                // list's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldList.id);
                    return;
                } else if (oldList != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the old list's id and folder, and below its four
                        // defaults, so the new list keeps those settings. Storing it in the field
                        // lets onStartCommand and onDestroy cancel it.
                        final Playlist.PlaylistExpander expander
                                = new Playlist.PlaylistExpander(oldList.id, oldList.folder);
                        this.expander = expander;
                        if (this.expander != null) {

                            // extract the resources into arrays of string,
                            // then perform expansion,
                            // then build to compile into a playlist.

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.defaultMediaType = oldList.defaultMediaType;
                            expander.defaultTitlePrefix = oldList.defaultTitlePrefix;
                            expander.defaultArtist = oldList.defaultArtist;
                            expander.defaultTrackDescription = oldList.defaultTrackDescription;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                          .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a list that was fully built when a
                // cancel arrived is still dropped as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded list, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The list is stored before the broadcast, so a receiver that calls
                        // getPlaylist sees the expanded list.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this worker thread straight after the broadcast, moving the
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }


        if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist. A null currentPlaylist or a
            // missing filename ends as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // The cancel flags were already set in onStartCommand before this intent reached the
        // queue.
        if (ACTION_CANCEL.equals(action)) {
            // no need to do anything here.
            return;
        }
    }

    /**
     * onStartCommand runs on the main thread before super queues the intent, so a CANCEL can reach
     * a load or expansion the worker is already running. Other actions go straight to the queue.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // immediately kill the current load operation.

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stop this service for now!

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String PACKAGE_NAME_PREFIX = "com.bradavik.straykids.bayam.Audio505805.PlaylistManager.";

    /**
     * Extra keys use a prefix separate from the action and broadcast names.
     */
    public static final String EXTRA_PREFIX = "com.bradavik.straykids.bayam.PlaylistManager.extra.";

    private static final String ACTION_PREFIX = PACKAGE_NAME_PREFIX + "action.";

    public static final String BROADCAST_PREFIX = PACKAGE_NAME_PREFIX + "broadcast.";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Names the shared preferences file that holds the persisted "STATUS".
     */
    private static final String TAG = "com.bradavik.straykids.bayam.Audio505805.PlaylistManager";

    /**
     * Static so that getPlaylist and setPlaylist work without a service instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each expansion and volatile so that the main thread sees the current instance
     * when it cancels.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced for each load or save and volatile for the same cross-thread cancel.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status, used by this instance's broadcasts; other components read
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

}
