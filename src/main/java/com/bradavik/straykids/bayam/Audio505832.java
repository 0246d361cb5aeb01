/*
 * Runs an audio list screen: a RecyclerView of playlist rows above a control strip (play, pause,
 * previous, next, seek bar, time labels, shuffle and repeat indicators) that mirrors a bound
 * AudioService. The playlist is built from resource arrays or, when expandable, is loaded, saved
 * and expanded by Audio505832_PlaylistManager through service intents, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Commands reach the player as service intents, and
 * AudioServiceReceiver feeds state, position and title back. onStart binds and registers the
 * receivers; onStop saves, unbinds and unregisters them. Shuffle and repeat persist in shared
 * preferences, and row menus add downloads, sound setting, sharing and a track info dialog.
 */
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
 * Acts as the click listener for the control strip and as the adapter's play and row-menu callback
 * target; refreshAdapter passes this activity into AudioListAdapter for all three roles.
 */
public class Audio505832 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemPlayListener, AudioListAdapter.ItemMenuListener {
	/**
	 * Written by saveListState into the activity's own preferences, holding the playlist's player
	 * state name and its current index.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * One file name shared by load, save, expand and the load intent nested in the
	 * download-and-play PendingIntent, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio505832_playlist.json";
	/**
	 * Chosen as the active cache file as soon as the cache service connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String LIST_INDEX_KEY = "listIndex";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate to restore the status
	 * line, the track info dialog and the refresh flags after recreation.
	 */
	static final String STATUS_TEXT_KEY = "StatusText";
	static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * fills it in every time it is shown.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GET_TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * the parent screen.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean sFirstRun = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether a newer title may replace it, and it
	 * is saved across recreation.
	 */
	private String statusText;
	private CacheSyncTask syncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * Set by startRefresh when the refresh item is not in the menu yet, so onCreateOptionsMenu can
	 * expand the spinner once the item exists; also carried through the instance bundle.
	 */
	private boolean refreshProgress;
	/**
	 * When false the refresh item is removed from the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True when the resource arrays describe a playlist that must go through the playlist manager
	 * instead of being built in place; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the service and the playlist are ready; the
	 * connection callback and refreshAdapter each consume it at most once.
	 */
	private boolean autoStartPending;
	/**
	 * Raised when the framework asks for a non-configuration instance, which happens during a
	 * configuration change, and lowered again in onPause.
	 */
	private boolean changingConfig;
	private int toolbarColor;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppBranding, and the share messages use
	 * it for their fallback app label.
	 */
	int appLabelRes = -1;
	/**
	 * Action group and row waiting on a permission or settings answer; -1 in both means nothing is
	 * pending. Every decline, cancel and completed grant path resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint colors start at a fixed constant and are replaced by applyColors, first from onCreate
	 * and again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is raised before bindService and serviceBound in the connection callback, so
	 * onStart never issues a second bind while one is outstanding; onStop unbinds when either flag
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Track info dialog state, filled by showTrackInfo, read by onPrepareDialog and carried
	 * through the instance bundle so the dialog reopens with the same content and scroll offset.
	 */
	boolean showingTrackInfo;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	/**
	 * Inflated track info layout; onPrepareDialog fills its fields and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View infoView;
	/**
	 * Item whose track info is being fetched; while it is set the progress dialog is expected, and
	 * it is parcelled into the bundle so the fetch can start again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Background task fetching track info; cancelled on destroy and when the progress dialog is
	 * cancelled.
	 */
	LoadTask loadTask;
	/**
	 * A live stream URL equal to this value skips the metadata fetch in onPrepareDialog and shows
	 * empty stream info instead; volatile makes each write visible to any thread that reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * Phase of the time-label blink, flipped on every blinkTimer tick.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Activities are constructed on the main thread, so this handler posts to the main looper;
	 * showTrackInfo and the asset and error paths of the info dialog post their UI work through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; the connection
	 * callback or refreshAdapter plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	//  Context menu groups; the first three also serve as permission request codes.
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION = 2;
	private static final int ACTION_SET_ALARM = 3;
	private static final int ACTION_SHARE = 4;
	/**
	 * Further row action groups decoded by onContextItemSelected; onCreateItemMenu here adds only
	 * track info, the three sound actions and share.
	 */
	private static final int ACTION_TRACK_INFO = 6;
	private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_DOWNLOAD = 12;
	private static final int ACTION_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_PLAY = 14;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_RESTART = 18;
	private static final int ACTION_DELETE_DOWNLOAD = 19;

