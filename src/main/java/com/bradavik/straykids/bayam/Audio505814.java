/*
 * Shows one audio playlist as a scrolling list with a player bar, and drives playback through a
 * bound AudioService instead of playing anything itself. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or rebuilt by Audio505814_PlaylistManager, whose
 * answers come back as local broadcasts. When the screen and the service describe the same list,
 * they share one Playlist object, so index and mode changes are seen on both sides. Service state
 * changes also arrive as local broadcasts and update the seek bar, labels and row marks, while
 * shuffle and repeat modes live in a named preferences file. Binding and receiver registration
 * happen in onStart and are undone in onStop, and a per-track context menu sets system sounds
 * after permission checks, shares text, shows metadata dialogs and drives the audio cache.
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
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the player buttons and the play and context-menu
 * listener for every row of the AudioListAdapter. Row taps arrive in onItemPlay and
 * onCreateItemMenu, and menu choices come back through onContextItemSelected, where the group id
 * names the action and the item id holds the track index.
 */
public class Audio505814 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemPlayListener, AudioListAdapter.ItemMenuListener {
    private static boolean enabled = true;

    /**
     * Used to identify the progress dialog in
     * {@link #onCreateDialog(int)} and the corresponding update methods.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Used to identify the track info dialog in
     * {@link #onCreateDialog(int)} and the corresponding update methods.
     */
    private static final int TRACKINFO_DIALOG = 2;

    /**
     * -1 until onCreate fills it from AppBranding.getLabelRes. It is later passed to
     * AppBranding.getLabel to build the fallback share text when there is no track to describe.
     */
    int appLabelRes = -1;

    /**
     * The toolbar color as reported in our
     * {@link #onToolbarSwatchReady(int,int)}
     * callback.
     */
    private int toolbarColor;

    /**
     * The five flags start true and are only read in this class. Each of the first four gates one
     * context-menu entry in onCreateItemMenu and again the matching branch of
     * onContextItemSelected. shareInMenu decides in onCreateOptionsMenu whether the share action
     * is pinned to the toolbar or removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Static, so one helper serves every instance of this screen. It is used only by
     * isParentReachable.
     */
    private static ActivityHelper toolbarHelper = new ActivityHelper();

    // The pending permission request (ringtone, notification, alarm) and the track it applies to.
    private int pendingRequestCode = -1;
    /**
     * -1 means no track is waiting. Together with pendingRequestCode, it carries the request
     * through the permission dialog or the system write-settings screen, because neither callback
     * brings the track index back.
     */
    private int pendingTrackIndex = -1;
    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set back to null in onStop. The null test in onStart is what keeps a second registration
     * from happening.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Follows the same lifecycle as audioReceiver: registered in onStart and dropped in onStop.
     * Playlist-manager results are therefore handled here only while the screen is started.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private AudioCacheControl pendingConnection;
    /**
     * Set to true and to false by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. Many cache actions in onContextItemSelected test it, and when it
     * is null they send an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * The local broadcast manager instance, so that we can get updates from the player
     * while the activity is visible.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A task used to sync with the local AudioCacheService.
     */
    private CacheSyncTask cacheTask;

    /**
     * A local reference to the audio playback service, once bound.
     */
    private AudioService audioService;

    /**
     * A broadcast receiver used to handle broadcasts from the ringtone service while
     * the activity is visible.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The view shown inside the track info dialog.
     */
    private View trackInfoView;

    /**
     * The scroll position for the track info dialog. This must be retained for screen
     * rotation.
     */
    int trackInfoScrollY;

    /**
     * The title string for the track info dialog.
     */
    String trackInfoTitle;

    /**
     * The album string for the track info dialog.
     */
    String trackInfoAlbum;

    /**
     * The artist string for the track info dialog.
     */
    String trackInfoArtist;

    /**
     * The year string for the track info dialog.
     */
    String trackInfoYear;

    /**
     * The Shoutcast info string for the track info dialog.
     */
    String trackInfoShoutcast;

    /**
     * The description for the track info dialog.
     */
    String trackInfoDescription;

    /**
     * The item for which the progress dialog is currently displayed, so that a
     * rotation event will cause the activity to keep getting metadata for the item.
     */
    AudioItem pendingItem;

    /**
     * A pointer to the task getting metadata for an audio item, if there is currently
     * one pending. It's used to retain a reference so that the task can be canceled if
     * the dialog is canceled.
     */
    LoadTask pendingTask;

    /**
     * The stream address for which no stream metadata page could be fetched last time.
     */
    volatile String lastBadHtml;

    /**
     * A flag indicating whether the playlist is expandable, i.e. loaded and refreshed
     * through the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * A flag indicating if we should start playing the first track as soon as the playback
     * service and playlist are ready.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity retains its instance for a configuration change, and
     * cleared again when the activity is paused.
     */
    private boolean retainingInstance;

    /**
     * The recycler view showing the list of audio items to be played.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager used by the recycler view, stored here so that we can
     * preserve the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A reference to the menu item used to refresh the playlist. This menu item only appears
     * when an expandable playlist is in use, and is kept around so that we can start and
     * stop the progress indicator while the playlist is being updated.
     */
    private MenuItem refreshMenuItem;

    /**
     * A flag telling the options menu that the refresh progress should be started
     * as soon as the menu item is available.
     */
    private boolean progressPending;

    /**
     * A flag that tells us whether we need to display a refresh menu icon.
     */
    private boolean needRefreshAction;

    /**
     * A flag used to track whether we are currently displaying track info in a modal
     * dialog. This is used to handle rotation events gracefully.
     */
    boolean showingTrackInfo;

    /**
     * The playlist used to drive the list view.
     */
    private Playlist playlist;

    /**
     * Cleared when the audio cache service disconnects.
     */

    /**
     * The player type, as read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * This is bound between the playlist and the visual UI, and lets the user change
     * the current position in the track.
     */
    private SeekBar seekBar;

    /**
     * This view displays the current time in the playback progress bar.
     */
    private TextView currentTimeView;

