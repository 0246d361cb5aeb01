package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread. Status is also written to
 * shared preferences so other components can read it through readStatus.
 */
public class Audio505793_PlaylistManager extends IntentService
{

    public Audio505793_PlaylistManager()
    {
        super("Audio505793_PlaylistManager");
        // The in-memory status starts UNKNOWN, while the preference keeps whatever an earlier
        // instance last wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.LOAD", null, context, Audio505793_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 turns the staleness check off. Intents without this extra get 0x5265c00
        // ms instead.
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        // The loader is stored in a volatile field so the main thread can cancel it from
        // onStartCommand or onDestroy.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The clock is read before opening, so age is measured from the start of the load.
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // a positive max age rejects playlists saved too long ago or in the future
                    long l2 = l1 - loader.lastModified;
                    // Example: with a max age of 1000 ms, a file saved 500 ms ago loads, while one
                    // saved 1500 ms ago, or with a future timestamp, is STALE.
                    if (l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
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
                // FileNotFoundException extends IOException, so this catch must come first to be
                // reachable.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.bradavik.straykids.bayam.Audio505793.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS"))
        {
            // valueOf throws on a name that matches no constant, so every name setStatus writes
            // must stay in the enum.
            playliststatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    public static String getPrefix()
    {
        return "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the stored status is already visible when the broadcast that
     * follows is sent.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences preferences = getSharedPreferences("com.bradavik.straykids.bayam.Audio505793.PlaylistManager", 0);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextwrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return PlaylistStatus.LOADING == playliststatus || PlaylistStatus.EXPANDING == playliststatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return PlaylistStatus.SAVING == playliststatus || PlaylistStatus.EXPANDING == playliststatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled on destroy; only loading is.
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
        String s = intent.getAction();
        if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.LOAD".equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            s = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME");
            long l = intent.getLongExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            // A missing or empty filename fails before any loader is created.
            if (s == null || "".equals(s))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s, null);
                return;
            }
            Playlist playlist = loadPlaylist(s, l);
            // Cancellation is checked after loading, so a load cancelled midway reports
            // CANCELLED_LOADING even if a playlist was read.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(s, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    intent = new Intent();
                    intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast so receivers can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", s);
                    intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                return;
            } else
            {
                intent = new Intent();
                intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent.addCategory("android.intent.category.DEFAULT");
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS", status.name());
                intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
        } else
        {
            if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist a previous LOAD or EXPAND left in
                // currentPlaylist.
                Playlist source = currentPlaylist;
                if (source == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                s = source.id;
                // A missing extra defaults to 0, which names no resource, so all four array ids
                // must be supplied.
                int j = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID", 0);
                int k = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int l1 = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int i1 = intent.getIntExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String s2 = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME");
                boolean flag;
                // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(s2) && intent.getBooleanExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                Playlist expanded;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expanded = null;
                    return;
                } else if (source != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is published to the field before building so a CANCEL can
                        // stop it midway.
                        expander = new Playlist.PlaylistExpander(source.id, source.folder);
                        if (expander != null)
                        {
                            String as[] = resources.getStringArray(j);
                            String as1[] = resources.getStringArray(k);
                            String as2[] = resources.getStringArray(l1);
                            String as3[] = resources.getStringArray(i1);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.defaultMediaType = source.defaultMediaType;
                            currentExpander.defaultTitlePrefix = source.defaultTitlePrefix;
                            currentExpander.defaultArtist = source.defaultArtist;
                            currentExpander.defaultTrackDescription = source.defaultTrackDescription;
                            expanded = currentExpander.expand(as, as1, as2, as3).build();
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
                // A cancelled build is discarded and currentPlaylist keeps the source.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, s);
                    return;
                }
                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null)
                    {
                        intent = new Intent();
                        intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the source before the broadcast.
                        currentPlaylist = expanded;
                        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    if (flag)
                    {
                        // Saving happens after the EXPANDED broadcast and reports through its own
                        // SAVED or ERROR broadcast.
                        savePlaylist(expanded, s2);
                        return;
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s);
                return;
            }
            if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL has already taken effect in onStartCommand, so there is nothing left to do
            // here.
            if ("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.CANCEL".equals(s))
                return;
        }
    }

    // Cancellation is handled on delivery, before the intent waits in the worker queue
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // This runs on the main thread while onHandleIntent may still be busy, so the flags set
        // here reach the running work.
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
            stopSelf();
        }
        // The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, i, j);
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, and onDestroy leaves it alone while status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This is reached for a null playlist, a missing filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Filename and playlist id extras are added only when non-null, and the current status name is
     * always included.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because they are written on the main thread and read on the worker
     * thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
}