	/**
	 * Connects the activity to AudioService and reconciles the playlist the service holds with the
	 * one shown here before running any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder carries a reference to the service; the result of get() is checked for
			// null before each use below.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first so they show what the service is already doing before
			// the playlist handling below.
			refreshPlayer();
			// A service paused on this playlist calls stopBlink, which starts blinkTimer so the
			// time label flashes.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}
			//  If this is a newly-started service, the current
			//  playlist may have changed.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays an equivalent playlist, the service's
					// instance replaces ours so the list and the player share one current index
					// and state; a different non-empty service list is left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setPlayOnLoad(false);
						AudioListAdapter adapter =(AudioListAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
			    	// If there is no current playlist,
			    	// set this one.  
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayOnLoad(false);
				}
				// A track supplied by the launching intent outranks the plain first-track request;
				// both flags are cleared after playing so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0) {
		        	playTrack(autoPlayTrack);
		        	autoPlayTrack = -1;
		        	autoStartPending = false;
		        }
		        else if (autoStartPending) {
		        	playTrack(0);
		        	autoStartPending = false;
		        }
			}
			// Indicators are repainted from the stored preferences on every connection, even when
			// no playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	/**
	 * Holds the cache service used by the sync task and the row download actions; while it is
	 * unbound those actions fall back to startService intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own cache file as soon as
			// the binding exists.
			cacheService.selectFile(CACHE_FILENAME);
			cacheService.preloadFile("Audio505832_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Clears the bound flag and the control handle; the cacheService field itself stays
			// assigned.
			cacheBound = false;
			cacheControl = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheControl cacheControl;

	/**
	 * Ticks the seek bar and elapsed time once a second. It reposts itself only while the service
	 * reports playing, so a pause or a seekBar cleared by onStop ends the chain, and refreshPlayer
	 * starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
		    	int position = audioService.getPosition();
		    	String timeString;
		    	// A position of -1 means the service has none; the bar still receives -1 and the
		    	// label shows 0:00.
		    	if (position != -1) {
		    		seekBar.setProgress(position);
		    		timeString = TimeFormat.format(position);
		    	}
		    	else {
		    		seekBar.setProgress(position);
		    		timeString = "0:00";
		    	}
		        setCurrentTime(timeString);
		        if (audioService.isPlaying()) {
		        	seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
		        }
			}
		}
	};

	/**
	 * Listens for the two SetRingtoneService results registered for it in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.bradavik.straykids.bayam.SetRingtoneService.ERROR".equals(action)) {
	        }
		}
	}

	/**
	 * Handles playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * missing saved playlist triggers expansion, and an expand error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before the playlist is replaced, because afterwards the comparison
	        	// would be against the new list; a service without a playlist also counts as
	        	// playing this one.
	        	boolean isPlayingPlaylist = audioService != null &&
	        		(audioService.getPlaylist() == null ||
	        		audioService.getPlaylist().isSamePlaylist(playlist));
	        	// Modes come from preferences before the swap, so the loaded list keeps the user's
	        	// current shuffle and repeat rather than whatever was stored with it.
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Audio505832_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Aligns the new list with the service's current item and playback state
					// before the adapter and indicators redraw from it.
					syncPlaylistState(playlist);
			        refreshAdapter();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
			        // The loaded list is saved back at once; the expanded branch skips this
			        // because its request already asks the manager to save after expanding.
			        savePlaylist();
			        if (isPlayingPlaylist) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			        }
					refreshPlayer();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
				}
	        }
	        else if ("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// No saved playlist could be read, so the list is rebuilt from the resource
	        	// arrays.
	        	expandPlaylist();
			} else if ("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//  The playlist needs to be received and remembered.
				boolean isPlayingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Audio505832_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistState(playlist);
			        refreshAdapter();
			        updateShuffleIndicator(getShuffleMode());
			        updateRepeatIndicator(getRepeatMode());
			        if (isPlayingPlaylist) {
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			        }
				}
	        	// The spinner stops whether or not an expanded playlist was handed over.
	        	stopRefresh();
			} else if ("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// The status arrives as an enum name; valueOf throws IllegalArgumentException for
	        	// a name PlaylistStatus does not have.
	        	String statusName = intent.getStringExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.STATUS");
	        	if (statusName != null) {
		        	PlaylistStatus status = PlaylistStatus.valueOf(statusName);
		        	switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
		        			// Only an expand failure ends the refresh spinner; load and save
		        			// failures change nothing on screen.
		        			stopRefresh();
							break;
						}
		        	}
	        	}
			}
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service is on this screen's
	 * playlist, so playback started from another playlist never changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
	        if ("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED".equals(action)) {
	        	String stateName = intent.getStringExtra("com.bradavik.straykids.bayam.extra.STATE");
	        	intent.getIntExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
               	// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
               	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
               	switch (state) {
					// Preparing shows the pause button, the new title and a zeroed position, and
					// stops the blink.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
				        startBlink();
				    	if (seekBar != null) {
				    		seekBar.setProgress(0);
				    	}
				        setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						// The seekBar field may still be empty here, so it is looked up before
						// being zeroed.
						if (seekBar == null) {
		    				seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
			    		if (seekBar != null) {
			    			seekBar.setProgress(0);
			    		}
	        	        setCurrentTime("0:00");
					    updatePlayButtons(false);
				        startBlink();
				        // The title is blanked unless it already shows the no_track text.
				        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				        	setTrackTitle("");
				        }
						break;
					}
					case Playing: {
						// A full refresh reloads duration and position and restarts
						// progressRunnable.
						refreshPlayer();
					    updatePlayButtons(true);
				        startBlink();
						break;
					}
					case Paused: {
		               	updatePlayButtons(false);
				        stopBlink();
						break;
					}
               	}
	        	// Rows redraw after every state change so their per-item state follows the player.
	        	RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
	        else if ("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
					// A missing SEEK_POSITION extra means position 0.
					int seekTo = intent.getIntExtra("com.bradavik.straykids.bayam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormat.format(seekTo));
	    		}
			} else if ("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bradavik.straykids.bayam.extra.NOW_PLAYING_TEXT");
	        	// Empty text shows no_track; while stopped, a real title is blanked if the current
	        	// title is anything other than no_track, matching the Stopped branch.
	        	if (text == null || text.length() == 0) {
	        		text = getString(R.string.no_track);
	        	}
	        	else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
	        		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			text = "";
	        		}
	        	}
	        	setTrackTitle(text);
			} else if ("com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bradavik.straykids.bayam.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.bradavik.straykids.bayam.extra.ERROR_MESSAGE");
				if (message != null) {
		        	setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the service is playing. owner must be set before execute, because every step reads
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio505832 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void ... params) {
			boolean itemChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// With caching disabled keepFile is false, so exists is false for every item:
				// saved items lose their saved flag and downloaded ones fall back to NONE.
				boolean keepFile = CacheSettings.isCacheEnabled();
				// When set, items still marked QUEUED are enqueued again further down.
				boolean removeQueued = CacheSettings.isDownloadQueueEnabled();
				if (owner.audioService != null) {
					boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// The empty item matches no row, so no row counts as current when the service
					// is on another playlist.
					AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// A saved item whose local file is gone loses its saved flag.
								if (cacheItem.saved) {
									boolean exists = keepFile && owner.cacheService != null && cacheItem.localPath != null &&
										cacheItem.localPath.length() > 0 && new File(owner.cacheService.getLocalPath(cacheItem.localPath)).exists();
									if (!exists) {
										owner.cacheService.setItemSaved(url, false);
										itemChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A finished download not yet marked saved is marked saved if
									// its file exists and reset to NONE otherwise; either way its
									// row must redraw.
									boolean exists = keepFile && owner.cacheService != null && cacheItem.localPath != null &&
										cacheItem.localPath.length() > 0 && new File(owner.cacheService.getLocalPath(cacheItem.localPath)).exists();
									if (exists) {
										owner.cacheService.setItemSaved(url, true);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
									itemChanged = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are re-enqueued only when cacheable and not live
								// streams, the same rule the row download actions apply.
								if (removeQueued && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.cacheService.enqueueDownload(item.uri);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current item becomes STOPPED. Example: service
									// streaming row 1, row 0 still PLAYING from before; row 0
									// becomes STOPPED here and row 1 STREAMING just below.
									if (!isPlayingPlaylist || !isCurrentItem) {
										owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
										itemChanged = true;
									}
								}
							}
							// The current item's status follows the service; when it is neither
							// playing nor paused its status is left as it was.
							if (isPlayingPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
									}
									itemChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the disk checks run; playback statuses are left
					// untouched.
					int n = owner.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								if (cacheItem.saved) {
									boolean exists = keepFile && owner.cacheService != null && cacheItem.localPath != null &&
										cacheItem.localPath.length() > 0 && new File(owner.cacheService.getLocalPath(cacheItem.localPath)).exists();
									if (!exists) {
										owner.cacheService.setItemSaved(url, false);
										itemChanged = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean exists = keepFile && owner.cacheService != null && cacheItem.localPath != null &&
										cacheItem.localPath.length() > 0 && new File(owner.cacheService.getLocalPath(cacheItem.localPath)).exists();
									if (exists) {
										owner.cacheService.setItemSaved(url, true);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
									itemChanged = true;
								}
							}
						}
					}
				}
			}
        	return itemChanged;
		}

		@Override
		protected final void onPostExecute(Boolean itemChanged) {
			// Rows redraw only when something changed and the task was not cancelled, which onStop
			// does.
			if (!isCancelled() && itemChanged.booleanValue()) {
				if (owner.recycler != null) {
					RecyclerView.Adapter adapter = owner.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio505832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always yields audio_event: the fixed tag lowercased plus a suffix.
	 */
	private static String getEventName() {
		String eventNameTag = "Audio";
		return eventNameTag.toLowerCase() + "_event";
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences,
	 * which stores the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.bradavik.straykids.bayam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences always answer, defaulting to SEQUENTIAL, so the playlist and service fallbacks
	 * apply only if getPrefs returns null; valueOf throws on an unknown stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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

	/**
	 * Applies a shuffle mode to the local list, then the service's list, then the indicator and
	 * preferences; the local list is shuffled first so the service list can be compared against
	 * its new order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		//  Make sure we set the shuffle list before recording the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = true;
				if (playlist != null) {
					// The service list is shuffled only when its order differs from the freshly
					// shuffled local list.
					needShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
    			ed.putString("PLAYLIST_MODE", mode.name());
    			// commit writes synchronously, so the next getShuffleMode already returns the new
    			// mode.
    			ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			// Menu choices pass null and stay silent; indicator taps pass a message and get a
			// toast.
			showToast(message);
		}
	}

	/**
	 * Only SHUFFLE tints the button with the active color and keeps its current drawable; the
	 * other modes reset it to the plain icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getShuffleMode: preferences default to OFF, and the other fallbacks apply
	 * only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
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

	/**
	 * Pushes the repeat mode to the service first, then to the local list, the indicator and
	 * preferences, toasting only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
    			ed.putString("REPEAT_MODE", mode.name());
    			ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks the icon by mode, the single-repeat icon for ONE_TRACK and the plain one otherwise,
	 * tinted active for any mode but OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color;
			switch (mode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * When both buttons exist exactly one is shown; pause appears only while playing on this
	 * playlist, so playback started elsewhere leaves play visible here.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlayingAudio = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (isPlayingAudio) {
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
        	if (isPlayingAudio) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * statusText is updated even if the view cannot be found yet, so saved state and later
	 * comparisons still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
    	if (titleView != null) {
    		titleView.setText(title);
    	}
	}

	/**
	 * Caches the view on first use; unlike titleView and seekBar, onStop does not clear it.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
    	if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
    	if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Full resync of the controls from the service. The seek bar is looked up fresh each time
	 * because onStop clears it. When the service is not on this playlist, everything returns to
	 * the empty state and the time label stops blinking.
	 */
	private void refreshPlayer() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
		    		seekBar.setMax(audioService.getDuration());
			        // The service title replaces the shown one only when the view was not looked
			        // up yet or the title is unset or no_track, so an error message from a
			        // broadcast survives a refresh.
			        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				        setTrackTitle(audioService.getNowPlayingText());
			        }
			    	int position = audioService.getPosition();
			    	String timeString;
			    	if (position != -1) {
			    		seekBar.setProgress(position);
			    		timeString = TimeFormat.format(position);
			    	}
			    	else {
			    		seekBar.setProgress(0);
			    		timeString = "0:00";
			    	}
			        setCurrentTime(timeString);
	    			int duration = audioService.getDuration();
	    			if (duration != -1) {
	        	        setTotalTime(TimeFormat.format(duration));
	    			}
	    			else {
	        	        setTotalTime("0:00");
	    			}
			        if (audioService.isPlaying()) {
		        		// Starts the one-second progress chain; progressRunnable keeps it going
		        		// while playing.
		        		seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
		        	}
				}
				else {
	    			seekBar.setProgress(0);
				}
		    	// A new listener replaces the previous one on every refresh.
		    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    		@Override
		    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				// Only user drags seek; the code's own setProgress calls also fire this
	    				// callback and are ignored here.
	    				if (fromUser) {
	    					if (audioService != null) {
			    				if (isPlayingPlaylist()) {
				    				audioService.seekTo(progress);
				    			}
				    	        // The label follows the drag whenever a service exists, even if
				    	        // the seek was not sent because the service is on another
				    	        // playlist.
				    	        setCurrentTime(TimeFormat.format(progress));
	    					}
	    				}
		    		}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
                });
                updatePlayButtons(audioService.isPlaying());
		    }
    		else {
                // Not on this playlist: controls return to empty, and startBlink stops blinkTimer
                // so the zeroed label stays visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
		        setTrackTitle(getString(R.string.no_track));
                startBlink();
		    	RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
		    }
    	}
	}

	//  Aligns the state of the service's playlist with a newly loaded playlist.
	private void syncPlaylistState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkConsistency();
				// When the service still holds our current list instance, only the playback state
				// below is copied; otherwise the service list must describe the same playlist or
				// nothing changes.
				if (!current.isSameObject(playlist)) {
					// A different playlist is left entirely alone: the service keeps its list and
					// is not handed the new one.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The index is recomputed when the service list has none or it does not point
					// at the item actually playing; lookup tries the item, then its URL. Example:
					// the playing item now sits at 4 in the new list, so indexOf returns 4 and
					// that becomes current.
					if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An item found in neither way leaves index at -1, which is rejected, so the
					// new list keeps its loaded current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state before the handover for any service list that passed
				// the checks above.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Adapter row tap; negative positions are ignored before a track is started.
	 */
	@Override
	public final void onItemPlay(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each tick shows or hides the time label and flips blinkOn; starting from false, the first
	 * tick hides it. Ticks do nothing until the label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
    	    	blinkOn = !blinkOn;
			}
		}
    });

	/**
	 * Stops the blink, leaving the time label visible; only when the time label exists.
	 */
	void startBlink() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Starts blinkTimer so the time label toggles; called when playback is paused on this
     * playlist.
     */
    void stopBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.start();
    	}
    }

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
	 * restores the saved scroll row and runs any pending autoplay against the bound service.
	 */
	void refreshAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio505832));
		}
		else {
			AudioListAdapter adapter =(AudioListAdapter)recycler.getAdapter();
			if (adapter != null) {
	    		adapter.setPlaylist(playlist);
			}
		}
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
    		// Row stored by saveListState; 0 when nothing was stored.
    		int index = prefs.getInt(LIST_INDEX_KEY, 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(index);
    		}
        }
        if (playlist != null) {
        	if (audioService != null) {
           		if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay fires here only while the service is stopped or paused on another
					// playlist; the request is cleared whether or not it played.
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
           		}
           		else if (autoStartPending) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
					autoStartPending = false;
           		}
        	}
        }
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist's player
	 * state and current index.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only with a service and a playlist that the service regards as the same as its own.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables the
	 * ringtone options.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M there is no separate write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Records the pending action, then asks the user; OK opens the system write-settings screen
	 * for this package with request code 50, whose result onActivityResult turns into the storage
	 * permission step. Any other answer or a cancel drops the pending action.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	                switch(which){
		                case DialogInterface.BUTTON_POSITIVE:
		                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                    intent.setData(Uri.parse("package:com.bradavik.straykids.bayam"));
		                    startActivityForResult(intent, 50);
		                    break;
						case DialogInterface.BUTTON_NEGATIVE:
		                    pendingType = -1;
		                    pendingPosition = -1;
		                    break;
		                default:
		                    pendingType = -1;
		                    pendingPosition = -1;
		                    break;
	                }
				}
		    },
		    new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	                pendingType = -1;
	                pendingPosition = -1;
				}
		});
	}

	/**
	 * Second step of setting a sound. Without storage permission it either explains first or
	 * requests at once, using the action group as request code; with permission it sets the sound
	 * immediately and clears the pending action.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
	                        switch(which){
		                        case DialogInterface.BUTTON_POSITIVE:
			                        ActivityCompat.requestPermissions(Audio505832.this,
                            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            			pendingType);
		                            break;
								case DialogInterface.BUTTON_NEGATIVE:
		                            pendingType = -1;
		                            pendingPosition = -1;
		                            break;
		                        default:
		                            pendingType = -1;
		                            pendingPosition = -1;
		                            break;
	                    	}
						}
				    },
				    new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
	                    	pendingType = -1;
	                    	pendingPosition = -1;
						}
				});
            }
			else {
				ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
		}
		else {
			switch (type) {
				case ACTION_SET_RINGTONE: {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case ACTION_SET_NOTIFICATION: {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ACTION_SET_ALARM: {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Inflates the options menu, pins share as an always-shown icon or removes it, and keeps the
	 * refresh item only for refreshable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a spinner requested before the menu existed.
			if (refreshProgress) {
				startRefresh();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
        		handled = true;
        		break;
        	}
			// Builds the share text from the service's track when it has one, otherwise from the
			// list's current item. Example: now-playing text T and a shareable item give the
			// listening_to line for T, a space, then the item's URI.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, text);
					}
		        	AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item.uri;
					}
				}
				else if (playlist != null) {
					// Without a track in the service, the list's item is used only when one is
					// selected.
					if (playlist.getCurrentIndex() != -1) {
			        	AudioItem item = playlist.getCurrentItem();
						message = nowPlayingText(item);
					}
				}
				if (message.length() == 0) {
					// When neither source gave text, the message names the app instead.
					message = getString(R.string.listening_to, AppBranding.getLabel(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
        		handled = true;
        		break;
        	}
        	case R.id.stop: {
        		if (audioService != null) {
					// Stop is sent as a service intent built from the service's own stop action
					// and class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
        		handled = true;
        		break;
        	}
			// Shuffle menu choices pass no toast message.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	}
			// Repeat choices apply only with a playlist loaded; otherwise the item goes on to the
			// superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
	        		handled = true;
				}
        		break;
        	}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        		handled = true;
				}
        		break;
        	}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        		handled = true;
				}
        		break;
        	}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
        		break;
        	}
        }
        return handled ? handled : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Builds a row's context menu with the action as group id and the row as item id, which
	 * onContextItemSelected decodes.
	 */
	@Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {
		// Rows outside the playlist get no entries; a null item at a valid row keeps the sound and
		// share entries under a generic header.
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
	            menu.setHeaderTitle(item.title);  
    	        menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);  
            }
	        // The ringtone entry also needs telephony; notification, alarm and share depend only
	        // on their allow flags.
	        if (allowRingtone && hasTelephony()) {
    	        menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
	        }
    	    if (allowNotification) {
        	    menu.add(ACTION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
	        }
    	    if (allowAlarm) {
        	    menu.add(ACTION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
    	    if (allowShare) {
        	    menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
        	}
        }
	}

	/**
	 * Dispatches row actions by group id; -1 items and unknown groups go to the superclass, and
	 * every other case reports the item handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case ACTION_PLAY:
			// Group 15 takes the same path as ACTION_PLAY.
			case 15: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
        		break;
        	}
			case ACTION_STOP: {
				// Stop and pause act only on this playlist's service and playable rows;
				// startPosition and play-on-load are reset before the intent.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isPlayable(position)) {
						audioService.startPosition = 0;
						audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            		}
        		}
				break;
			}
			case ACTION_PAUSE: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isPlayable(position)) {
                    	audioService.startPosition = 0;
                    	audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               		}
        		}
				break;
			}
			// Restart seeks to 0 when the row belongs to the service's playlist and clears the
			// row's stored progress; for other rows only the progress is cleared, which needs the
			// cache service.
			case ACTION_RESTART: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    	audioService.startPosition = 0;
                    	audioService.setPlayOnLoad(false);
                    	audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
        				changed = true;
               		}
               		else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
        				changed = true;
               		}
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
        		}
				break;
			}
			case ACTION_DOWNLOAD: {
				if (playlist != null) {
      		    		AudioItem item = playlist.getItem(position);
					// Only cacheable, non-live items download; without a bound cache service an
					// AudioCacheService intent with AUTOPLAY false is started instead.
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(item.uri);
                		}
	        			else {
		        	    	Intent intent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            		intent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", item.uri);
		            		intent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", false);
                			startService(intent);
	        			}
               		}
        		}
				break;
			}
			// Downloads, then plays: a PLAY intent for this row with its playlist id, the manager
			// prefix, the title and a PendingIntent that reloads the stored playlist is wrapped in
			// a PendingIntent handed to the cache service.
			case ACTION_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
      		    		AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next(),
						// so the autoplay intent and the nested load intent are kept apart.
						int nextId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent autoPlayIntent = new Intent("com.bradavik.straykids.bayam.audio.action.PLAY", null, this, AudioService.class);
	        			autoPlayIntent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", position);
	        			autoPlayIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							autoPlayIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoPlayIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_MANAGER_PREFIX", Audio505832_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.bradavik.straykids.bayam.extra.TITLE", title);
						}
						Intent loadIntent = Audio505832_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            			autoPlayIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYLIST_LOAD_INTENT",
            				PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		        		PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, nextId, autoPlayIntent, 0);
						// A null PendingIntent means playback cannot be scheduled, so the user
						// gets an error toast instead.
						if (autoPlayPendingIntent != null) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri, false, true, autoPlayPendingIntent);
                			}
            				else {
	                    		Intent downloadIntent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            		downloadIntent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", item.uri);
			            		downloadIntent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY", true);
			            		downloadIntent.putExtra("com.bradavik.straykids.bayam.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    			startService(downloadIntent);
            				}
							getEventName();
							getActivityTitleForAnalytics();
            			}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
               		}
        		}
				break;
			}
			case ACTION_CANCEL_DOWNLOAD: {
				// Cancelling has no intent fallback, so it needs the bound cache service.
				if (playlist != null && cacheService != null) {
      		    		AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
               		}
        		}
				break;
			}
			case ACTION_DELETE_DOWNLOAD: {
				if (playlist != null) {
      		    		AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
                		}
            			else {
	                    	Intent deleteIntent = new Intent("com.bradavik.straykids.bayam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            		deleteIntent.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", item.uri);
                			startService(deleteIntent);
            			}
               		}
        		}
				break;
			}
			// Setting a sound has two steps, write-settings access first and storage permission
			// second; each step keeps the action and row in pendingType and pendingPosition.
			case ACTION_SET_RINGTONE: {
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(ACTION_SET_RINGTONE, position);
					}
					else {
						requestWriteSettings(ACTION_SET_RINGTONE, position);
					}
				}
				break;
			}
			case ACTION_SET_NOTIFICATION: {
				if (allowNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(ACTION_SET_NOTIFICATION, position);
					}
					else {
						requestWriteSettings(ACTION_SET_NOTIFICATION, position);
					}
				}
				break;
			}
			case ACTION_SET_ALARM: {
				if (allowAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(ACTION_SET_ALARM, position);
					}
					else {
						requestWriteSettings(ACTION_SET_ALARM, position);
					}
				}
				break;
			}
			case ACTION_TRACK_INFO: {
				if (playlist != null) {
				    AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						// onPrepareDialog for the progress dialog starts the fetch for
						// pendingItem.
						pendingItem = item;
						showDialog(GET_TRACK_INFO_PROGRESS_DIALOG_ID);
					}
               	}                		
				break;
			}
			case ACTION_SHARE: {
				if (allowShare) {
					Intent intent = null;
					if (playlist != null) {
		        		AudioItem item = playlist.getItem(position);
						if (item != null) {
							String message = nowPlayingText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppBranding.getLabel(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
        			}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Builds the screen: inflates the control strip, wires the buttons and list, restores dialog
	 * and refresh state, then obtains the playlist by loading, by an in-place build, or by waiting
	 * on a busy manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio505832_activity_title);
        // The control strip comes from a ViewStub; the stub is hidden if inflation returns null.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
			prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
			nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
        }
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appLabelRes == -1) {
            appLabelRes = AppBranding.getLabelRes(this);
        }
       	boolean infoPending;
		// Restores the track info fields, the status line and the refresh flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			infoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
    		showingTrackInfo = infoPending;
   			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
   			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
   			if (pendingItem != null) {
   				// A saved pendingItem means info was still loading, which also counts as the info
   				// dialog pending.
   				infoPending = true;
   			}
   			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
   			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
   			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
   			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
   			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
   			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
    		infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
   			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
   			if (statusText != null) {
   				setTrackTitle(statusText);
			}
   			refreshProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
   			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
   			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}
		else {
			infoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoStartPending starts cleared for each creation.
		autoStartPending = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file,
		// accepting a copy up to a day old, or with age 0 while the info dialog is pending; other
		// playlists are built straight from the resource arrays.
		if (!Audio505832_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio505832_track_types, R.array.Audio505832_track_files);
  			if (playlistExpandable) {
  				needRefresh = true;
  				loadPlaylist(!showingTrackInfo && !infoPending ? DateUtils.DAY_IN_MILLIS : 0L);
  			}
  			else {
  				// The in-place build uses the same path, source and id as the skeleton
  				// expandPlaylist hands the manager.
  				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
  				expander.path = "Audio505832/playlist_946852_714959_505832";
  				Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio505832_track_files,
	        		R.array.Audio505832_track_titles, R.array.Audio505832_track_descriptions, R.array.Audio505832_track_types);
  				resources.source = Playlist.PlaylistSource.AUTOMATIC;
  				resources.shuffleMode = getShuffleMode();
  				resources.repeatMode = getRepeatMode();
  				resources.id = getClass().getName();
  				playlist = resources.build();
				refreshAdapter();
  			}
		}
		else {
			// The manager is busy: a fresh start only works out whether the list is expandable, a
			// running expansion shows the spinner, and the result arrives later as a broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio505832_track_types, R.array.Audio505832_track_files);
   				needRefresh = playlistExpandable;
			}
			if (Audio505832_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyColors to derive the tint from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Control strip clicks; each player command is a service intent built from the service's own
	 * action names and class.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
		    	case R.id.play: {
		    		if (audioService != null) {
                		// Play always hands this playlist to the service and plays its current
                		// index, or 0 without a playlist, taking over whatever list the service
                		// had.
                		audioService.setPlaylist(playlist);
	                	audioService.startPosition = 0;
			        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        	intent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			        	intent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
		        		startService(intent);
		        		getEventName();
		        		getActivityTitleForAnalytics();
		    		}
		    		break;
		    	}
		    	case R.id.pause: {
		    		if (audioService != null) {
		    	    	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		        	}
		    		break;
		    	}
		    	case R.id.stop: {
		    		if (audioService != null) {
		    	    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    		}
		    		break;
		    	}
		    	case R.id.prev: {
		    		// With the service on another playlist, previous and next only move this
		    		// list's current index and redraw the rows.
		    		if (isPlayingPlaylist()) {
				    	startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
		    		}
				    else if (playlist != null) {
	                    playlist.previous();
	                    RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		    		}
		    		else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		break;
		    	}
		    	case R.id.next: {
		    		if (isPlayingPlaylist()) {
				    	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
		    		}
				    else if (playlist != null) {
	                    playlist.advance(Playlist.AdvanceReason.MANUAL);
	                    RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		    		}
		    		else {
		            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		break;
		    	}
		    	case R.id.indicator_shuffle: {
		    		// Taps toggle shuffle with a confirmation toast.
		    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    		}
		    		else {
		    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    		}
		    		break;
		    	}
		    	case R.id.indicator_repeat: {
		    		Playlist.RepeatMode mode = getRepeatMode();
		    		// Taps cycle repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
		    		// with a toast.
		    		switch (mode) {
						case OFF: {
			    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		    				break;
		    			}
						case ONE_TRACK: {
			    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		    				break;
		    			}
						case ALL_TRACKS: {
			    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		    				break;
		    			}
		    		}
		    		break;
		    	}
		    }
	    }
	}

	/**
	 * Returning from the write-settings screen resumes the pending sound action only if access was
	 * granted and an action is still pending; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			}
			else {
                pendingType = -1;
                pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the ACTION_SET_* groups; a grant sets the pending row as that sound type.
	 * Pending state is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ACTION_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ACTION_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		changingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		changingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Coming back to a stopped expandable screen re-reads the manager's status: an expanded
	 * playlist is expanded again and a saved one reloaded if no older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
        	AdHelper.refresh();
			PlaylistStatus status = Audio505832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves dialog and refresh state; the scroll offset is written only while the info dialog is
	 * showing and its view exists, otherwise restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
   		if (showingTrackInfo && infoView != null) {
   			View scrollView = infoView.findViewById(R.id.scrollview);
   			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, infoScrollY);				
			}
		}
    	outState.putString(TRACK_INFO_TITLE_KEY, infoTitle);
    	outState.putString(TRACK_INFO_ALBUM_KEY, infoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, infoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, infoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, infoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, infoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshProgress);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the player service unless a binding exists or is pending, registers the three local
	 * receivers once each, then refreshes the controls from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.bradavik.straykids.bayam.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.bradavik.straykids.bayam.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.broadcast.STATE_CHANGED");
			filter.addAction("com.bradavik.straykids.bayam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradavik.straykids.bayam.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradavik.straykids.bayam.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradavik.straykids.bayam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradavik.straykids.bayam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlayer();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds, unregisters the receivers and forgets cached
	 * views so refreshPlayer looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio505832_PlaylistManager.isSavingOrExpanding(this)) {
	        	savePlaylist();		
			}
		}
		// Cancelling keeps onPostExecute from redrawing rows after the screen has stopped.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Either flag means bindService was called, so unbinding is needed even before the
		// connection arrived.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		titleView = null;
		// With seekBar null, a queued progress tick finds nothing to update and does not repost.
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
	 * opens; unknown modes check the off entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleItem = null;
				Playlist.ShuffleMode mode = getShuffleMode();
		    	switch (mode) {
		    		case SHUFFLE: {
						shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
						break;
		    		}
		    		default: {
						shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
						break;
		    		}
		    	}
		    	if (shuffleItem != null) shuffleItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem repeatItem = null;
				Playlist.RepeatMode mode = getRepeatMode();
		    	switch (mode) {
					case OFF: {
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
		    		}
					case ONE_TRACK: {
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
						break;
		    		}
					case ALL_TRACKS: {
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
						break;
		    		}
		    		default: {
						repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
						break;
		    		}
		    	}
		    	if (repeatItem != null) repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * A vibrant swatch other than -1 colors the control strip; the light swatch becomes the active
	 * tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
    	if (vibrant != -1) {
    		toolbarColor = vibrant;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
    	applyColors(lightVibrant);
	}

	/**
	 * -1 derives the active color from the toolbar theme's primary text, and any other value is
	 * used directly. The inactive color is a secondary color derived from it, or equals it without
	 * a toolbar theme. Controls take the active tint; the shuffle and repeat indicators take the
	 * inactive one.
	 */
	private void applyColors(int listActiveColor) {
	    if (listActiveColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
    			activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
    	}
    	else {
    		activeColor = listActiveColor;    		
		}
		inactiveColor = activeColor;
	    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The negative button reuses okListener, so one listener tells both answers apart by button
	 * code; back or an outside touch calls cancelListener.
	 */
	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Builds the two dialogs once per id; the info dialog's OK and cancel both clear
	 * showingTrackInfo, and cancelling the progress dialog stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
    {
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
			    infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).

					setView(infoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
					    }
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
					    }
					}).
					create();
			}
			case GET_TRACK_INFO_PROGRESS_DIALOG_ID: {
				ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    		@Override
		    		public void onCancel(DialogInterface dialog) {
    					// Cleanup and dialog removal happen only while a fetch task exists.
    					if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
    						pendingItem = null;
							removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG_ID);
						}
		    		}
		        });
				return dialog;
			}
		}
        return super.onCreateDialog(id);
    }

	/**
	 * Fills the info dialog from the info fields, hiding each section whose text is null or empty,
	 * or starts the fetch that will produce those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
		switch (id) {
   			case TRACK_INFO_DIALOG_ID: {
   		   		// The info dialog is filled only while showingTrackInfo is set.
   		   		if (showingTrackInfo) {
   		   			if (infoView != null) {
	   					TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
		   				if (titleText != null) {
		   					titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
						}
   						View artistHeading = infoView.findViewById(R.id.artist_heading);
   						View artistLine = infoView.findViewById(R.id.artist_line);
   	   		        	TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
   	   		        	if (infoArtist != null && infoArtist.length() > 0) {
   							if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
   							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		   	   		        if (artistText != null) {
		   	   		        	artistText.setText(infoArtist);
		   						artistText.setVisibility(View.VISIBLE);   	   		        	
		   					}
   	   		        }
   	   		        else {
   							if (artistHeading != null) artistHeading.setVisibility(View.GONE);
   							if (artistLine != null) artistLine.setVisibility(View.GONE);
						    if (artistText != null) {
		   						artistText.setVisibility(View.GONE);
	   	   		        	}
   	   		        }
   	   		        View albumHeading = infoView.findViewById(R.id.album_heading);
   						View albumLine = infoView.findViewById(R.id.album_line);
   	   		        	TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
   	   		        	if (infoAlbum != null && infoAlbum.length() > 0) {
   							if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
   							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		   	   		        if (albumText != null) {
		   	   		        	albumText.setText(infoAlbum);
		   						albumText.setVisibility(View.VISIBLE);   	   		        	
		   					}
   	   		        }
   	   		        else {
   							if (albumHeading != null) albumHeading.setVisibility(View.GONE);
   							if (albumLine != null) albumLine.setVisibility(View.GONE);
						    if (albumText != null) {
		   						albumText.setVisibility(View.GONE);
	   	   		        	}
   	   		        }
   	   		        View yearHeading = infoView.findViewById(R.id.year_heading);
   						View yearLine = infoView.findViewById(R.id.year_line);
   	   		        	TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
   	   		        	if (infoYear != null && infoYear.length() > 0) {
   							if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
   							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		   	   		        if (yearText != null) {
		   	   		        	yearText.setText(infoYear);
		   						yearText.setVisibility(View.VISIBLE);   	   		        	
		   					}
   	   		        }
   	   		        else {
   							if (yearHeading != null) yearHeading.setVisibility(View.GONE);
   							if (yearLine != null) yearLine.setVisibility(View.GONE);
						    if (yearText != null) {
		   						yearText.setVisibility(View.GONE);
	   	   		        	}
   	   		        }
   	   		        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
   						View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
   	   		        	TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
   	   		        	if (infoShoutcast != null && infoShoutcast.length() > 0) {
   							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
   							if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		   	   		        if (shoutcastText != null) {
		   	   		        	shoutcastText.setText(infoShoutcast);
		   						shoutcastText.setVisibility(View.VISIBLE);   	   		        	
		   					}
   	   		        }
   	   		        else {
   							if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
   							if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						    if (shoutcastText != null) {
		   						shoutcastText.setVisibility(View.GONE);
	   	   		        	}
   	   		        }
					View descriptionHeading = infoView.findViewById(R.id.description_heading);
					View descriptionLine = infoView.findViewById(R.id.description_line);
   	   		        TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
		   	   		if (infoDescription != null && infoDescription.length() > 0) {
   						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
   						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		   	   		    if (descriptionText != null) {
		   	   		    	descriptionText.setText(infoDescription);
		      				descriptionText.setVisibility(View.VISIBLE);
		      				// Scrolling is posted so it runs after the text is laid out, restoring
		      				// the saved offset.
		      				final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
		      				if (scrollView != null) {
		      					scrollView.post(new Runnable() {
									@Override
									public void run() {
		      							scrollView.scrollTo(0, infoScrollY);
	      							}
	      						});
		      				}
		   	   		    }
		   	   		}
		   	   		else {
   						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
   						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		   	   		    if (descriptionText != null) {
		   	   		    	descriptionText.setVisibility(View.GONE);
		   	   		  	}  
		   	   		}
				    return;
	   	    	}
   			}
			break;
   			}
   			// Chooses the fetch: live streams query stream metadata unless their URL is
   			// lastBadHtml, assets are read through a file descriptor, other items use stream
   			// metadata; with no pending item an error is posted.
   			case GET_TRACK_INFO_PROGRESS_DIALOG_ID: {
   				if (pendingItem != null) {
   					AudioItem item = pendingItem;
   					boolean isListenUrl = item.type.isLiveStream();
   					if (isListenUrl) {
   						if (isNewHtml(item.uri)) {
   							pendingItem = item;
							TrackLoadCallback callback = new TrackLoadCallback(this, item);
							// The task reports through its callback, and loadTask keeps it
							// reachable for cancelling.
							MetadataTask task = new MetadataTask(callback);
							loadTask = task;
							task.execute(item.uri);
            			}
   						else {
            				// A URL equal to lastBadHtml skips the network and shows only the
            				// item's own fields.
            				showTrackInfo(item, StreamInfo.empty());
  						}     			    
   					}
   					else {
   						pendingItem = item;
						TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
       		    			loadTask = task;
							try {
            					String sourceFile = item.uri;
            					// A list still loading, as after a restart, has no folder yet:
            					// the asset then fails to open and only the item's own fields show.
            					String folder = playlist != null ? playlist.folder : null;
            					// Asset paths are relative to the playlist folder when one is set.
            					// Example: folder F and uri a.mp3 open F/a.mp3.
            					if (folder != null && !"".equals(folder)) {
            						sourceFile = folder + "/" + sourceFile;
            					}
	        	        		// openFd needs an uncompressed asset; a missing or compressed file
	        	        		// throws an IOException, handled below.
	        	        		AssetFileDescriptor resource = getAssets().openFd(sourceFile);
	        	        		task.execute(resource);
        	        		}
        	         		catch(IOException e) {
								// On a failed open the task is dropped and the item's own fields
								// are shown through the handler.
								e.printStackTrace();
								loadTask = null;
	    						pendingItem = null;
        	         			if (handler != null) {
			                    	handler.post(new ShowTrackInfoRunnable(this, item));
								}
        	         		}
        				}
						else {
							StreamMetadataTask task = new StreamMetadataTask(callback);
			        	    loadTask = task;
            				task.execute(item.uri);
						}
   					}
               	}
               	else {
               		if (handler != null) {
            			// With no pending item an error runnable is posted instead of a fetch.
            			handler.post(new ShowTrackErrorRunnable(this));
               		}
               	}
				return;
        	}
		}
    }

	/**
	 * Takes the fetch result, clears the fetch state and posts to the main-thread handler, which
	 * swaps the progress dialog for the info dialog built from the item and any stream info.
	 */
	public void showTrackInfo(final AudioItem item, final StreamInfo info) {
		loadTask = null;
		pendingItem = null;
        if (handler != null) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
    				removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG_ID);
					// StreamInfo.empty() is compared by identity, so only that exact instance
					// counts as no info.
					if (info != null && info != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						// A non-empty stream title goes under the item title after a blank line:
						// title A and stream title B give A, two line separators, then B.
						infoTitle = info.getStreamTitle().length() > 0 ? item.title + nl + nl + info.getStreamTitle() : item.title;
						// A status of 0 reads as offline and any other value as online; listener
						// counts and bitrate are formatted through their string resources.
						infoShoutcast =
							getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						infoTitle = item.title;
						infoShoutcast = "";
					}
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewHtml(item.uri);
				}
    		});
		}
	}

	/**
	 * Builds a share line from the title with any artist, album and year in parentheses, plus the
	 * URI when shareable; without a title it uses the URI alone. Example: title Song, artist Band,
	 * album Live give Song (Band, Live). The result is always wrapped in listening_to.
	 */
	private String nowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				text = title;
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				String source = item.uri;
				if (source != null && source.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Makes index current, then plays only if the adapter has an item there and the service is
	 * known: the playlist goes to the service and a PLAY intent carries the index. titleView is
	 * cleared so the title is looked up again; without a binding, the same intent is used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
    	AudioListAdapter adapter =(AudioListAdapter)recycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
    	if (item != null) {
    		if (audioService != null) {
            	audioService.setPlaylist(playlist);
    			audioService.startPosition = 0;
    			audioService.setPlayOnLoad(false);
		    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    	intent.putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", index);
				startService(intent);
    			titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
		            refreshPlayer();
		        }
			}
    	}
	}

	/**
	 * age is the oldest saved copy the manager should accept, in milliseconds.
	 */
	private void loadPlaylist(long age) {
        Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.action.LOAD", null, this, Audio505832_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
    	startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static slot, since the SAVE intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.action.SAVE", null, this, Audio505832_PlaylistManager.class);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio505832_PlaylistManager.setLoadedPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Places a skeleton playlist with this screen's path, modes and id in the manager's static
	 * slot, then sends the resource array ids to expand from and asks for a save afterwards; the
	 * spinner starts at once and PLAYLIST_EXPANDED or an expand error stops it.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.bradavik.straykids.bayam.Audio505832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505832_PlaylistManager.class);
        Playlist.PlaylistExpander arrayPlaylist = new Playlist.PlaylistExpander(this);
        arrayPlaylist.path = "Audio505832/playlist_946852_714959_505832";
        arrayPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        arrayPlaylist.shuffleMode = getShuffleMode();
        arrayPlaylist.repeatMode = getRepeatMode();
        arrayPlaylist.id = getClass().getName();
        Audio505832_PlaylistManager.setLoadedPlaylist(arrayPlaylist.build());
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505832_track_files);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505832_track_titles);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505832_track_descriptions);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505832_track_types);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradavik.straykids.bayam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	startRefresh();
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	void startRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgress = false;
		} else {
			refreshProgress = true;
		}
	}

	/**
	 * Collapses the spinner if it is showing and drops any deferred request.
	 */
	private void stopRefresh() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshProgress = false;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid row; live streams, and ringtones on
	 * devices without telephony, are refused with a toast. Otherwise SetRingtoneService receives
	 * the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int pos, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
		        AudioItem item = null;
        		if (playlist.isValidIndex(pos)) {
		 			item = playlist.getItem(pos);
		 		}
		 		if (item != null) {
   					if (item.type.isLiveStream()) {
    	 				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
   					}
   					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
    	 				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
   					}
   					else {
   						Intent intent = new Intent(this, SetRingtoneService.class);
				        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_ITEM", item);
				        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_TYPE", type);
	   					startService(intent);
					}
		 		}
		 		else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		 		}
		 	}
		 	else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
	    	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	   	}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int typeId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeId = R.string.ringtone;
   				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeId = R.string.notification_sound;
   				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeId = R.string.alarm_sound;
   				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
	   		}
		}
		return getString(typeId);
	}
	
	/**
	 * Reuses one Toast, so a new message replaces the text on screen instead of queuing behind an
	 * older toast.
	 */
	private void showToast(String text) {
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
}
