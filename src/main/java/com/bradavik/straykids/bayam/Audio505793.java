/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback, sends download
 * requests to AudioCacheService, and listens on LocalBroadcastManager for player, playlist-manager
 * and ringtone broadcasts. The screen's Playlist is either built in memory from resource arrays or
 * produced by Audio505793_PlaylistManager, which loads, expands and saves a JSON file and reports
 * back by broadcast; each new playlist is then kept in step with the service's playlist. Playback
 * commands go to the service as intents carrying a track index, and the seek bar, time labels,
 * title and play/pause buttons are redrawn from the service's state. Shuffle and repeat modes are
 * kept in shared preferences and copied into both playlists. The playback service is bound and the
 * receivers registered in onStart and released in onStop, so broadcasts only reach the screen
 * while it is started.
 */
package com.bradavik.straykids.bayam;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the adapter's play and context-menu listener: the list calls onItemPlay and
 * onCreateItemMenu, and the resulting menu is handled in onContextItemSelected.
 */
public class Audio505793 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemPlayListener, AudioListAdapter.ItemMenuListener {

    //------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------

    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Actions broadcast by the playlist manager service; PlaylistManagerReceiver registers for all
     * five and reacts to loaded, not loaded, expanded and error.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.bradavik.straykids.bayam.Audio505793.PlaylistManager.broadcast.ERROR";

    /**
     * Ringtone service results; SetRingtoneReceiver is registered for both, but its handler takes
     * no action on either one.
     */
    private static final String ACTION_RINGTONE_SET = "com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.bradavik.straykids.bayam.SetRingtoneService.ERROR";

    /**
     * Player broadcasts from AudioService. AudioServiceReceiver handles them only while the
     * service is playing this screen's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.bradavik.straykids.bayam.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.bradavik.straykids.bayam.broadcast.ERROR";

    /**
     * Extra keys read from the player broadcasts: the playback state name, the seek position, the
     * now-playing text and an error message.
     */
    private static final String EXTRA_STATE = "com.bradavik.straykids.bayam.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.bradavik.straykids.bayam.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.bradavik.straykids.bayam.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.bradavik.straykids.bayam.extra.ERROR_MESSAGE";

    private static boolean enabled = true;

    /**
     * Shared helper used by isParentReachable to decide whether the parent screen can be navigated
     * to.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //------------------------------------------------------------------------------------------
    // Properties
    //------------------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in savePlayerState and to scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use checks for
     * null because commands can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Download and cache-status operations go through this reference when it is set; otherwise
     * each request is sent as a startService intent to the cache service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCache;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the started state.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's copy of the track list. It can be replaced by the service's playlist on
     * connect, or by the manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    /**
     * True when the track resources can be expanded by the playlist manager. It decides whether
     * the playlist is saved to and loaded from a file, and whether onRestart checks the manager's
     * status.
     */
    private boolean playlistExpandable;
    /**
     * Options-menu refresh action, held so its progress spinner can be shown or hidden. It is null
     * while the menu isn't built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner once the item is found.
     */
    private boolean refreshProgress;
    /**
     * Whether the options menu keeps the refresh item at all; saved across rotation.
     */
    private boolean refreshNeeded;
    /**
     * Pending sound request carried across the permission dialogs: this field holds the request
     * code (SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND), and pendingType holds the
     * track index. Both go back to -1 once the request completes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    /**
     * Track index from the launch intent to play once the service and the playlist are both ready;
     * -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played when no explicit track was given; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text put in the title view. It is saved across recreation and compared with the "no
     * track" string to tell a real title from the placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Player control tints. Both start at the same value and are recomputed in applyToolbarColors:
     * activeColor for buttons and labels, inactiveColor for the shuffle and repeat indicators in
     * their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int barColor;
    /**
     * Label resource for share messages; -1 until onCreate resolves it.
     */
    int appLabelRes = -1;

