/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records its status both in a field and in
 * private shared preferences under "STATUS", so the static readStatus helpers let other components
 * query it, and each outcome goes out as a local broadcast carrying filename, playlist id or
 * status extras. A load stores the static current playlist, which a later expand reads and
 * replaces and a save writes out. A CANCEL intent is caught in onStartCommand before it is queued,
 * and it flags the running loader and expander.
 */
package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists off the UI thread.
 * The current status is kept in shared preferences and results are reported
 * through local broadcasts.
 */
public class Audio505808_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance between intents; set by a successful load or
	 * expand, or by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Every action and broadcast name is built from this prefix, which getActionPrefix exposes.
	 */
	private static final String actionPrefix = "com.bradavik.straykids.bayam.Audio505808.PlaylistManager.";
	private static final String actionLoad = actionPrefix + "action.LOAD";
	private static final String actionExpand = actionPrefix + "action.EXPAND";
	private static final String actionSave = actionPrefix + "action.SAVE";
	private static final String actionCancel = actionPrefix + "action.CANCEL";
	
	private static final String broadcastPrefix = actionPrefix + "broadcast.";
	private static final String broadcastPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
	private static final String broadcastPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";
	private static final String broadcastError = broadcastPrefix + "ERROR";
	
	/**
	 * Extras use their own prefix without the Audio505808 segment, so extra keys must come from
	 * these constants and not from actionPrefix.
	 */
	private static final String extraPrefix = "com.bradavik.straykids.bayam.PlaylistManager.extra.";
	private static final String extraFilename = extraPrefix + "FILENAME";
	private static final String extraMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
	private static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
	private static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
	private static final String extraStatus = extraPrefix + "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent runs on the worker; loader is replaced on every load and save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * broadcastError reads this as the STATUS extra, so setStatus must run before each error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so intents this instance handles
	 * afterwards also see it.
	 */
	private volatile boolean cancelled = false;

	public Audio505808_PlaylistManager() {
		super("Audio505808_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets a default of one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Audio505808_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet; the preferences name must match the one
	 * setStatus writes to, and valueOf throws IllegalArgumentException if the stored text is not
	 * an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		SharedPreferences appSettings = context.getSharedPreferences("com.bradavik.straykids.bayam.Audio505808.PlaylistManager", MODE_PRIVATE);
		if(appSettings != null && appSettings.contains("STATUS")) {
			current = PlaylistStatus.valueOf(appSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return current;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	/**
	 * Lets a playlist built elsewhere be expanded or saved without a LOAD first.
	 */
	static void setCurrentPlaylist(Playlist p) {
		Audio505808_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand and onDestroy can reach the loader while it
			// saves.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if(this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio505808_PlaylistManager.broadcastPlaylistSaved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio505808_PlaylistManager.extraFilename, filename);
				this.broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null for every outcome except success, and the status says why: ERROR_LOADING, STALE
	 * or NOT_FOUND, or still LOADING after a cancel, which onHandleIntent turns into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader == null) {
			return playlist;
		}
		
		try {
			// The clock is read before loading, so the age is measured from when loading began.
			long currentTime = System.currentTimeMillis();
			this.loader.load(this, filename);
			
			// A failed load sets ERROR_LOADING. A cancelled one returns without changing the
			// status, and the caller reports CANCELLED_LOADING.
			if(this.loader.isCancelled() || this.loader.isFailed()) {
				if(this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			
			// a positive maximum age marks older (or future-dated) files as stale
			long age = currentTime - this.loader.lastModified;
			// Example: with a max age of 86,400,000 ms (one day) and a file last modified
			// 90,000,000 ms earlier, age exceeds the limit and the load ends STALE; a max age of 0
			// skips the test.
			if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = this.loader.readPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent stores the playlist and sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences appSettings = this.getSharedPreferences("com.bradavik.straykids.bayam.Audio505808.PlaylistManager", MODE_PRIVATE);
		if(appSettings != null) {
			SharedPreferences.Editor edit = appSettings.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Always carries the status name; filename and playlist id are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio505808_PlaylistManager.broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio505808_PlaylistManager.extraStatus, this.status.name());
		if(filename != null) {
			intent.putExtra(Audio505808_PlaylistManager.extraFilename, filename);
		}
		if(playlistId != null) {
			intent.putExtra(Audio505808_PlaylistManager.extraPlaylistId, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored preference, not the field, so callers outside the service see
	 * the last status any instance wrote.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio505808_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio505808_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio505808_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running its loader is left alone; otherwise a loader still loading or
		// saving is flagged CANCELLED.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// LOAD
		if(intent != null) {
		final String action = intent.getAction();
		if(actionLoad.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(extraFilename);
			// A missing extra defaults to one day, so only createLoadIntent's explicit 0 disables
			// the age check.
			final long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, DateUtils.DAY_IN_MILLIS);
			if(filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load returns, so a cancel during loading replaces whatever status
			// loadPlaylist set with CANCELLED_LOADING.
			if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			if(playlist != null) {
				if(playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending, so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(extraFilename, filename);
					broadcastIntent.putExtra(extraPlaylistId, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcastPlaylistNotLoaded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
				broadcastIntent.putExtra(extraStatus, this.status.name());
				broadcastIntent.putExtra(extraFilename, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		
		// EXPAND
		} else if(actionExpand.equals(action)) {
		this.setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = Audio505808_PlaylistManager.currentPlaylist;
		if(playlist != null) {
		final String playlistId = playlist.id;

		// All four ids must name string-array resources; a missing extra yields 0, which
		// getStringArray cannot resolve and throws Resources.NotFoundException.
		final int filesResId = intent.getIntExtra(extraFilesResId, 0);
		final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
		final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
		final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
		final String filename = intent.getStringExtra(extraFilename);
		// An empty filename disables saving, but a null one passes this test and then ends in
		// ERROR_SAVING inside savePlaylist.
		final boolean saveAfterExpanding = !"".equals(filename)
			&& intent.getBooleanExtra(extraSaveAfterExpanding, false);
		
		Playlist expandedPlaylist = null;
		if(this.cancelled) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlist.id);
			return;
		} else if(playlist != null) {
			Resources resources = this.getResources();
			if(resources != null) {
				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				if(this.expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The source playlist's defaults are copied so expanded tracks inherit them.
					this.expander.defaultMediaType = playlist.defaultMediaType;
					this.expander.defaultTitlePrefix = playlist.defaultTitlePrefix;
					this.expander.defaultArtist = playlist.defaultArtist;
					this.expander.defaultTrackDescription = playlist.defaultTrackDescription;
					expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		
		// A cancel during expansion wins even when a playlist was built, and currentPlaylist stays
		// unchanged.
		if(this.expander != null && this.expander.isCancelled()) {
			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		}
		
		// On success the order is EXPANDED, AudioService notified, currentPlaylist replaced,
		// broadcast, then an optional save that moves the status on to SAVED or ERROR_SAVING.
		if(expandedPlaylist != null) {
			this.setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if(expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcastPlaylistExpanded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// (automatic) save operation on expand
			if(saveAfterExpanding){
					savePlaylist(expandedPlaylist, filename);
			}
		} else {
			// Also reached when getResources returns null, since no expansion ran.
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
		}
		} else {
			// No current playlist: the error broadcast carries neither filename nor id.
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, null);
		}
		
		// SAVE
		} else if(actionSave.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// A null current playlist, for example before any load, ends as ERROR_SAVING.
			Playlist playlist = Audio505808_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(extraFilename);
				savePlaylist(playlist, filename);
		// CANCEL
		} else if(actionCancel.equals(action)) {
			// handled in onStartCommand
		}
		}
	}

	/**
	 * Cancels running load and expand work as soon as a CANCEL intent arrives.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before it is queued, so a CANCEL reaches
		// work that onHandleIntent is still doing.
		if(intent != null) {
			String action = intent.getAction();
			if(actionCancel.equals(action)) {
				cancelled = true;
				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// CANCEL intents are still passed on and queued, where onHandleIntent does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
