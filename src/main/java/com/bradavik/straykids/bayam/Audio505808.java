package com.bradavik.straykids.bayam;

import android.Manifest;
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

public class Audio505808 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemPlayListener, AudioListAdapter.ItemMenuListener {

    /**
     * File name shared by the load, save and expand requests to the playlist manager.
     */
    private static final String PLAYLIST_FILENAME = "Audio505808_playlist.json";

    int appLabelRes = -1;

    private static final int REQUEST_WRITE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_FOR_ALARM = 3;

    /**
     * -1 means no request is waiting for a permission or settings result.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private Playlist playlist;
    /**
     * Index of the track from the launch intent, or -1 when none is set. Cleared after the first
     * autoplay attempt.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private boolean showShareAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean playlistExpandable;

    private boolean needRefreshAction;

    private boolean progressPending;

    private MenuItem refreshMenuItem;

    private boolean startPlaybackOnLoad;

    private boolean retainingInstance;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private boolean timeBlinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    private AudioCacheControl playerStateHolder;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    private final Handler handler = new Handler();

    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was holding the previous list. If it were computed after the swap, it would
                // compare against the freshly loaded list instead.
                boolean matchesPlaying = (
                                audioService != null &&
                                    (audioService.getPlaylist() == null  || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat and shuffle are read from preferences before the swap and then forced
                // onto the loaded list. The user's last choice wins over whatever modes were
                // stored with the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist saved = Audio505808_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again right away. The expanded branch below relies on
                    // the manager saving after expansion.
                    savePlaylist();
                    if (matchesPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found, so the list is built again from resources.
                expandPlaylistFromResources();
            }
            else if ("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesPlaying = (audioService != null &&
                                (audioService.getPlaylist() == null  || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist saved = Audio505808_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (matchesPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only an expansion error stops the
                // spinner; saving and loading errors leave the screen unchanged.
                String statusString = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    private LocalBroadcastManager localBroadcastManager;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bradavik.straykids.bayam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds a playlist matching this
            // screen's. Playback started from another list therefore never moves these controls.
            // This checks list identity, not whether audio is actually running.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.bradavik.straykids.bayam.extra.STATE");
                intent.getIntExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or names an unknown state, so the
                // sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // After a stop the title is cleared, except when it already shows the
                        // no-track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.bradavik.straykids.bayam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.bradavik.straykids.bayam.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty or missing text falls back to the no-track string, so the title
                    // view is never left blank by this broadcast.
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        // Keeps the title blank after a stop, matching the Stopped handler,
                        // instead of re-showing the old track text.
                        if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bradavik.straykids.bayam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.bradavik.straykids.bayam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private String statusText;

    private static boolean sharedFlag = true;
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown, and the time label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Stops rescheduling once playback ends. updatePlaybackControls starts the
                    // loop again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Both connections rely on the binder being a ServiceBinder holding a reference to the
            // service. The reference can yield null, which the later checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackControls();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist bound = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this list without starting
                // playback.
                if (bound == null || bound.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(bound)) {
                    // When the service already plays a matching list, its instance is adopted so
                    // the current index and playback state shown here are the live ones.
                    playlist = bound;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(bound);
                    }
                }
                // An explicit track from the launch intent takes priority over start-on-load. Both
                // are cleared so autoplay happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio505808_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The state holder is dropped along with the connection.
            playerStateHolder = null;
        }
    };

    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String titleText = track.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = track.artist;
                String albumText = track.album;
                String yearText = track.year;
                boolean haveArtist = (artistText != null && artistText.length() > 0);
                boolean haveAlbum = (albumText != null && albumText.length() > 0);
                boolean haveYear = (yearText != null && yearText.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    // Builds "title (artist, album, year)" from the fields present. For example,
                    // "T (A, B, Y)", or "T (B, Y)" with no artist, "T (Y)" with only a year, and
                    // "T" with none.
                    nowPlayingText = titleText + " (";
                    if (haveArtist) {
                        nowPlayingText += artistText;
                        if (haveAlbum) {
                            nowPlayingText += ", " + albumText;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            nowPlayingText += albumText;
                            if (haveYear) {
                                nowPlayingText += ", " + yearText;
                            }
                        }
                        else if (haveYear) {
                            nowPlayingText += yearText;
                        }
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = titleText;
                }
                // Remote tracks add a space and their URL after the text.
                if (track.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.uri;
                }
            }
            else {
                // Without a title, the URL is used regardless of whether the track is remote.
                String audioFile = track.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The pending code and index are stored first because the dialog, permission and settings
     * callbacks finish the request from them. requestCode also serves as the permission request
     * code.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio505808.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Stops here until onRequestPermissionsResult, which uses the stored index and then
            // clears it.
            return;
        }
        switch (requestCode) {
            case REQUEST_WRITE_FOR_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_FOR_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_FOR_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after a direct success, so a later callback cannot repeat the action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.bradavik.straykids.bayam.Audio505808.PlaylistManager.action.LOAD", null, this,
                Audio505808_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    LoadTask loadTask;
    boolean showingTrackInfo;
    /**
     * Volatile so a value written on another thread is seen here.
     */
    volatile String lastBadHtml;

