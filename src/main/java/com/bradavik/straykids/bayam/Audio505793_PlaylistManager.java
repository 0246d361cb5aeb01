/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as local broadcasts and as a PlaylistStatus persisted in private SharedPreferences. A
 * LOAD intent reads a file and stores the result in the static currentPlaylist; EXPAND builds a
 * larger playlist from that one using string-array resources and replaces it; SAVE writes the
 * current playlist to a file. Static helpers read the persisted status so other components can
 * check progress without holding the service. CANCEL is caught on delivery in onStartCommand,
 * where it flags the running work and stops the service.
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

public class Audio505793_PlaylistManager extends IntentService
{

    public Audio505793_PlaylistManager()
    {
        // The status starts as UNKNOWN only in memory; nothing is persisted until the first
        // setStatus call.
        super("Audio505793_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.LOAD", null, context, Audio505793_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the staleness check off. Intents without this extra get one day
        // instead.
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a stale file, a missing file, a load error or a cancellation, with the
     * status recording which, except that cancellation is left for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // A new loader goes into the shared field so onStartCommand and onDestroy can mark it
        // cancelled while this call runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // a positive max age rejects playlists saved too long ago or in the future
                    long age = now - loader.lastModified;
                    // With a one-day limit of 86,400,000 ms, a file last modified 90,000,000 ms
                    // before now is rejected as STALE and null is returned.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends its
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A loader error ends as ERROR_LOADING. A cancellation leaves the status to the
                // caller, which reports CANCELLED_LOADING. Either way null is returned.
                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach this line; the normal paths have already returned.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.bradavik.straykids.bayam.Audio505793.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix()
    {
        return "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.";
    }

    /**
     * The playlist is held in a static field, so it outlives any single service instance and is
     * what later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * The field is set first so broadcastError, which reads it, reports the new value; commit
     * writes synchronously, so readStatus sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.bradavik.straykids.bayam.Audio505793.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, which is ready before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load still in progress is marked cancelled when the service is destroyed, but nothing
        // is cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.isLoading() || loader.isSaving())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME");
            // Intents without the max-age extra get one day; createLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename ends with ERROR_LOADING and an ERROR broadcast that carries
            // no filename.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel that arrives during the load overrides any result, so the status becomes
            // CANCELLED_LOADING even after loadPlaylist set FRESH.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Storing the result here is what lets a later EXPAND or SAVE intent find it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else
        {
            if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in place from a LOAD or setCurrentPlaylist;
                // otherwise it ends with ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                int filesResId = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME");
                // A missing filename extra passes the empty-string test, so with the flag set
                // savePlaylist is called with null and ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is kept in the shared field so a CANCEL can reach it, and
                        // it takes its defaults from the source playlist.
                        expander = new Playlist.PlaylistExpander(source.id, source.folder);
                        if (expander != null)
                        {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.defaultMediaType = source.defaultMediaType;
                            currentExpander.defaultTitlePrefix = source.defaultTitlePrefix;
                            currentExpander.defaultArtist = source.defaultArtist;
                            currentExpander.defaultTrackDescription = source.defaultTrackDescription;
                            expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
                // A cancel during expansion wins over any result the expander produced.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // The status becomes EXPANDED before AudioService is told, and the expanded
                    // playlist then replaces the current one.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding)
                    {
                        // Saving runs within the same intent, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, saveFilename);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    // Cancellation is handled on delivery, before the intent waits in the worker queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while the worker may be busy, which is why the flags and
        // the loader and expander fields it touches are volatile.
        if (intent != null && "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // Stopping the service also runs onDestroy, which repeats the cancellation checks.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save uses a new loader built around the playlist, and it replaces the field, so
            // a later cancel acts on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                // An IOException falls through to ERROR_SAVING and an ERROR broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The error broadcast carries the current status, and it adds the filename and playlist id
     * extras only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This static field is shared by all instances and by the static getters and setters.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The flag belongs to one instance, so a service started after a CANCEL begins with it false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