    /**
     * This view displays the total time in the playback progress bar.
     */
    private TextView totalTimeView;

    /**
     * The current status we're showing in the audio playback area.
     */
    private TextView trackTitleView;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;

    /**
     * A pointer to the current toast, so that we reuse it instead of bringing up a
     * new one.
     */
    private Toast toast = null;

    /**
     * The foreground color to use with the player controls.
     */
    private int activeColor = 0xdfffffff;

    /**
     * The gray-out color to use with the mode indicators of the player.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * This keeps track of the current status string for the playback UI.
     */
    private String statusText;

    /**
     * A flag indicating we are bound to the local audio playback service.
     */
    private boolean serviceBound = false;

    /**
     * A flag indicating a bind to the audio service has been requested.
     */
    private boolean serviceBinding = false;

    /**
     * A flag used by the blink runnable to toggle the visibility of the current time.
     */
    private boolean blinkVisible = false;

    /**
     * A handler on the main thread which we'll use to post UI updates.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The rotation value of the display when the activity was created.
     */
    private int rotation = -1;

    /**
     * When the audio playlist starts with a request to automatically start
     * playing a particular track, this variable stores that value until
     * it can be used.
     */
    private int autoPlayTrack = -1;

    /**
     * A connection object used to bind the activity (and its playlist) to
     * the local audio playback service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each bind of the playback service, and the order matters. The UI is refreshed
        // from the service first, then the two playlists are reconciled, then any pending
        // automatic play starts. The shuffle and repeat icons are redrawn last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object we'll be communicating with.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service object. Every later use of
            // audioService tests it for null first.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // refreshPlaybackUi also installs the seek bar listener, and it starts the one-second
            // progress timer when the service is playing this screen's playlist.
            refreshPlaybackUi();

            // If the audio service is paused on our playlist, start the progress blinker.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A track paused on this playlist shows a blinking time label, the same result the
                // Paused broadcast produces.
                startProgressBlink();
            }

            // In case this is a new audio service or a new playlist, connect them up.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already has a non-empty playlist keeps it unless it mirrors this
                // one. An empty or missing one is given this screen's playlist in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the two playlists are mirroring one another, use the
                    // instance provided by the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes both sides share one object, so
                        // index changes made by the service show in the list without copying. The
                        // start position is reset and play-on-load cleared so that the handover
                        // itself does not start a track.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        // Update the list of audio items.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter must be pointed at the same instance, or it would keep
                            // drawing the old object.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it gets this one with the same reset
                    // start position and cleared play-on-load flag.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }

                // An explicit AutoPlayTrack index from the launching intent wins over the plain
                // auto-play flag, and both are cleared so the play happens once. Example: launched
                // with AutoPlayTrack 2, the service connects, playTrackAt(2) runs and the field
                // goes back to -1. While the playlist is still loading this block is skipped, and
                // updateListAdapter does the play later.
                if (autoPlayTrack >= 0) {
                    // Start playing the requested track now that we have a playback service up.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value. onStop reads this flag
            // together with serviceBinding to decide whether to unbind.
            serviceBound = false;
        }
    };

    /**
     * A connection object used to bind the activity to the local audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object we'll be communicating with.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // selectFile is called before preloadFile, with the shared cache file name first and
            // this screen's own file second.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio505814_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // There's no longer a pending connection, if there was one.
            pendingConnection = null;
        }
    };

    /**
     * While the audio service is paused, this timer is used to blink the position label.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Runs on each tick of the blink timer. blinkVisible starts false, so the ticks hide, show
        // and hide the label in turn. Nothing happens while the label has not been looked up yet.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This Runnable handles the periodic updates to the playback progress of the current
     * track, updating the UI as long as the audio service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing, so the chain ends
        // by itself on pause or stop and has to be restarted by refreshPlaybackUi. The seek bar
        // listener ignores these updates because they are not from the user.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position to report, and the label then reads 0:00
                // instead of a formatted negative time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the lowercase event name "audio_event" from its parts.
     */
    private static String analyticsEventName() {
        return "" +
                "Audio".toLowerCase() + "_" +
                "event";
    }

    /**
     * The list of parent screen class names comes from a string-array resource rather than from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.bradavik.straykids.bayam.R.array.activity_000_classes);
    }

    /**
     * Maps a RingtoneManager type to the user-visible label used in error toasts. Only the
     * notification, alarm and ringtone types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = com.bradavik.straykids.bayam.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = com.bradavik.straykids.bayam.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.bradavik.straykids.bayam.R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * statusText is stored even when the view cannot be found. refreshPlaybackUi and the broadcast
     * receiver compare it with the no-track placeholder to decide whether to overwrite the title.
     */
    private void setTrackTitle(String title) {
        // Save the current status, so we can compare it with when playback begins.
        statusText = title;

        // Find the track title view if we don't already have one.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.bradavik.straykids.bayam.R.id.track_title);
        }