    private boolean isDifferentFromLastHtml(String html) {
        // False for null. It is true only when the value differs from the last one recorded as
        // bad.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(String path) {
        // False when the cache service is unbound or the path is empty; otherwise checks the file
        // at the service's local path.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist boundPlaylist = audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.checkConsistency();
                // When the bound list is the instance this screen already holds, the new list
                // keeps its own current index. Only a different instance with matching contents
                // has its position carried over.
                if (!boundPlaylist.isSameObject(playlist)) {
                    if (!boundPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other list, so it is left alone and keeps
                        // its own playlist.
                        return;
                    }
                    int index = boundPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(boundPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The bound list's index is reused only while it still points at the item
                        // the service is playing. Otherwise the item is looked up in the new list,
                        // first as the same item and then by URL. When nothing is playing the
                        // index is -1 and no current track is set.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // The index may come from the bound list and be applied to the new one, so it
                    // is checked against the new list's range before use.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state into the new list so rows render as playing or
                // paused straight away.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        loadTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Results may arrive from a background task, so the UI work is posted to the handler
            // created with the activity.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo = "";
                    // Compared by reference to the shared empty instance, which means no stream
                    // details.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
                        int status = info.status;
                        int currentListeners = info.currentListeners;
                        int uniqueListeners = info.uniqueListeners;
                        int peakListeners = info.peakListeners;
                        int streamLimit = info.maxListeners;
                        int bitrate = info.bitrate;
                        // A non-zero status counts as online. The listener and bitrate lines go
                        // into the stream section of the dialog.
                        trackInfo = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamLimit) + lineSeparator +
                                getString(R.string.metadata_bitrate, bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Album, artist and year are cleared so sections left from an earlier track
                    // are hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = trackInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private Toast toast = null;

    private void showToast(String message) {
        // Empty or null messages are skipped. A single Toast is reused so each new message
        // replaces the one shown.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this package only. The
                                // answer arrives in onActivityResult with code 50.
                                intent.setData(Uri.parse("package:com.bradavik.straykids.bayam"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio505808_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            if (infl == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the label has not been resolved yet.
        if (appLabelRes == -1) {
            appLabelRes = AppBranding.getLabelRes(this);
        }
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing info, so the playlist below is
            // reloaded with a zero maximum age.
            if (pendingTrack != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        // Only starts a load when the manager is idle. While it is busy, its broadcasts will
        // deliver the list.
        if (!Audio505808_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio505808_track_types, R.array.Audio505808_track_files);
            if (playlistExpandable) {
                // This becomes 0 when the track info dialog was open.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || isShowingTrackInfo) {
                    maxAge = 0L;
                }
                needRefreshAction = true;
                loadPlaylistIfStale(maxAge);
            }
            else {
                // Lists that need no expansion are built directly from the resource arrays, with
                // no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio505808/playlist_946852_714959_505808";
                Playlist.PlaylistExpander resExpander = expander.withResources(this,
                        R.array.Audio505808_track_files, R.array.Audio505808_track_titles,
                        R.array.Audio505808_track_descriptions, R.array.Audio505808_track_types);
                resExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resExpander.shuffleMode = getShuffleMode();
                resExpander.repeatMode = getRepeatMode();
                resExpander.id = getClass().getName();
                playlist = resExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here. After a restart they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio505808_track_types, R.array.Audio505808_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio505808_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        // -1 means no title colour was found, and the controls keep their background.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    private void applyToolbarColors(int accentColor) {
        // -1 means derive the accent from the toolbar theme. With no toolbar theme, primaryColor
        // keeps its current value, at first 0xdfffffff.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = accentColor =
                        ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = accentColor;
        }
        // Without a toolbar theme the secondary colour equals the primary. Shuffle and repeat use
        // it when turned off.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                // The info entry is offered only when the row has a track.
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Item ids carry the track index. The ringtone entry appears only on devices with a
            // phone radio.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio505808_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position, playback state and current index each time the screen
        // leaves the foreground.
        savePlaybackPositions();
        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before this menu item existed.
            if (progressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                String mediaTitle = "";
                // Prefers the service's current title while it has media, adding the URL for
                // remote tracks. Otherwise it uses this list's current track, or nothing when none
                // is set.
                if (audioService != null && audioService.hasTrack()) {
                    mediaTitle = audioService.getNowPlayingText();
                    if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
                        mediaTitle = getString(R.string.listening_to, mediaTitle);
                    } else {
                        mediaTitle = "";
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (mediaTitle.length() > 0) {
                            mediaTitle += " ";
                        }
                        mediaTitle += currentTrack.uri;
                    }
                    shareText = mediaTitle;
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() == -1) {
                        }
                        else {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            mediaTitle = buildNowPlayingText(currentTrack);
                            shareText = mediaTitle;
                        }
                    }
                }
                // Falls back to a default text so the share intent never carries an empty string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppBranding.getLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                handled = true;
                // Saves the list position first, then forces a fresh expansion from resources.
                savePlaybackPositions();
                expandPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService between this call and onServiceConnected.
        // onStop resets both flags after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playbackIntent = new Intent("com.bradavik.straykids.bayam.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null. onStop unregisters them and sets them back to
        // null, so each start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.bradavik.straykids.bayam.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.bradavik.straykids.bayam.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding. The expand request already asks the
        // manager to save afterwards.
        if (playlistExpandable && !Audio505808_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped here and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            // Cancels a running track info fetch so it does not open a dialog once the activity is
            // gone.
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when opening the write-settings screen. Granting leads
            // on to the storage permission step, and refusing drops the pending request.
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, line and text) is shown only when its text is
                    // non-empty and hidden completely otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descHead = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHead != null) {
                            descHead.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll runs after the dialog has been laid out. It
                                // restores the position saved in onSaveInstanceState, or 0.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHead != null) {
                            descHead.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrack != null) {
                    AudioItem item = pendingTrack;
                    // Live streams get fresh metadata only when their URL differs from
                    // lastBadHtml. Otherwise the dialog opens with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrack = item;
                            AltTrackListener listener = new AltTrackListener(this, item);
                            MetadataTask mdTask = new MetadataTask(listener);
                            loadTask = mdTask;
                            mdTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        AltTrackInfoCallback callback = new AltTrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            loadTask = assetTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String basePath = item.uri;
                                // A list still loading, as after a restart, has no folder yet:
                                // the asset then fails to open and only the item's own fields show.
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "audio" and url "a.mp3" open "audio/a.mp3", and an empty
                                // folder uses the url alone.
                                String url = folder != null && !"".equals(folder) ? folder + "/" + basePath : basePath;
                                // openFd throws IOException for missing or compressed assets. The
                                // catch then clears the pending fetch and posts AltTrackInfoApplyTask
                                // for the item.
                                afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new AltTrackInfoApplyTask(this, item));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask mdTask = new StreamMetadataTask(callback);
                            loadTask = mdTask;
                            mdTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With nothing pending, for example after a restart lost the task, the error
                    // task is posted instead.
                    if (handler != null) {
                        handler.post(new AltTrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inf = LayoutInflater.from(this);
                trackInfoView = inf.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)

                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared on both the button and cancel, so a restart does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog makes the next showDialog build a fresh progress dialog.
                        // The fetch is cancelled so it cannot open the info dialog after the user
                        // gave up.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            // Checks the submenu entry that matches the stored mode.
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Defaults to OFF so an unmatched mode still checks an entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // The key must match exactly the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is up. On restore a missing
        // value reads as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // A list that was already expanded is expanded again; a saved one is reloaded if older
            // than a day.
            PlaylistStatus status = Audio505808_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                    loadPlaylistIfStale(maxAgeMillis);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // This list is handed to the service before play, so the button always plays this
                // screen's list. The index may be -1 when nothing is current.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }
        else
        if (id == R.id.prev) {
            // Routed to the service while it plays this list. Otherwise only the local selection
            // moves and the rows redraw.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours the icon and keeps the drawable already set.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws if the stored name is not a RepeatMode. The fallbacks below run only
            // when the preferences are null.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws if the stored name is not a ShuffleMode. The fallbacks run only when
            // the preferences are null.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio505808));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity. listIndex is written by
        // savePlaybackPositions and restores the list scroll.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            // The pending autoplay runs only if the service is stopped, or is paused on a
            // different list. The request is cleared either way, so it is tried only once.
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                startPlaybackOnLoad = false;
                autoPlayTrack = -1;
            }
            else if (startPlaybackOnLoad) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                startPlaybackOnLoad = false;
            }
        }
    }

    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505808_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio505808/playlist_946852_714959_505808";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist initialPlaylist = expander.build();

        // The manager receives a list carrying only key, modes and id. It is filled from the
        // resource arrays named below and saved when expansion ends.
        Audio505808_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505808_track_files);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505808_track_titles);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505808_track_descriptions);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505808_track_types);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // If the options menu has not been built yet, the request is remembered and
        // onCreateOptionsMenu starts the spinner later. That flag is also saved across restarts.
        progressPending = (refreshMenuItem == null);
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a list matching this one, whether or not audio is running.
        return (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Shows pause only while playing this list; in every other case play is shown. Exactly one
        // of the two buttons is visible.
        if (isPlaying && isPlaylistPlaying()) {
        }
        else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaybackPositions() {
        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        String stateName = playlist.playerState.name();
                        editor.putString("playerState", stateName);
                        // May store -1 when no track is current. commit writes synchronously
                        // before the activity stops.
                        int currentPlaylistTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentPlaylistTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the title so it can be saved as StatusText and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeDisplay) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    void stopTimeBlink() {
        // Restores the time label to visible, since the blinker may have stopped it while hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String timeDisplay) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    private CacheSyncTask syncTask;

    final class CacheSyncTask extends AsyncTask {

        Audio505808 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean savingCachedPodcasts = CacheSettings.isCacheEnabled();
                boolean downloadQueueEnabled = CacheSettings.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String segmentUrl = item.uri;
                            boolean isCurrentItem = item.matches(currentTrack);
                            if (activity.audioCacheService.isDownloaded(segmentUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(segmentUrl);
                                // A saved entry whose file is gone, or any saved entry while
                                // caching is disabled, is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean fileExists = savingCachedPodcasts
                                            && activity.isCachedFilePresent(cacheItem.localPath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(segmentUrl, false);
                                        hasChanges = true;
                                    }
                                }
                                else {
                                    // A downloaded but unsaved entry becomes saved if its file
                                    // exists, otherwise it is reset to NONE.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = savingCachedPodcasts
                                                && activity.isCachedFilePresent(cacheItem.localPath);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemSaved(segmentUrl, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(segmentUrl,
                                                    CacheItem.CacheStatus.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Entries still queued are re-enqueued only when downloadable and
                                // not live.
                                if (downloadQueueEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the current one is turned into STOPPED.
                                    if (!isPlaylistPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(segmentUrl,
                                                CacheItem.CacheStatus.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(segmentUrl,
                                                CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(segmentUrl,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    hasChanges = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(segmentUrl,
                                            CacheItem.CacheStatus.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only file presence is reconciled and play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String segmentUrl = item.uri;
                            if (activity.audioCacheService.isDownloaded(segmentUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(segmentUrl);
                                if (cacheItem.saved) {
                                    boolean fileExists = savingCachedPodcasts
                                            && activity.isCachedFilePresent(cacheItem.localPath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(segmentUrl, false);
                                        hasChanges = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = savingCachedPodcasts
                                                && activity.isCachedFilePresent(cacheItem.localPath);
                                        if (fileExists) {
                                            activity.audioCacheService.setItemSaved(segmentUrl, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(segmentUrl,
                                                    CacheItem.CacheStatus.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean update = (Boolean)result;
            // The list redraws only if an entry changed and the task was not cancelled.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when nothing, or the no-track
                    // text, is displayed. Error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // The progress updater reposts itself every 1000 ms for as long as the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list.
                        // Otherwise just the time label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBarView) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBarView) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505808.PlaylistManager.action.SAVE",
                null, this, Audio505808_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio505808_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist boundPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // This screen's list is reshuffled on every switch to SHUFFLE.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            boundPlaylist = audioService.getPlaylist();
        }
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = mode;
            if (mode != Playlist.ShuffleMode.SHUFFLE) {
            }
            else {
                // The service's list is reshuffled only when its contents differ from this
                // screen's, so a shared list is not shuffled twice.
                boolean contentsChanged = (playlist == null || !boundPlaylist.hasSameOrder(playlist));
                if (contentsChanged) {
                    boundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads first. commit writes
        // synchronously.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Applied to the service and to this list, then stored under REPEAT_MODE, which
            // getRepeatMode reads first.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.bradavik.straykids.bayam.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onItemPlay(final int itemIndex) {
        // Negative indexes mean no row and are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int itemIndex) {
        if (playlist != null) {
            // The current track is set before the service takes the list, so playback starts at
            // it.
            playlist.setCurrentIndex(itemIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? adapter.getItem(itemIndex) : null);
        // Nothing is sent unless the adapter has an item at this index and the service is bound.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            trackTitleView = null;
            // Binding here covers a track chosen before the first connection completed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackControls();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items without a track index are passed on. For this screen's own entries the item id is
        // the track index set in onCreateItemMenu.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids select the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
        // download and play, 12 queue download, 13 cancel download, 19 delete cached file, 14 and
        // 15 play, 16 pause, 17 stop, 18 reset progress.
        int groupId = item.getGroupId();
        boolean intentValid;
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        boolean isSeekable = !selectedItem.type.isLiveStream();
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                else {
                    // Writing system settings is checked first. If it is allowed, the flow goes
                    // straight on to the storage permission; otherwise the system settings screen
                    // is opened first.
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_FOR_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_FOR_RINGTONE, id);
                    }
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                else {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_FOR_NOTIFICATION_SOUND, id);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_FOR_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                else {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(REQUEST_WRITE_FOR_ALARM, id);
                    }
                    else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_FOR_ALARM, id);
                    }
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                else {
                    intentValid = false;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(id);
                        if (currentTrack != null) {
                            shareText = buildNowPlayingText(currentTrack);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppBranding.getLabel(this, appLabelRes));
                            }
                            intentValid = true;
                        }
                        else {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intentValid) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        boolean isSeekable = !selectedItem.type.isLiveStream();
                        // Live streams and non-downloadable items cannot be cached, so the request
                        // is ignored.
                        if (!selectedItem.isCacheable() || !isSeekable) {
                            break;
                        }
                        else {
                            int autoPlayRequestCode = IdGenerator.next();
                            Playlist autoPlayPlaylist = playlist;
                            String autoPlayTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.bradavik.straykids.bayam.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
                            if (autoPlayPlaylist != null) {
                                playIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                            }
                            playIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio505808_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.bradavik.straykids.bayam.extra.TITLE", autoPlayTitle);
                            }
                            // Two separate request codes from IdGenerator keep the play and
                            // playlist-load PendingIntents distinct. PendingIntents that share a
                            // request code and an equal intent are reused, and extras are ignored
                            // in that comparison.
                            Intent playlistLoadIntent = Audio505808_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            playIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                    autoPlayRequestCode, playIntent, 0);
                            // Downloads and then autoplays the track through the PendingIntent.
                            // With the cache service unbound, the same request goes out as a
                            // DOWNLOAD intent instead.
                            if (pendingPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false,
                                            true, pendingPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", true);
                                    intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        boolean isSeekable = !selectedItem.type.isLiveStream();
                        if (!selectedItem.isCacheable() || !isSeekable) {
                            break;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop are sent only when the service holds this list and the chosen
                // track is playable, so another list's playback is never stopped from here.
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(id)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(id)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Progress is reset in the player only when this list is loaded there. The
                    // cached progress is reset whenever the cache service is bound, and the list
                    // redraws only if something was reset.
                    boolean applyToService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(id);
                    boolean progressReset = false;
                    if (applyToService) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSystemSettings() {
        boolean writeSettings;
        // Settings.System.canWrite exists from API 23. Earlier versions have no runtime check, so
        // writing is treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        else {
            writeSettings = true;
        }
        return  writeSettings;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE disables the
        // ringtone option.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int itemIndex, int soundType) {
        // Stops with a message when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(itemIndex) ?
                    playlist.getItem(itemIndex) : null);
            if (item != null) {
                // Live streams cannot become a ringtone, notification or alarm sound. A ringtone
                // also needs a phone-capable device.
                if (!item.type.isLiveStream()) {
                    if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int resId = R.string.ringtone;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types above; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible while playback
            // is paused.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as denied.
        boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case REQUEST_WRITE_FOR_RINGTONE:
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_FOR_NOTIFICATION_SOUND:
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_FOR_ALARM:
                if (granted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