    // Settings
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu sound and share options; onCreateItemMenu and
     * onContextItemSelected both check them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When true, the share item is pinned to the toolbar; otherwise it is removed from the options
     * menu.
     */
    private boolean showShareAction = true;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Next visibility the blink runnable applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the main looper; metadata callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until read.
     */
    private int displayRotation = -1;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Track Info Dialog
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    private View infoView;

    // Shoutcast Metadata Acquisition
    LoadTask metadataTask;
    AudioItem pendingItem;
    volatile String lastHtml;

    //------------------------------------------------------------------------------------------
    // Service Connectivity
    //------------------------------------------------------------------------------------------

    private ServiceConnection playbackConnection = new ServiceConnection() {

        /**
         * Respond to connection with player service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; its get() result can be null, and the
            // steps below check audioService before using it.
            audioService = (AudioService) (((ServiceBinder)service).serviceReference.get());
            serviceBound = true;

            refreshPlayerControls();

            // Restart blinking if we're paused
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Keep the activity playlist and the service playlist in sync
            if (playlist != null) {
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if ((temp != null) && (temp.size() != 0)) {
                        // Replace the activity playlist with the service playlist
                        if (playlist.isSamePlaylist(temp)) {
                            playlist = temp;
                            audioService.startPosition = 0;
                            audioService.setPlayOnLoad(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(temp);
                            }
                        }
                    } else {
                        // Set the service playlist to the activity playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                    }

                    // An explicit track from the launch intent wins over the generic autoplay of
                    // track 0. Both flags are cleared so reconnecting doesn't replay.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Restore playlist mode and repeat mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        /**
         * Respond to disconnection from player service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Respond to connection with cache service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)(((ServiceBinder)service).serviceReference.get());
            cacheBound = true;

            // Initialize the cache service
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio505793_cache.dat");
        }

        /**
         * Respond to disconnection from cache service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Double-check and adjust the status of all cached playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        Audio505793 activity;

        /**
         * Asynchronous background processing
         * @param params Not used
         * @return true if any cache status was changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean fallbackUpdate = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Snapshot of the cache settings. With caching disabled, every downloaded file
                // counts as unavailable, so pinned items are unpinned and auto-cached items are
                // reset.
                boolean externalStorage = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is matched against
                    // instead, so no row counts as the current one.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        // Cancellation is checked once per item, so cancel(true) in onStop stops
                        // the loop between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned item whose file is gone loses its pin. An unpinned
                                // DOWNLOADED item is pinned when its file exists, or reset to NONE
                                // when it doesn't. Either branch marks the list as changed.
                                if (cacheItem.saved) {
                                    // Pinned to cache - check for loss
                                    if (!(externalStorage && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        // Cached file lost - revert to "auto cache"
                                        activity.cacheService.setItemSaved(uri, false);
                                        fallbackUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Auto-cached - check for loss
                                    if (externalStorage && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        // Cache file is good, convert to "pinning"
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        // Cached file lost
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    fallbackUpdate = true;
                                }

                                // Fix up state for download queue
                                CacheItem.CacheStatus newStatus = cacheItem.status;
                                // With the download queue enabled, QUEUED items are handed back to
                                // the queue, except those that aren't cacheable and live streams.
                                // A PLAYING or STREAMING status on any row that isn't the
                                // service's current track is reset to STOPPED.
                                if (autoCache && (newStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if ((newStatus == CacheItem.CacheStatus.PLAYING) || (newStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if (!isPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        fallbackUpdate = true;
                                    }
                                }
                            }

                            // The row being played by the service gets STREAMING or PLAYING
                            // according to how the service plays it, or PAUSED. A stopped current
                            // track keeps whatever status it has.
                            if (isPlaylist && isCurrentItem) {
                                // Update playback state for current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    fallbackUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    fallbackUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // Pinned to cache - check for loss
                                    if (externalStorage && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        continue;
                                    }
                                    // Cached file lost - revert to "auto cache"
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorage && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        // Cache file is good, convert to "pinning"
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        // Cached file lost
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                fallbackUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is true if any branch above changed a cache record.
            return new Boolean(fallbackUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refresh the playlist view if anything changed
         * @param result The result from doInBackground
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task wasn't cancelled and reported a change.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged(); // update the playlist view
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // Receivers
    //------------------------------------------------------------------------------------------

    /**
     * Receives player state broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only track the service while it plays this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws IllegalArgumentException if the state name matches no
                // PlaybackState constant, and fails on a null name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop; the "no track" placeholder is kept so
                        // the bar never ends up empty.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // While preparing, the title switches to the new track's text and the pause
                    // button is shown before any audio plays; progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time; the
                    // Preparing and Playing branches stop the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row icons match the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Update progress
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Update now playing title
                String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_ERROR.equals(action)) {
                // Display the error in place of the track name
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives audio cache broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Remember what was going on
                boolean isServicePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Pull in the loaded playlist
                Playlist temp = Audio505793_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    // The saved modes are re-applied so a freshly loaded list doesn't override the
                    // user's shuffle and repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Keep the service playlist in sync with the activity playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist to our local cache
                    savePlaylistFile();

                    if (isServicePlaylist) {
                        // Send the updated playlist with its new modes to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    // After the new list is in place, a paused service on this playlist gets its
                    // blinking restored, as on connect.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // File is missing - load default and save
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Remember what was going on
                boolean isServicePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Pull in the new playlist
                Playlist temp = Audio505793_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Keep the service playlist in sync with the activity playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServicePlaylist) {
                        // Send the updated playlist with its new modes to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do here
            } else if (ACTION_ERROR.equals(action)) {
                // Deal with playlist file save/load/expand errors
                String status = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives ringtone service broadcasts
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Populate the context menu for a track
     * @param menu the menu to be populated
     * @param trackId the selected track if any
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, final int trackId) {
        if ((playlist != null) && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that report a phone type; notification and alarm
            // sounds depend only on their flags.
            if (allowRingtone && supportsRingtones()) {
                menu.add(SET_RINGTONE, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(SET_NOTIFICATION_SOUND, trackId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(SET_ALARM_SOUND, trackId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(SHARE, trackId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu handler
     * @param item Identifies the selected menu item
     * @return true if the event was processed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackId = item.getItemId();
        boolean restart = false;

        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        // Find out which menu item was tapped
        switch (item.getGroupId()) {
            // The three sound actions share one flow. Without write-settings access the user is
            // first sent to the system screen, and onActivityResult resumes the flow. With access,
            // the storage-permission check runs and ends in setAsSound.
            case SET_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SET_RINGTONE, trackId);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE, trackId);
                    }
                    return true;
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SET_NOTIFICATION_SOUND, trackId);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackId);
                    }
                    return true;
                }
                break;
            case SET_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SET_ALARM_SOUND, trackId);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND, trackId);
                    }
                    return true;
                }
                break;
            // A share without a playlist, or for a missing track, shows a toast; no intent is sent
            // and the switch falls through to return true.
            case SHARE:
                if (allowShare) {
                    Intent shareIntent = null;
                    String listeningText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            listeningText = buildNowPlayingText(audioItem);
                            // An item without a usable title still yields a share text built from
                            // the app's label, so the share sheet never gets an empty
                            // message.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppBranding.getLabel(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Send the intent in case it was valid
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // The track info flow: pendingItem is recorded, then the progress dialog (id 3) is
            // shown, and its onPrepareDialog starts the metadata fetch for that item.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a cacheable, non-live track and plays it when the download is done. The
            // cache service is given a PendingIntent wrapping the play command, and it fires that
            // intent after the download.
            case CONTEXT_MENU_PLAY_MANAGED:
                // Play a streaming item using the content cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // PendingIntents whose intents differ only in extras are treated as
                            // the same, so each one gets a fresh request code from IdGenerator to
                            // keep its own extras.
                            int notificationId = IdGenerator.next();
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.bradavik.straykids.bayam.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, trackId);
                            autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }
                            autoPlayIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio505793_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra(EXTRA_TITLE, title);
                            }

                            // Tell the service how to reload this playlist
                            Intent loadPlaylistIntent = Audio505793_PlaylistManager.createLoadIntent(this, "Audio505793_playlist.json");
                            int playlistReqCode = IdGenerator.next();
                            PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, playlistReqCode, loadPlaylistIntent, 0);
                            autoPlayIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingPlaylistLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // Add the item to the cache and play it once it is there
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // The cache service isn't bound yet, so send the request as an intent
                                    Intent cacheIntent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Queues a cacheable, non-live track for download without autoplay; other tracks are
            // ignored.
            case CONTEXT_MENU_ADD_TO_CACHE:
                // Add this item to the cache if it wasn't already in the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                // The cache service isn't bound yet, so send the request as an intent
                                Intent cacheIntent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the action silently does
            // nothing.
            case CONTEXT_MENU_REMOVE_FROM_CACHE:
                // Remove this item from the cache
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Deletes through the bound service, or through a DELETE intent when the service isn't
            // bound.
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                // Delete this file from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // The cache service isn't bound yet, so send the request as an intent
                            Intent cacheIntent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Rewinds the track to 0. When the service is on this playlist and the track is
            // playable, it seeks the player too. Otherwise only the stored cache progress is
            // reset. The list is redrawn only if something was reset.
            case CONTEXT_MENU_STOP_PLAYER:
                // Stop the track and rewind it
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackId), 0);
                        }
                        restart = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackId), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Stop and pause are sent as service intents, and only when the service is playing
            // this playlist and the track is playable; otherwise they have no effect.
            case CONTEXT_MENU_STOP_PLAYBACK:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            // Both play variants start the chosen track through playTrackAt.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_CACHED:
                playTrackAt(trackId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE_PLAYBACK:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackId)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Called when the activity is first created
     * @param savedInstanceState the state saved by onSaveInstanceState(Bundle), or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio505793_activity_title);

        // Display player controls for playlists
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout rather than replacing it.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Keep references to the player UI buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat buttons
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label as not yet chosen, so the default is applied only once.
        if (appLabelRes == -1) {
            appLabelRes = AppBranding.getLabelRes(this);
        }

        // Restore activity state
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Process explicit intents
        Intent intent = getIntent();
        if (intent != null) {
            // See if they asked to play a track
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Set up the playlist
        Context context = this;
        // If the manager is still busy from an earlier instance, no new load is started; its
        // broadcast will deliver the playlist. The flags are computed only on a fresh start, since
        // after recreation they come from the bundle.
        if (Audio505793_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(context, R.array.Audio505793_track_types, R.array.Audio505793_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion still running shows the refresh spinner again.
            if (Audio505793_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            // Expandable playlists go through the manager's file, and their result arrives by
            // broadcast. Others are built synchronously below from the resource arrays with the
            // saved modes.
            playlistExpandable = Playlist.isExpandable(context, R.array.Audio505793_track_types, R.array.Audio505793_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, forcing a refresh if track info was showing
                refreshNeeded = true;
                // A saved playlist older than one day is reloaded. A max age of 0 forces a reload
                // whenever the track info dialog was open or pending.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Do an in-memory expansion
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
                builder.path = "Audio505793/playlist_946852_714959_505793";
                builder = builder.withResources(context, R.array.Audio505793_track_files, R.array.Audio505793_track_titles, R.array.Audio505793_track_descriptions, R.array.Audio505793_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the playlist id, and isSamePlaylist checks use it to tell this
                // screen's playlist from others.
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Allow the user to adjust volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, content);

        // Remember the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default theme colors to the player controls
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bradavik.straykids.bayam.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are redrawn now, showing "no track" until the service connects, and again
        // in onServiceConnected.
        refreshPlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio505793_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current player state and list position
        savePlayerState();

        retaining = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio505793_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService is called even if only binding was started, matching the bindService call
        // made in onStart or playTrackAt.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Save the track info dialog state and the playlist flags.
     * @param outState the Bundle in which the state of the activity is stored
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Disassociate the activity from the running service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle taps on the player controls
     * @param view the tapped view
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play first gives the service this screen's playlist and then sends the current index, or
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, the local current index moves and the list
            // is redrawn, but nothing plays.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Use this to initialize your Activity Menu
     * @param menu Menu specification
     * @return true if the menu is to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Optionally suppress the share button
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the "Refresh" action if needed
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Check the current shuffle and repeat modes in the options menu.
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return Return true for the menu to be displayed; if you return false it will not be shown.
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Indicate the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Indicate the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options item is clicked.
     * @param item Options menu contents
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Find out which option item was tapped
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // A null message makes the mode change silent, since the checked submenu already shows
            // it.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The list position is saved first so the rebuilt list can scroll back to it; the
            // expanded list arrives later as ACTION_PLAYLIST_EXPANDED.
            case R.id.refresh:
                // Force re-expansion of playlist
                savePlayerState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Sharing prefers the service's now-playing text plus a shareable stream URI, then the
            // locally selected track, then a generic message built from the app label.
            case R.id.share:
                // Share the current track with the selected application
                Intent shareIntent = null;
                String listeningText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the stream address when playing a stream
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null) {
                        if (streamItem.hasShareableUri()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += streamItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Share the selected track
                    listeningText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Use a generic sharing message if nothing is selected
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppBranding.getLabel(this, appLabelRes));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    //----------------------------------------------------------------------------------------------
    // Event Logging
    //----------------------------------------------------------------------------------------------

    private static String analyticsEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    // App Info Configuration
    //----------------------------------------------------------------------------------------------

    /**
     * Used for explicit screen navigation
     * @return Names of the parent activity classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        int resId = R.array.activity_000_classes;
        String[] classNames = resources.getStringArray(resId);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //------------------------------------------------------------------------------------------
    // Toolbar tinting
    //------------------------------------------------------------------------------------------

    /**
     * Respond to the availability of the color swatch to apply the barColor to other elements
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int bodyColor) {
        if (barColor != -1) {
            this.barColor = barColor;
            LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.barColor);
            }
        }

        applyToolbarColors(bodyColor);
    }

    //----------------------------------------------------------------------------------------------
    // Permissions
    //----------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // True for pre-Marshmallow
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkListener)
                .setNegativeButton(android.R.string.cancel, onOkListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the sound request and track index, then explains why write-settings access is needed.
     * OK opens the system page for this package with request code 50, which onActivityResult must
     * match; any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int audioItemIndex) {
        pendingRequestCode = ringtoneType;
        pendingType = audioItemIndex;

        // Ask the user to grant the Write Settings permission
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.bradavik.straykids.bayam"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onOkListener, onCancelListener);
    }

    /**
     * Respond to the result of the Write Settings permission screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Write Settings approved - continue with the storage permission
                    if ((pendingRequestCode != -1) && (pendingType != -1)) {
                        ensureStoragePermission(pendingRequestCode, pendingType);
                    }
                } else {
                    // Just give up
                    pendingRequestCode = -1;
                    pendingType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Stores the request, then makes sure external storage can be written. When a rationale is
     * due, a confirm dialog comes first; otherwise the system prompt is shown at once. Either way
     * the result arrives in onRequestPermissionsResult. With the permission already held, the
     * sound is set at once and the pending values are cleared.
     */
    private void ensureStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingType = type;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio505793.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingType = -1;
                    }
                };
                showConfirmDialog(message, onOkListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permissions are already granted
            switch (requestCode) {
                case SET_RINGTONE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingType = -1;
        }
    }

    /**
     * Respond to the user allowing or disallowing an explicit permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingType = -1;
    }

    /**
     * Ringtones are only offered on devices that have a phone, or whose phone type is unknown.
     */
    private boolean supportsRingtones() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //------------------------------------------------------------------------------------------
    // Support methods
    //------------------------------------------------------------------------------------------

    private void applyToolbarColors(int toolbarColor) {
        // Use a contrasting color for the player controls
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = toolbarColor;
        }
        // inactiveColor defaults to activeColor, and is replaced by the theme's secondary color
        // only when a toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView button;
        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Builds the "listening to" text for one item. Example: title "Song", artist "Band", album
     * "Live", no year gives "Song (Band, Live)", and a shareable stream URI is appended after a
     * space. An item without a title uses its URI instead and gets no metadata or extra URI.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        if (item != null) {
            title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                // Fall back to the stream address
                String streamName = "";
                if (item.uri != null) {
                    if (item.uri.length() > 0) {
                        streamName = item.uri;
                    }
                }
                title = streamName;
            } else {
                // Build "title (artist, album, year)"
                artist = item.artist;
                album = item.album;
                year = item.year;

                String metadata = "";
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only present fields go in the parentheses, joined by ", ", and the parentheses
                // are omitted when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            metadata += album;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                metadata += year;
                            }
                        }
                    }
                    metadata += ")";
                    title = metadata;
                }
                // Append the stream address for streams
                if (item.hasShareableUri()) {
                    title = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Modes go in a named preferences file, while list position and player state use the
     * activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bradavik.straykids.bayam.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved name wins; when none is stored, OFF is returned. The playlist and service
     * fallbacks only run if no preferences object is available. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get saved mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String defMode = Playlist.RepeatMode.OFF.name();
            final String modeName = preferences.getString("REPEAT_MODE", defMode);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Or use current mode
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        // Get saved mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            final String modeName = preferences.getString("PLAYLIST_MODE", defMode);
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Or use current mode
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Shows the refresh progress in the menu item, or defers it until onCreateOptionsMenu finds
     * the item.
     */
    void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            // Start it up when the menu is ready
            refreshProgress = true;
        }
    }

    /**
     * Collapsing is skipped without a menu item, but the deferred request is always cleared so the
     * spinner doesn't start later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    /**
     * True only for a non-null value that differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * True only when a service is connected, a playlist exists and isSamePlaylist matches them;
     * most controls and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty name counts as missing, and so does any name when the cache service isn't
     * bound; otherwise the path comes from the cache service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Keep the service playlist in step with a newly loaded playlist
     * @param newPlaylist the playlist that was just loaded
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the track being played by the service in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state, which savePlayerState later
                // writes out.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the specified dialog.
     * @param id the ID of the dialog
     * @return The newly created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder

                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) creates
            // it again and its prepare step starts a new fetch. Nothing is removed when no fetch
            // is stored.
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Prepare a dialog for display.
     * @param id Dialog ID
     * @param dialog Dialog to display
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
            {
                // Each section (heading, divider line, text) is shown only when its field is
                // non-empty and hidden with GONE otherwise; the title falls back to a "no title"
                // string.
                if (showingTrackInfo && (infoView != null)) {
                    TextView text = (TextView) infoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(((infoTitle != null) && (infoTitle.length() > 0)) ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    text = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    text = (TextView) infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    text = (TextView) infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    text = (TextView) infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new text is laid
                            // out; scrolling before layout would use the old content height.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream, the status page is fetched only if the URI differs
                        // from lastHtml; otherwise the item's own fields are shown without stream
                        // details.
                        if (isNewHtml(item.uri)) {
                            // Fetch the stream's status page
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new Audio505793StreamListener(this, item));
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Show what we have without stream details
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // For files, the loaded tags replace the progress dialog with the info
                        // dialog. The work is posted to the main-thread handler, and an empty
                        // loaded title falls back to the item's title.
                        LoadTask.Listener trackInfoListener = new LoadTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            infoShoutcast = "";
                                            infoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                            infoArtist = artist;
                                            infoAlbum = album;
                                            infoYear = year;
                                            infoDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read through a file descriptor from the app's assets.
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or
                        // null folder opens the URI as is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            metadataTask = task;
                            try {
                                String itemUri = item.uri;
                                // A list still loading, as after a restart, has no folder yet:
                                // the asset then fails to open and only the item's own fields show.
                                String itemFolder = (playlist != null) ? playlist.folder : null;
                                String itemFile = ((itemFolder != null) && !"".equals(itemFolder)) ? (itemFolder + "/" + itemUri) : itemUri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(itemFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are probed by URI with the same listener.
                            StreamMetadataTask task = new StreamMetadataTask(trackInfoListener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file with the given age limit; the
     * outcome comes back to PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.LOAD", null, this, Audio505793_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", "Audio505793_playlist.json");
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager receives a base playlist (path, source, modes, id) through its static current
     * playlist, and the track resource ids through the intent. It expands them, saves the file and
     * broadcasts ACTION_PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        // Do the expansion in the playlist manager service
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505793_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio505793/playlist_946852_714959_505793";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio505793_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505793_track_files);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505793_track_titles);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505793_track_descriptions);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505793_track_types);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", "Audio505793_playlist.json");
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Only user drags are handled, so programmatic setProgress calls from broadcasts and the
     * updater don't seek.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        /**
         * Seek when the user moves the seek bar.
         */
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    // The service seeks only while it plays this playlist, but the time label
                    // follows the thumb either way.
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Checks, in order, that storage is mounted, that a playlist and a valid track exist, that the
     * track isn't a live stream, and that a ringtone has a phone to ring. Only then does it start
     * SetRingtoneService with the item, its folder and the sound type. Each failure shows a toast.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!supportsRingtones() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String noExternalStorageMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType));
            Toast.makeText(this, noExternalStorageMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeLabel(int type) {
        int labelResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * Makes trackId current, pushes the whole playlist to the service and sends a play intent for
     * that index. Nothing is sent when the adapter has no item there or the service isn't
     * connected yet.
     */
    private void playTrackAt(int trackId) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        // The item is taken from the adapter, so the index must match the list's rows.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(trackId);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayOnLoad(false);
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, trackId);
                startService(intent);
                titleView = null;

                // Binding with the play intent covers a service that isn't bound yet;
                // onServiceConnected then redraws the controls. An already bound service is
                // redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Nothing happens while the time label is not yet known, since the blink only affects that
     * label.
     */
    void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is recorded even when the view doesn't exist yet, so onCreate can restore it
     * after recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. Without a seek bar
     * nothing is updated.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or one playing another playlist, the bar shows an idle, disabled
            // player with "no track".
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when none is set or it still shows the
                    // placeholder, so an error or metadata title stays.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    // A position of -1 means the service reports no position, and it is shown as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                        setCurrentTimeText(currentTime);
                    }
                    duration = audioService.getDuration();
                    String totalTime = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    // Restart progress tracking if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs on the seek bar's queue, updates the position and reschedules itself every 1000 ms only
     * while the service is playing, so the chain stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                        setCurrentTimeText(currentTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * SHUFFLE keeps the drawable currently shown and uses the active tint; every other mode resets
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Resources resources = getResources();
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    Drawable icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    icon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity playlist (shuffling it when turned on) and on the service
     * playlist, then updates the icon, stores the mode and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Reset the activity playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Reset the service playlist if needed
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order; a shared object already shuffled above isn't shuffled
            // twice.
            boolean needsReshuffle = (mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true);
            if (needsReshuffle) {
                serviceList.shuffle();
            }
        }

        // Update UI
        updateShuffleIcon(mode);

        // Save updated mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                final String modeName = mode.name();
                preferenceEditor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so getPlaylistMode reads the new value right away.
                preferenceEditor.commit();
            }
        }

        // Notify user if requested
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * OFF uses the plain icon inactive, ALL_TRACKS the plain icon active, and ONE_TRACK the
     * repeat-one icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources resources = getResources();
            int color;
            switch (mode) {
                case OFF:
                    Drawable icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    icon = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(icon);
                    color = activeColor;
                    break;
                default:
                    icon = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(icon);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist; the mode is then stored for
     * getRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save updated mode
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                final String modeName = mode.name();
                preferenceEditor.putString("REPEAT_MODE", modeName);
                preferenceEditor.commit();
            }
        }

        // Notify user if requested
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the save
     * intent is sent.
     */
    private void savePlaylistFile() {
        // Explicitly save the activity playlist
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505793.PlaylistManager.action.SAVE", null, this, Audio505793_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", "Audio505793_playlist.json");
        Audio505793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first fully visible row is stored, or 0 when none is fully visible. The player state
     * name and current index are stored too when a playlist exists. Nothing is written before the
     * layout manager exists.
     */
    private void savePlayerState() {
        // Save index of first visible track and the player state
        int listIndex = 0;
        if (layoutManager != null) {
            int lastViewedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastViewedItem == RecyclerView.NO_POSITION) {
                lastViewedItem = 0;
            }
            listIndex = lastViewedItem;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferenceEditor = preferences.edit();
                if (preferenceEditor != null) {
                    preferenceEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        preferenceEditor.putString("playerState", playlist.playerState.name());
                        preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    preferenceEditor.commit();
                }
            }
        }
    }

    /**
     * The label is looked up once and then cached; nothing happens if the layout has no such view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Clears the fetch state at once; the dialog swap is posted to the main-thread handler.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem trackItem = item;
            final StreamInfo trackInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Drop the progress dialog
                    removeDialog(3);

                    String shoutcastString = "";
                    // Without stream info, the title is the item's title and the stream section
                    // stays empty.
                    if ((trackInfo == null) || (trackInfo == StreamInfo.empty())) {
                        infoTitle = trackItem.title;
                    } else {
                        StringBuilder sb = new StringBuilder();
                        StreamInfo streamInfo = trackInfo;
                        String lineSeparator = System.getProperty("line.separator");

                        // Track Name
                        String title = (streamInfo.getStreamTitle().length() > 0) ? (trackItem.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle()) : trackItem.title;
                        infoTitle = title;

                        // Any non-zero status counts as online. The four lines that follow add
                        // listeners, peak, maximum and bitrate, separated by the platform's line
                        // separator.
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(status).append(lineSeparator);

                        String currentListenersText = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        sb.append(currentListenersText).append(lineSeparator);

                        String peakListenersText = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        sb.append(peakListenersText).append(lineSeparator);

                        String maxListenersText = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        sb.append(maxListenersText).append(lineSeparator);

                        String bitrateText = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        sb.append(bitrateText);

                        shoutcastString = sb.toString();
                    }
                    infoShoutcast = shoutcastString;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = trackItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter once and then only swaps its playlist, scrolls to the saved row, and
     * runs a pending autoplay if both the playlist and the service are ready.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int itemResId = R.layout.audio_list_row_audio505793;
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, itemResId);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            // Scroll to the saved position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start autoplay if requested
        if ((playlist != null ) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                // Autoplay runs when the service is stopped, or paused on another playlist, so a
                // paused track from this playlist isn't restarted. The explicit track request is
                // cleared even if it didn't play.
                boolean canAutoplay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (canAutoplay) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending generic autoplay, the method returns here and autoPlayPending
                // is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(servicePlaylist);
                boolean canAutoplay = audioService.isStopped() || (audioService.isPaused() && !isPlaying);
                if (canAutoplay) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The pause button shows only when playing is reported and the service is on this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show either the play or the pause button
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Implementation of AudioListAdapter.ItemPlayListener
    //----------------------------------------------------------------------------------------------

    @Override
    public void onItemPlay(int track) {
        if (track < 0) {
            return;
        }

        playTrackAt(track);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------
    // Analytics and layout
    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505793_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set up the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Context-menu group ids. The three sound codes also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound was asked for.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_MANAGED = 11;
    private static final int CONTEXT_MENU_ADD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
    private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_STOP_PLAYER = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Extra keys on intents sent to AudioService. The last two are plain keys read from the intent
     * that launches this screen.
     */
    private static final String EXTRA_TRACK_INDEX = "com.bradavik.straykids.bayam.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.bradavik.straykids.bayam.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.bradavik.straykids.bayam.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.bradavik.straykids.bayam.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.bradavik.straykids.bayam.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.bradavik.straykids.bayam.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
}