        // Show the new status.
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks whether the audio service is working with this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // Most UI paths are gated on this check, so playback started from another screen with
        // another playlist leaves these controls in their reset state. It returns false when there
        // is no service or no playlist.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Checks if the app is allowed to write system settings. We'll need to ask
     * the user for permission if this is false.
     */
    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the
        // check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Checks if the device has telephony hardware.
     *
     * @return Returns true if the device has telephony.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE returns false, which hides the ringtone option and refuses ringtone
        // requests.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }

        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the progress indicator on the refresh menu item, or remembers to do so
     * once the menu item is available.
     */
    void updateRefreshMenu() {
        // When the options menu has not been built yet, the request is remembered in
        // progressPending and replayed from onCreateOptionsMenu. Expanding the refresh item's
        // action view is what shows the progress indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Hide the progress indicator in the action bar.
     */
    private void hideRefreshMenu() {
        // progressPending is cleared even without a menu item, so a menu built later does not
        // start a progress indicator for work that has already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Update the UI with the current state of the audio playback service.
     */
    private void refreshPlaybackUi() {
        // Find the seek bar object, and tie it to the audio service so we can update
        // playback information in real time.
        seekBar = (SeekBar) findViewById(com.bradavik.straykids.bayam.R.id.seekbar);
        // The seek bar is looked up again on every call because onStop sets the field to null.
        if (seekBar != null) {
            // The controls are live only when the service is working with this screen's playlist.
            // In every other case the code falls through to the reset block below.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // If there is a current track, update the playback information. Otherwise,
                // make sure the UI is in a reset state.
                if (audioService.hasTrack()) {
                    // The seek bar range is set to the track duration in the same units that
                    // getPosition and seekTo use, so progress values map directly to positions.
                    seekBar.setMax(audioService.getDuration());

                    // If we don't yet have a current track title, update it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.bradavik.straykids.bayam.R.string.no_track))) {
                        // The title is replaced only while nothing meaningful is shown: no view
                        // yet, no saved text, or the no-track placeholder. A title or error text
                        // already set by a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Get the current playback position, and make sure our UI shows the
                    // appropriate states.
                    int current_position = audioService.getPosition();
                    String curTime;
                    if (current_position != -1) {
                        seekBar.setProgress(current_position);
                        curTime = TimeFormat.format(current_position);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }

                    setCurrentTime(curTime);

                    final int duration = audioService.getDuration();
                    // A duration of -1, meaning none is known, shows 0:00 in the total label.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Set up our progress handler to update the seek bar at a regular interval.
                    if (audioService.isPlaying()) {
                        // Starts the self-repeating progress update. It stops on its own once
                        // isPlaying turns false.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener replaces any earlier one on each call, so only one seek handler
                // is attached at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser test keeps programmatic setProgress calls, from the timer
                        // and from the POSITION_CHANGED broadcast, from seeking the service back
                        // into its own position.
                        if (fromUser && audioService != null) {
                            // Only seek when the service is working with our playlist.
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // The label follows the thumb even when no seek is sent because the
                            // service is on another playlist.
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Make sure the play/pause buttons are in the appropriate state.
                updatePlayPauseButtons(audioService.isPlaying());
                // Returning here skips the reset block below, which only runs when the service is
                // missing or on another playlist.
                return;
            }

            // Reset state: a disabled bar at zero, the play button shown, 0:00 in both labels, the
            // placeholder title and no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.bradavik.straykids.bayam.R.string.no_track));
            stopProgressBlink();

            // The list is redrawn so that rows drop any playing or paused marks. recyclerView is
            // set in onCreate and is expected to be present here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update the total-time label next to the seek bar.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.bradavik.straykids.bayam.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Update the current-time label next to the seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.bradavik.straykids.bayam.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Make sure the play/pause buttons are displayed to show their correct state,
     * based on whether the audio is currently playing or not.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The buttons show the playing state only when the service's playlist is this one, so a
        // track playing from another screen still shows the play button here.
        boolean realPlaying = isPlaying && isPlaylistPlaying();

        // Show the appropriate button based on the playing state.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.play);
        }

        if (playButton != null) {
            if (realPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.pause);
        }

        if (pauseButton != null) {
            if (realPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start blinking the current time label.
     */
    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stop the progress blinker, revealing the currentTimeView and stopping the
     * blink timer.
     */
    void stopProgressBlink() {
        // Both the timer and the label must exist. The label is forced visible because the timer
        // may have stopped while it was hidden.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the seek bar and the current time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.bradavik.straykids.bayam.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reset the color scheme for the player controls based on the toolbar color.
     *
     * @param color The current toolbar text color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // -1 means take the color from the theme: the toolbar_theme attribute is resolved, and 0
        // means it did not resolve, in which case activeColor keeps its earlier value, initially
        // 0xdfffffff. Because -1 is also the int value of opaque white, 0xFFFFFFFF, a white text
        // color from onToolbarSwatchReady takes this theme path too.
        if (color == -1) {
            color = ThemeUtils.resolveThemeAttr(this, com.bradavik.straykids.bayam.R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, color));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color defaults to the active one. It is then replaced by the theme's
        // secondary color, derived from activeColor, whenever the toolbar theme resolves.
        inactiveColor = activeColor;

        color = ThemeUtils.resolveThemeAttr(this, com.bradavik.straykids.bayam.R.attr.toolbar_theme);
        if (color != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, color), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color. The
        // shuffle and repeat icons start with the inactive one and are recolored by their own
        // update methods.
        ImageView playCtrl = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.play);
        if (playCtrl != null) {
            playCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseCtrl = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.pause);
        if (pauseCtrl != null) {
            pauseCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(com.bradavik.straykids.bayam.R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(com.bradavik.straykids.bayam.R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }

        ImageView prevCtrl = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.prev);
        if (prevCtrl != null) {
            prevCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextCtrl = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.next);
        if (nextCtrl != null) {
            nextCtrl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(com.bradavik.straykids.bayam.R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    /**
     * Save the specified audio item as a sound of the selected type.
     *
     * @param index    The index of the AudioItem to save. We'll grab it from the current playlist.
     * @param ringType The type of ringer sound to set.
     */
    private void setAsSound(final int index, int ringType) {
        // The file must be on external storage for the system to access it.
        final String state = Environment.getExternalStorageState();
        // Every failure below is reported with a long toast and an early return, so
        // SetRingtoneService is started only for a valid, non-live item with the right hardware.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An index outside the playlist yields null and the same error toast as a missing
            // item, so a stale pendingTrackIndex is reported rather than thrown.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Make sure the caller isn't trying to use a live stream as a sound.
            if (item.type.isLiveStream()) {
                Toast.makeText(Audio505814.this, getString(com.bradavik.straykids.bayam.R.string.unable_to_set_live_stream, getSoundTypeName(ringType)), Toast.LENGTH_LONG).show();
                return;
            }

            // A ringtone can only be set on a device with telephony.
            if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE) {
                // Notification and alarm sounds are still allowed without telephony; only the
                // ringtone type is refused.
                Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The copying and registration are done by SetRingtoneService, whose success or error
            // comes back as a local broadcast to SetRingtoneReceiver. The playlist folder is sent
            // along with the item.
            Intent intent = new Intent(Audio505814.this, SetRingtoneService.class);
            intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_TYPE", ringType);
            startService(intent);
        } else {
            // If we have no external storage available, there's nowhere to store this file
            // for use by the system.
            String error = getString(com.bradavik.straykids.bayam.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType));
            Toast.makeText(Audio505814.this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request that the user grant permission to use WRITE_EXTERNAL_STORAGE, or set the
     * sound right away if it has already been granted.
     *
     * @param requestCode The kind of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param index       The index of the track to use.
     */
    private void checkStoragePermissionAndSet(int requestCode, int index) {
        // The code and the index are stored first, because the rationale dialog's listener and the
        // permission result both run later and read them from these fields.
        pendingRequestCode = requestCode;
        // The result callbacks later pass the track index to setAsSound().
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio505814.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should show a rationale, give them a bit more information before
            // requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio505814.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(com.bradavik.straykids.bayam.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read at click time rather than
                                        // captured, so the request code sent matches the one
                                        // onRequestPermissionsResult will switch on.
                                        ActivityCompat.requestPermissions(
                                                Audio505814.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        // The negative button, or any other choice, drops the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale is needed, so the request is made at once with the sound type as its
            // request code. The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Audio505814.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already granted, so the sound is set now. Codes 1, 2 and 3 map to
        // ringtone, notification and alarm; any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the user to allow this app to write system settings.
     *
     * @param requestCode The kind of sound to set once permission is granted.
     * @param index       The index of the track to use.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Stored for onActivityResult, which resumes the flow through checkStoragePermissionAndSet
        // when request code 50 returns and writing settings is now allowed.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(com.bradavik.straykids.bayam.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system screen is opened for this app's own package, so the
                                // user sees this app's toggle directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bradavik.straykids.bayam"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both OK and Cancel, and its which argument tells them apart as
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing with back or an outside touch reaches
        // only the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        // Null or empty text is ignored. A single Toast is reused, so rapid taps on shuffle or
        // repeat replace the text instead of queuing several toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        // The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the item id is the track index, which onContextItemSelected reads back. An
        // invalid index yields an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item itself could be read.
                menu.add(6, index, 0, com.bradavik.straykids.bayam.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.bradavik.straykids.bayam.R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, com.bradavik.straykids.bayam.R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, com.bradavik.straykids.bayam.R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, com.bradavik.straykids.bayam.R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, com.bradavik.straykids.bayam.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Constructs the share text for the selected track, in the form
     * "Title (Album, Artist, Year) URL", wrapped in the "listening to" string resource.
     *
     * @param item The current audio item.
     * @return Returns the formatted label.
     */
    private String buildTrackLabel(AudioItem item) {
        // Worked example: title "Intro", no album, artist "Band" and no year give "Intro (Band)";
        // album "A" and year "Y" with no artist give "Intro (A, Y)". A shareable URI is appended
        // after a space. With no title the URI is used alone, and with neither the listening_to
        // string gets an empty argument.
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean has_album = album != null && album.length() > 0;
            final boolean has_artist = artist != null && artist.length() > 0;
            final boolean has_year = year != null && year.length() > 0;

            String track = item.title;
            if (has_album || has_artist || has_year) {
                track += " (";
                if (has_album) {
                    track += album;
                    if (has_artist) {
                        track += ", " + artist;
                    }
                    if (has_year) {
                        track += ", " + year;
                    }
                } else if (has_artist) {
                    track += artist;
                    if (has_year) {
                        track += ", " + year;
                    }
                } else if (has_year) {
                    track += year;
                }

                track += ")";
            }

            nowPlaying = track;

            // If we have a URL associated with the track, add that too.
            if (item.hasShareableUri()) {
                String url = item.uri;
                if (nowPlaying.length() > 0) {
                    nowPlaying += " " + url;
                } else {
                    nowPlaying = url;
                }
            }
        } else {
            // If there's no track title, we'll use the URL by itself.
            if (item != null) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(com.bradavik.straykids.bayam.R.string.listening_to, nowPlaying);
    }

    @Override
    public final void onItemPlay(final int position) {
        // Negative positions, such as an unbound adapter position of -1, are dropped before they
        // reach the playlist.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Start playing the specified position in the current playlist.
     *
     * @param position The position to play, relative to this playlist.
     */
    private void playTrackAt(int position) {
        // The local index is set first, so the list can show the selection even while the service
        // is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, whose playlist may be the service's instance after
        // onServiceConnected. With no adapter item or no service, nothing is started.
        AudioItem selected = adapter != null ? adapter.getItem(position) : null;
        if (selected != null && audioService != null) {
            // The service gets this playlist, a start position of 0 and a cleared play-on-load
            // flag. The actual play is triggered by the intent below, which carries the track
            // index as an extra.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            // Start the service so it starts playing the track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If we're not yet bound to the audio service, we need to do that first.
            if (!serviceBound) {
                // Binding with the same intent lets onServiceConnected refresh the UI, which is
                // why this path returns without doing it here.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == com.bradavik.straykids.bayam.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int current = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", current);
                intent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.bradavik.straykids.bayam.R.id.pause) {
            // Pause and stop go to the service whatever playlist it is playing.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.bradavik.straykids.bayam.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.bradavik.straykids.bayam.R.id.prev) {
            // When the service is playing this playlist it moves between tracks itself. Otherwise
            // only the local selection moves, with no sound, and the list is redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // If we're not currently playing anything, just move to the previous item
                // in the current playlist.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.bradavik.straykids.bayam.R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // If we're not currently playing anything, just move to the next item
                // in the current playlist.
                if (playlist != null) {
                    // MANUAL marks the move as a user action for the playlist's advance logic.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.bradavik.straykids.bayam.R.id.indicator_shuffle) {
            // Toggle the shuffle mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The current mode is read from preferences, so the toggle follows the last saved
                // value rather than the playlist field.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.bradavik.straykids.bayam.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.bradavik.straykids.bayam.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.bradavik.straykids.bayam.R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, one step per
            // tap.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.bradavik.straykids.bayam.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.bradavik.straykids.bayam.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.bradavik.straykids.bayam.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps whatever icon is set. The other
     * cases reset the icon as well.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.bradavik.straykids.bayam.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.bradavik.straykids.bayam.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to both this screen's playlist and the service's, which may be the same object
     * or a separate copy.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when its order differs from this one, so
            // when both fields hold one object it is shuffled once, not twice. With no local
            // playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved as the enum name under PLAYLIST_MODE in the named preferences file, where
                // getShuffleMode reads it back with valueOf. commit writes synchronously before
                // the toast.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.bradavik.straykids.bayam.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.bradavik.straykids.bayam.R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(com.bradavik.straykids.bayam.R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.bradavik.straykids.bayam.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, com.bradavik.straykids.bayam.R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(com.bradavik.straykids.bayam.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told directly as well as through the playlist field, because it may hold
        // a different playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE, where getRepeatMode finds it for the icons, the menu
                // checks and new playlists built by expandPlaylist and onCreate.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons come from the saved preferences, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes. The list position and
        // player state go to the activity's own file from getPreferences instead.
        return getSharedPreferences("com.bradavik.straykids.bayam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Retrieves the current repeat mode, stored in the shared preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored string is turned back into the enum with valueOf, which throws
            // IllegalArgumentException for a name that matches no constant. With no saved value
            // the default is OFF.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Retrieves the current shuffle mode, stored in the shared preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAge The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The load is asynchronous: the playlist manager answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles. Example: onCreate
        // normally passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.action.LOAD", null, this,
                Audio505814_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", "Audio505814_playlist.json");
        // maxAge is in milliseconds. Callers pass 0 when any saved copy should do.
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources and save it.
     */
    private void expandPlaylist() {
        // The intent targets the playlist manager through the application context.
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505814_PlaylistManager.class);
        // The builder describes the playlist the manager should fill: its asset path, an automatic
        // source, the saved shuffle and repeat modes, and this class's name as its id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio505814/playlist_946852_714959_505814";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist is handed over through a static setter before the service is started, so
        // the manager can find it when the intent arrives.
        Audio505814_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays are passed by id, so the manager reads the files, titles,
        // descriptions and types itself.
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID",
                com.bradavik.straykids.bayam.R.array.Audio505814_track_files);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID",
                com.bradavik.straykids.bayam.R.array.Audio505814_track_titles);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.bradavik.straykids.bayam.R.array.Audio505814_track_descriptions);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.bradavik.straykids.bayam.R.array.Audio505814_track_types);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", "Audio505814_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the result to the same file name that
        // loadPlaylist reads. This is why onStop skips its own save while an expansion runs.
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress indicator stays until a PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING
        // status, calls hideRefreshMenu.
        updateRefreshMenu();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // Uses the same static handoff as expandPlaylist, then the manager writes the playlist
        // under the shared file name.
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.action.SAVE", null, this,
                Audio505814_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", "Audio505814_playlist.json");
        Audio505814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist in the list, and starts automatic playback if requested.
     */
    void updateListAdapter() {
        // Called from onCreate with a playlist built from resources, and from the playlist-manager
        // broadcasts with a loaded or expanded one.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is made once, with this activity passed three times: as context, as play
            // listener and as menu listener. Later calls only swap the playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, com.bradavik.straykids.bayam.R.layout.audio_list_row_audio505814));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by saveListState under listIndex is restored, falling back to
        // 0 on a first start.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play happens only once both the playlist and the service exist. Otherwise the flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track is played when the service is stopped, or
                // when it is paused on another playlist. Example: paused on this playlist, nothing
                // is played and the paused track keeps its place; while anything is playing,
                // nothing is played either.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is used up even when the play was skipped.
                autoPlayTrack = -1;
            } else {
                // With no pending flag there is nothing to do, and autoPlayPending is left as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the list position and the playlist state in the activity preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the
     * service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Reconciles the service with a new playlist before handing it over, so a running track
        // keeps its place. Nothing happens without a service or a new playlist, and a service with
        // no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds this very object there is nothing to carry over,
                // so only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service working with a different playlist is left alone and does not
                    // receive the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URL. Example: the service index is -1 while item X plays
                    // and X sits at 5 in the new list, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks whether the cached copy of a file exists on storage.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without a bound cache service or for a null or empty name. Otherwise the
        // file at the service's local path for that name must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Process selections from the list's context menu.
        final int index = item.getItemId();
        // The item id is the track index set in onCreateItemMenu, and -1 marks an item not made
        // there, which the superclass handles.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first. The storage permission and the
                    // actual setting follow in checkStoragePermissionAndSet, or after the settings
                    // screen returns to onActivityResult.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String nowPlaying = buildTrackLabel(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(com.bradavik.straykids.bayam.R.string.listening_to, AppBranding.getLabel(Audio505814.this, appLabelRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio505814.this, com.bradavik.straykids.bayam.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Track info: the item is stored and the progress dialog shown, and onPrepareDialog
            // then starts the metadata task for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        pendingItem = selected;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;

            case 11:
                // Download the selected item and play it once it's cached.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not merge the play intent and the nested playlist-load
                        // intent with each other or with earlier ones.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String nextTitle = selectedItem.title;
                        // The play intent is built now but fired by the cache service only after
                        // the download. It carries the track index, the playlist id and the
                        // manager's action prefix.
                        Intent playTrackIntent = new Intent("com.bradavik.straykids.bayam.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_MANAGER_PREFIX", Audio505814_PlaylistManager.getActionPrefix());
                        if (nextTitle != null && !nextTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.bradavik.straykids.bayam.extra.TITLE", nextTitle);
                        }

                        // Generate a playlist load intent for the playlist manager to follow when the file is downloaded.
                        Intent loadIntent = Audio505814_PlaylistManager.createLoadIntent(this, "Audio505814_playlist.json");
                        playTrackIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Request the download and the autoplay intent.
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, playTrackIntent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, com.bradavik.straykids.bayam.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as a DOWNLOAD intent with AUTOPLAY set and the play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", true);
                            intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Download the selected item without playing it.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // A bound cache service queues the download; otherwise a DOWNLOAD intent
                        // with AUTOPLAY false starts it.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;

            // Cancelling needs the bound cache service, and there is no intent fallback here.
            case 13:
                // Cancel the download of the selected item.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is playing this playlist and the index is
            // playable. The intents carry no index, so they act on the service's current track.
            case 16:
                // Pause the selected item if it's the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                // Stop the selected item if it's the current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                // Reset the saved playback position of the selected item.
                if (playlist != null && audioService != null) {
                    boolean updated = false;
                    // On this screen's own playlist the service also seeks to 0. Otherwise only
                    // the stored progress is reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the cached copy of the selected item.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager is fetched first because onStart registers every receiver
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.bradavik.straykids.bayam.R.string.Audio505814_activity_title);
        // The control bar is inflated from a ViewStub using the music_controls layout before any
        // of its buttons are looked up below.
        ViewStub stub = (ViewStub) findViewById(com.bradavik.straykids.bayam.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.bradavik.straykids.bayam.R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists gets this activity as its click listener, and onClick tells
        // them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.bradavik.straykids.bayam.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so the layout must contain the
        // recycler id.
        recyclerView = (RecyclerView) findViewById(com.bradavik.straykids.bayam.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the label as unset, so the app default is used.
        if (appLabelRes == -1) {
            appLabelRes = AppBranding.getLabelRes(this);
        }
        boolean restoringTrackInfo;
        // The keys read here match the keys written in onSaveInstanceState.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was running, so the screen counts as
            // restoring track info even if the dialog itself was not showing.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the playlist manager idle, an expandable playlist is loaded from its saved file and
        // arrives later by broadcast. A plain playlist is built here from the resource arrays and
        // shown at once.
        if (!Audio505814_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.bradavik.straykids.bayam.R.array.Audio505814_track_types,
                    com.bradavik.straykids.bayam.R.array.Audio505814_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, or any age while restoring track info.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio505814/playlist_946852_714959_505814";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, com.bradavik.straykids.bayam.R.array.Audio505814_track_files,
                        com.bradavik.straykids.bayam.R.array.Audio505814_track_titles,
                        com.bradavik.straykids.bayam.R.array.Audio505814_track_descriptions,
                        com.bradavik.straykids.bayam.R.array.Audio505814_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateListAdapter();
            }
        } else {
            // The manager is already busy, as after a rotation during a load, so no new request is
            // sent. The flags come from the bundle, or are recomputed on a fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.bradavik.straykids.bayam.R.array.Audio505814_track_types,
                        com.bradavik.straykids.bayam.R.array.Audio505814_track_files);
            }
            if (Audio505814_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // The hardware volume keys adjust media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.bradavik.straykids.bayam.R.id.contentAdLayout));
        // The display rotation is recorded when the screen is created.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied now, and onToolbarSwatchReady may apply other colors later.
        applyToolbarColors(-1);
    }

    /**
     * Uses the platform's managed dialogs: each id is created once and reused until removeDialog,
     * and onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch (id) {
            case TRACKINFO_DIALOG:
                // Display a modal dialog with details on the selected track. The contents
                // are filled in by onPrepareDialog().
                trackInfoView = LayoutInflater.from(this).inflate(com.bradavik.straykids.bayam.R.layout.audio_track_info, null);
                // trackInfoView is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))

                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(com.bradavik.straykids.bayam.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the metadata task and removes the dialog, so the
                // next showDialog creates a new one and onPrepareDialog starts a fresh task. With
                // no task running, the dialog is only dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.bradavik.straykids.bayam.R.menu.audio_list_options_menu, menu);
        // When allowed, share is pinned to the toolbar with its icon; otherwise the item is
        // removed.
        if (shareInMenu) {
            MenuItem item = menu.findItem(com.bradavik.straykids.bayam.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.bradavik.straykids.bayam.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.bradavik.straykids.bayam.R.id.share);
        }
        // The refresh item stays only for expandable playlists, and its reference is kept for
        // updateRefreshMenu. A progress request that came before the menu existed is replayed
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.bradavik.straykids.bayam.R.id.refresh);
            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.bradavik.straykids.bayam.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the content ad is loaded into the same
        // container onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.bradavik.straykids.bayam.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running metadata task from later reaching this finished activity
        // through its listener.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This option only ever shows the no-current-track toast here.
            case com.bradavik.straykids.bayam.R.id.goto_current_track:
                Toast.makeText(this, com.bradavik.straykids.bayam.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.bradavik.straykids.bayam.R.id.refresh:
                // The list position is saved before the playlist is rebuilt from resources, and
                // updateListAdapter restores it when the new list arrives.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.bradavik.straykids.bayam.R.id.repeat_mode_all:
                // Repeat options need a playlist; without one the selection falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.bradavik.straykids.bayam.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.bradavik.straykids.bayam.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.bradavik.straykids.bayam.R.id.share: {
                String nowPlaying = "";
                // The service's now-playing text is preferred, even when it comes from another
                // playlist, but the no-track placeholder is skipped and a shareable URI is added
                // after a space. Otherwise buildTrackLabel describes this playlist's current item,
                // and with neither the app label is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(com.bradavik.straykids.bayam.R.string.no_track))) {
                        nowPlaying = getString(com.bradavik.straykids.bayam.R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(com.bradavik.straykids.bayam.R.string.listening_to,
                        AppBranding.getLabel(this, appLabelRes)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case com.bradavik.straykids.bayam.R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the selection is also passed to
                // the superclass after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.bradavik.straykids.bayam.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.bradavik.straykids.bayam.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so that it is there when the screen comes
        // back.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Set up the track info dialog and the progress dialog each time they are shown.
     *
     * @param id     The ID of the dialog that's being updated.
     * @param dialog The dialog instance we're updating.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For track info, each of artist, album, year, stream status and description shows its
        // heading, divider and text only when the value is non-empty; otherwise all three are
        // hidden. The title line gets text in every case, with a fallback string when it is empty.
        switch (id) {
            case TRACKINFO_DIALOG:
                // The fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.title_text);
                    if (title_text != null) {
                        title_text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.bradavik.straykids.bayam.R.string.track_has_no_title));
                    }

                    View artist_heading = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.artist_line);
                    TextView artist_text = (TextView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }

                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }

                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }

                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }

                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.album_heading);
                    View album_line = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.album_line);
                    TextView album_text = (TextView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }

                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }

                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }

                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }

                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.year_heading);
                    View year_line = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.year_line);
                    TextView year_text = (TextView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }

                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }

                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }

                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }

                        if (year_text != null) {
                            year_text.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.shoutcast_line);
                    TextView shoutcast_text = (TextView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }

                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }

                        if (shoutcast_text != null) {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.description_heading);
                    View description_line = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.description_line);
                    TextView description_text = (TextView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }

                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }

                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out. trackInfoScrollY comes from onSaveInstanceState after a
                                // rotation and is 0 for a new dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }

                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }

                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG:
                // Kick off the task getting the metadata for the pending item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For live streams, a status page is requested only when the URI is not the
                    // one that failed last time. Otherwise the item's own fields are shown at
                    // once.
                    if (item.type.isLiveStream()) {
                        // Only query the stream if its status page was not found bad last time.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The task is stored in pendingTask so that cancelling the spinner can
                            // stop it, and its listener later calls showTrackInfo.
                            MetadataTask streamTask = new MetadataTask(new Audio505814StreamListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    // For files and assets, the listener receives tag values. An empty title falls
                    // back to the item's title, the stream status text is blanked and the
                    // description comes from the item.
                    LoadTask.Listener listener = new LoadTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACKINFO_DIALOG);
                        }
                    };
                    // Assets are opened through AssetManager.openFd under the playlist folder.
                    // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; an empty or null folder
                    // uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A list still loading, as after a restart, has no folder yet:
                            // the asset then fails to open and only the item's own fields show.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                // Removing the spinner and showing the info dialog are posted, so
                                // both happen after this onPrepareDialog call has returned.
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        setTrackInfo(item, StreamInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACKINFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Other items are read by URI in a background task.
                    StreamMetadataTask fileTask = new StreamMetadataTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, as after a restore without one, the spinner is closed
                // again.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio checks in the shuffle and repeat submenus are set from the saved preferences
        // each time the menu is shown.
        MenuItem shuffleItem = menu.findItem(com.bradavik.straykids.bayam.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.bradavik.straykids.bayam.R.id.shuffle_mode_off
                        : com.bradavik.straykids.bayam.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.bradavik.straykids.bayam.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = com.bradavik.straykids.bayam.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = com.bradavik.straykids.bayam.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.bradavik.straykids.bayam.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code names the sound type, and the track index comes from pendingTrackIndex
        // because permission results carry no extra data. An empty grantResults array, as when the
        // request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This is the same 3-to-4 mapping as in checkStoragePermissionAndSet().
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the code, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used when opening the write-settings screen. The result code is not used;
        // canWriteSettings is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continues with the storage permission step, which may show its own prompt.
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. A status of EXPANDED expands again,
        // SAVED reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio505814_PlaylistManager.getStatus(this);
            // A playlist expanded but not yet saved while the activity was away is expanded again.
            // A saved one is reloaded if under a day old.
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item whose metadata was being fetched is saved so that onCreate can restart the
        // fetch after a rotation.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog. When the dialog is not showing no
        // value is stored, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.bradavik.straykids.bayam.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep a second bind from starting while one is pending or bound. The START
        // intent with BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then
        // syncs the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bradavik.straykids.bayam.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered through the local broadcast manager only between onStart and
        // onStop, and each filter lists every action its onReceive handles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED");
            filter.addAction("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED");
            filter.addAction("com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED");
            filter.addAction("com.bradavik.straykids.bayam.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradavik.straykids.bayam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The UI may show the reset state until the service connects and refreshes it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio505814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or whose service disconnected, is released too: serviceBinding
        // stays true from bindService until here.
        if (serviceBound || serviceBinding) {
            // Releases both a bound and a pending connection; both flags are cleared so the next
            // onStart binds again.
            unbindService(serviceConnection);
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
        // The views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh indicator and clears progressPending while the screen is stopped.
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar as it is. The text color is passed on, where
        // -1 means take it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.bradavik.straykids.bayam.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.bradavik.straykids.bayam.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.bradavik.straykids.bayam.R.string.Audio505814_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return toolbarHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks whether the given stream address differs from the one whose metadata
     * page failed last time.
     *
     * @param html The stream address to check.
     * @return Returns true if the address is non-null and not the last failed one.
     */
    private boolean isNewHtml(String html) {
        // Null gives false. Example: with lastBadHtml holding U, isNewHtml(U) is false and any
        // other non-null string gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills in the track info fields from the item and, for streams, from the
     * stream metadata.
     *
     * @param item The audio item.
     * @param info Stream metadata, or null or the empty instance if there is none.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String stream;
        // The empty StreamInfo is recognised by reference. With real info, the title becomes the
        // item title, a blank line and the stream title, or just the item title when the stream
        // title is empty. The stream text lists online or offline status, current and unique
        // listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            int metadata_status = info.status != 0 ? com.bradavik.straykids.bayam.R.string.metadata_status_online : com.bradavik.straykids.bayam.R.string.metadata_status_offline;
            stream = new StringBuilder()
                    .append(getString(metadata_status))
                    .append(lineSeparator)
                    .append(getString(com.bradavik.straykids.bayam.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(com.bradavik.straykids.bayam.R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(com.bradavik.straykids.bayam.R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(com.bradavik.straykids.bayam.R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            stream = "";
        }
        trackInfoShoutcast = stream;
        // Artist, album and year are always blanked here; only the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for the given item.
     *
     * @param item The current audio item.
     * @param info Stream metadata, if we have any.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The pending fields are cleared at once, and the dialog work is posted to uiHandler. That
        // handler belongs to the main thread because the activity is created there, so this method
        // may be called from any thread.
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    // The showDialog() function takes care of onCreateDialog()
                    // and onPrepareDialog().
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * This class implements a receiver that is used to listen for
     * broadcast intents from the local audio playback service. It uses
     * them to update the user interface as things change in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events unless the service is playing our playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.bradavik.straykids.bayam.extra.STATE");
                intent.getIntExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);

                // valueOf needs one of the PlaybackState names. After each state the list is
                // redrawn so that row marks follow it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and zeroed progress before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Reset the progress bar to indicate that we've stopped playback.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // A real title is blanked when playback stops, while the placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(com.bradavik.straykids.bayam.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress timer for the new
                        // track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    case Paused:
                        // Start blinking the time text while paused.
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar's progress position.
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    final int sk_position = intent.getIntExtra("com.bradavik.straykids.bayam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sk_position);
                    setCurrentTime(TimeFormat.format(sk_position));
                }
            } else if ("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nextPlaying = intent.getStringExtra("com.bradavik.straykids.bayam.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped, a real title
                // already shown is blanked instead of replaced.
                if (nextPlaying == null || nextPlaying.length() == 0) {
                    nextPlaying = getString(com.bradavik.straykids.bayam.R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.bradavik.straykids.bayam.R.string.no_track))) {
                        nextPlaying = "";
                    }
                }
                setTrackTitle(nextPlaying);
            } else if (!"com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bradavik.straykids.bayam.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing one changes nothing.
                final String error_text = intent.getStringExtra("com.bradavik.straykids.bayam.extra.ERROR_MESSAGE");
                if (error_text != null) {
                    setTrackTitle(error_text);
                }
            }
        }
    }

    /**
     * This class implements a receiver for broadcast intents from the
     * local audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class implements a receiver that is used to listen for
     * broadcast intents from the playlist manager. It uses them to
     * show the loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // In the load branch, assignToService is computed before the playlist field is
            // replaced, because it compares the service with the old playlist. Example: no service
            // gives false; a service with no playlist, or one on the same playlist, gives true;
            // one on another playlist gives false.
            if ("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new playlist if it's bound and not working
                // with a different playlist.
                boolean assignToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio505814_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The saved shuffle and repeat modes override whatever the loaded playlist
                    // carries.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();

                    // Save the new playlist so it's available again later on.
                    savePlaylist();

                    // The check made before the swap decides whether the service is handed the new
                    // object.
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // If the audio service is currently paused, start the progress blinker.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so build it from the resources.
                expandPlaylist();
            } else if ("com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, except that no save happens here, because the
                // expansion request already asked the manager to save.
                boolean assignToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio505814_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateModeIndicators();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The expansion is done, so the progress indicator is no longer needed.
                hideRefreshMenu();
            } else if (!"com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradavik.straykids.bayam.Audio505814.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs action, which ends the refresh indicator. valueOf
                // throws for a status name that is not a PlaylistStatus constant.
                String errorString = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorString);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This class implements a receiver for broadcast intents from the
     * ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bradavik.straykids.bayam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The task used to sync cache items with the data set being used
     * by this instance to populate the track list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. doInBackground dereferences it
         * without a null check, so it must be set before the task runs.
         */
        Audio505814 activity;

        /**
         * Runs on a worker thread and reads the activity's fields directly. It returns whether any
         * cache record changed, and onPostExecute redraws the list on the main thread if so.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isDownloadQueueEnabled();

                // If the current audio service and playlist point to the same
                // playlist set, we're currently playing items out of that playlist.
                if (activity.audioService != null) {
                    // When the service is not on this playlist, a placeholder item is used so that
                    // no row counts as the current track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean currentTrack = audioItem.matches(currentItem);

                        // Only items with a download record are reconciled.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            // A saved item loses its saved mark when caching is off or its file is
                            // gone. Example: with the cache disabled, a saved item gets
                            // setItemSaved(false).
                            if (item.saved) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(item.localPath))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(item.localPath)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }

                            // status is read from the record fetched before the updates above.
                            CacheItem.CacheStatus status = item.status;
                            // Queued items are queued again when the download queue is enabled. A
                            // row marked playing or streaming that is not the service's current
                            // track is set to STOPPED.
                            if (preloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                // Restart downloads that are still queued.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!samePlaylist || !currentTrack)) {
                                // The item is marked as playing but isn't the service's current track.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                updated = true;
                            }
                        }

                        // Mirror the service's playback state on the current track.
                        if (samePlaylist && currentTrack) {
                            AudioCacheService audioCacheService;
                            CacheItem.CacheStatus status;
                            // The current track mirrors the service: playing a file gives PLAYING,
                            // a stream gives STREAMING and paused gives PAUSED. Any other state
                            // leaves the record as it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService = activity.audioCacheService;
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    audioCacheService = activity.audioCacheService;
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService = activity.audioCacheService;
                                status = CacheItem.CacheStatus.PAUSED;
                            }

                            audioCacheService.setItemStatus(uri, status);
                            updated = true;
                        }
                    }
                } else {
                    // Make sure the cached files still exist and update the cache status if not.
                    int playlistSize = activity.playlist.size();
                    // Without a service, only file existence and saved marks are reconciled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.saved) {
                                if (cacheEnabled && activity.isCachedFileAvailable(item.localPath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemSaved(uri, false);
                            } else {
                                if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(item.localPath)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Cancelled tasks and unchanged caches leave the list as it is.
            Boolean updated = (Boolean) result;

            // If anything in the cache state changed, refresh the list.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
