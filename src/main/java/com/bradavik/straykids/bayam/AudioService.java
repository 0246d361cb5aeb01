/*
 * Plays a Playlist's tracks one at a time in a foreground service, creating a fresh MediaPlayer
 * for each track. Every change of state, title, track or seek position is announced as a local
 * broadcast. Start commands (play, pause, stop, previous, next) arrive through onStartCommand, and
 * callers holding the instance use the getters, setPlaylist, seekTo and setRepeatMode. A play
 * request may instead fire a PendingIntent that makes a playlist manager reload the list. The
 * manager's thread then calls onPlaylistLoaded or onPlaylistExpanded, which hop to the main thread
 * through the static running instance and start the pending track. Failures and the end of a
 * non-repeating list end in stop(), which releases the player, drops the notification and stops
 * the service.
 */
package com.bradavik.straykids.bayam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the playlist handed over by a screen, one MediaPlayer per track, and reports its state
 * through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as having
     * a prepared player, and name() of each constant is the text sent in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Private, so other classes obtain these strings through getPlayAction and the other action
     * getters when building start intents.
     */
    private static final String ACTION_PLAY = "com.bradavik.straykids.bayam.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.bradavik.straykids.bayam.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.bradavik.straykids.bayam.audio.action.STOP";
    private static final String ACTION_PREV = "com.bradavik.straykids.bayam.audio.action.PREV";
    private static final String ACTION_NEXT = "com.bradavik.straykids.bayam.audio.action.NEXT";

    /**
     * Extras read from PLAY intents; a missing TRACK_INDEX gives -1, which play() turns into the
     * list's current track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bradavik.straykids.bayam.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.bradavik.straykids.bayam.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.bradavik.straykids.bayam.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bradavik.straykids.bayam.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is passed to every startForeground call, so each new track replaces the
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the static hooks the playlist managers call from their threads
    private static volatile AudioService running;

    /** Position in ms the next prepared track starts at; callers reset it to 0. */
    int startPosition;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Used as the notification title and inside the error message, so it must hold the title of
     * the track being prepared when a failure is reported.
     */
    private String nowPlayingText = "";
    // A PLAY with PLAYLIST_LOAD_INTENT waits for the list with this id
    private boolean playOnLoad;
    /**
     * Compared with Playlist.id in playlistArrived; pendingIndex may be -1, meaning the arriving
     * list's own current track.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * Called on a playlist manager's thread; only forwards to deliverPlaylist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Same path as onPlaylistLoaded, for a list whose remote entries were downloaded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Reads running once into a local so a concurrent onDestroy cannot null it between the check
     * and the use, then posts to the main looper so all service fields are changed on one thread;
     * with no running service or a null list the list is dropped.
     */
    private static void deliverPlaylist(final Playlist list) {
        final AudioService service = running;
        if ((service != null) && (list != null)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(list);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so deliverPlaylist can reach this instance; cleared again in onDestroy.
        running = this;
        // Notification channels exist only from API 26; on older systems NotificationCompat
        // ignores the channel id, and low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before running is cleared, so no playback outlives the instance.
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With a load intent playback is deferred: what to play is recorded here and started
            // by playlistArrived when the list with the same id arrives.
            if (loadIntent != null) {
                // Reload the list through its manager and play the track once it arrives
                pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                pendingIndex = index;
                playOnLoad = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title is shown at once so screens have text while the list loads.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no list will arrive, so the pending play is
                    // dropped; the title set above stays.
                    playOnLoad = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is accepted only in Playing; in Preparing or Stopped the command is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV and NEXT move the selection and then always restart the track from the
            // beginning; with repeat OFF on the last track advance stays put, so NEXT replays that
            // last track.
            if ((playlist != null) && (playlist.size() > 0)) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && (playlist.size() > 0)) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Two cases: the pending play of a list being loaded, or a reloaded copy of the list already
     * held, which replaces it only when the playing track can still be located in it.
     */
    private void playlistArrived(Playlist list) {
        // Starting from position 0 keeps a stale startPosition from a previous caller out of the
        // deferred track.
        if (playOnLoad && list.id != null && list.id.equals(pendingPlaylistId)) {
            playOnLoad = false;
            playlist = list;
            startPosition = 0;
            play(pendingIndex);
        } else if ((playlist != null) && (playlist != list) && playlist.isSamePlaylist(list)) {
            // Take the reloaded list only if it still holds the track being played: at its index,
            // else found by its address
            int index = (currentItem != null) ? list.indexOfUrl(currentItem.uri) : -1;
            if ((currentItem != null) && AudioItem.isSameItem(list.getItem(playlist.getCurrentIndex()), currentItem)) {
                index = playlist.getCurrentIndex();
            }
            if (index != -1) {
                list.setCurrentIndex(index);
                // The new list takes over the playback state so screens reading it see the same
                // state as the old one.
                list.playerState = state;
                playlist = list;
            } else if (currentItem == null) {
                list.playerState = state;
                playlist = list;
            }
        }
    }

    /**
     * Plays the track at index, or resumes it when it is the paused track; -1 = the list's
     * current track.
     */
    private void play(int index) {
        // No list or an empty list: nothing is played and no broadcast is sent.
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // An out-of-range index, including -1 when the list has no selection, falls back to the
        // first row.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The same track while not stopped is only re-selected: resumed if Paused, left alone if
        // Playing or Preparing; anything else starts a fresh player.
        if ((state != PlaybackState.Stopped) && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // A null item returns before the current player is touched, so playback goes on.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so at most one MediaPlayer exists
        // at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Sent before preparing; receivers read the new track through getCurrentItem.
        sendLocal(new Intent("com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED"));
        // An empty or null title falls back to the uri.
        setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startPosition is read when preparation finishes, not when the track is started,
                // and is reset so later tracks start at 0.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                trackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playbackFailed();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and trackCompleted cannot start another track.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // For folder "f" and uri "a.mp3" the asset path is "f/a.mp3"; a null or empty
                // folder uses the uri as given.
                String folder = playlist.folder;
                String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed here because MediaPlayer keeps its own reference
                // once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            playbackFailed();
            return;
        }
        setState(PlaybackState.Preparing);
        showNotification();
    }

    /** ONE_TRACK plays the track again; otherwise the next one, and OFF stops after the last. */
    private void trackCompleted() {
        // Repeat modes worked through: with 3 tracks on index 2, OFF makes advance stay on 2,
        // which equals the old index, so playback stops; ALL_TRACKS wraps to 0; ONE_TRACK skips
        // advance and restarts index 2.
        if (playlist == null) {
            // a screen without a list took the service's list away while this track played
            stop();
            return;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode != Playlist.RepeatMode.ONE_TRACK) {
            int index = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if ((mode == Playlist.RepeatMode.OFF) && (playlist.getCurrentIndex() == index)) {
                stop();
                return;
            }
        }
        startTrack(playlist.getCurrentIndex());
    }

    /**
     * stop() broadcasts Stopped first, then ERROR follows with a message built from
     * nowPlayingText, which startTrack set to the failing track before preparing.
     */
    private void playbackFailed() {
        stop();
        Intent intent = new Intent("com.bradavik.straykids.bayam.broadcast.ERROR");
        intent.putExtra("com.bradavik.straykids.bayam.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        sendLocal(intent);
    }

    private void stop() {
        // Clearing playOnLoad keeps a list that arrives after a stop from starting playback.
        playOnLoad = false;
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no client is still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is mirrored into the list so screens holding the Playlist see it, and broadcast
     * with player type 0.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED");
        intent.putExtra("com.bradavik.straykids.bayam.extra.STATE", newState.name());
        intent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
        sendLocal(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.bradavik.straykids.bayam.extra.NOW_PLAYING_TEXT", text);
        sendLocal(intent);
    }

    private void sendLocal(Intent intent) {
        // Every category on an intent must be listed in a receiver's filter, so receivers must add
        // CATEGORY_DEFAULT to their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Foreground notification while playing; a tap reopens the screen whose list is playing.
     */
    private void showNotification() {
        // Only reached from startTrack, where playlist is non-null; playlist.id must be the class
        // name of an activity in this package. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and replaces its extras each time.
        Intent screen = new Intent().setClassName(this, playlist.id);
        screen.putExtra("fromNotification", true);
        screen.putExtra("AutoPlayTrack", -1);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true);
        // Called for every started track, which refreshes the title of the single notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without stopping playback; when the track then ends, trackCompleted stops
     * the service if the list was set to null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * false drops a pending play of a list still being loaded.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** ms, -1 = unknown */
    public int getDuration() {
        // -1 in Stopped and Preparing, where the player has no prepared data.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** ms, -1 = unknown */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    private boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * True during Preparing as well; false after stop() released the player.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        // currentItem is not cleared by stop(), so this keeps describing the last track after
        // playback ends.
        return (currentItem != null) && currentItem.type.isLiveStream();
    }

    /**
     * Ignored unless prepared; the broadcast carries the requested position, not the one the
     * player settles on.
     */
    public void seekTo(int positionMs) {
        if (isPrepared()) {
            player.seekTo(positionMs);
            Intent intent = new Intent("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED");
            intent.putExtra("com.bradavik.straykids.bayam.extra.SEEK_POSITION", positionMs);
            sendLocal(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, OFF is reported; setRepeatMode then has nowhere to store a mode and does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Action strings for building the start intents handled by onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
