/*
 * Android service that tracks downloaded audio files in an AudioCacheMap for one selected cache
 * file, and starts the download, save, load and update worker services that move that data.
 * Control comes in through onStartCommand or the public AudioCacheControl methods. Results come
 * back as local broadcasts, which four inner receivers turn into map status changes and this
 * service's own ACTION_* broadcasts. The static caches map passes AudioCacheMap objects between
 * this service and its workers by file name, so a map is registered there before a worker is
 * started. The currentFile, savingFile, loadingFile and pendingFile fields gate which results are
 * applied. activeCount and downloadingSet keep the service in the foreground while downloads it
 * started are running.
 */
package com.bradavik.straykids.bayam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the map held in the cache field is live, and it belongs to currentFile. Other maps sit in
 * caches until they are selected, merged or saved.
 */
public class AudioCacheService extends Service
	implements AudioCacheControl
{
	// Caches shared by file name
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Static registry shared by all instances. It is created on the first put with a non-empty
	 * name. A null cache removes the entry, and a null or empty file name is ignored. startSaver
	 * puts the map here before starting the saver, because the saver intent carries only the file
	 * name.
	 */
	public static void putCache(String file, AudioCacheMap cache)
	{
		if (file != null && file.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(file, cache);
				} else {
					caches.remove(file);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, for an unknown name, or when nothing has been put
	 * yet.
	 */
	public static AudioCacheMap getCache(String file)
	{
		if (file != null && file.length() > 0 && caches != null) {
			return caches.get(file);
		}
		return null;
	}
	/**
	 * Name of the cache file whose map is in cache. It stays empty until selectFile or a load
	 * switches to a file.
	 */
	private String currentFile = "";
	/**
	 * Set from System.currentTimeMillis() on each item status change and after each applied load
	 * or merge; isUnsaved compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set when the saver reports SAVED for savingFile.
	 */
	private long lastSaveTime;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Once the running save finishes, is cancelled or fails, a non-empty pendingFile is loaded and
	 * then cleared.
	 */
	private String pendingFile = "";
	/**
	 * File whose save is in flight, or empty for none. startSaver refuses a second save of the
	 * same file, and the saver receiver ignores results for any other name.
	 */
	private String savingFile;
	/**
	 * File the loader is working on for a plain load, or empty for none. loadFile will not restart
	 * it, and cancel and error results for other names are ignored.
	 */
	private String loadingFile;
	/**
	 * Downloads started by downloadFile that have not yet ended. The foreground notification stays
	 * up while this is above zero, and each decrement clamps it back to zero.
	 */
	private int activeCount;
	/**
	 * Keys with a tracked running download. Created by addDownloading, and set back to null
	 * whenever a removal leaves it empty.
	 */
	private Set<String> downloadingSet;

	/**
	 * Example: lastChangeTime 2000 and lastSaveTime 1500 mean unsaved, so currentFile is saved;
	 * with 1500 and 2000 nothing happens.
	 */
	private void saveIfChanged()
	{
		if (isUnsaved()) {
			saveFile(currentFile);
		}
	}

	private static void markNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0) {
			SharedPreferences index = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (index != null) {
				SharedPreferences.Editor editor = index.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Does nothing when the file is already being saved or there is no map to save. savingFile is
	 * set so that the saver's SAVED, CANCELLED or ERROR broadcast can be matched to this request.
	 */
	private void startSaver(String file, AudioCacheMap cache)
	{
		if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
			Intent saving = new Intent(this, AudioCacheSaver.class);
			putCache(file, cache);
			saving.putExtra(AudioCacheService.EXTRA_FILENAME, file);
			savingFile = file;
			ContextCompat.startForegroundService(this, saving);
		}
	}

	private void switchFile(String file, boolean merge)
	{
		// With no shared map for this file, an empty map (with merge, the map in use) is used at
		// once and filled by the loader. The LOADED broadcast later calls this method again with
		// merge set to true.
		AudioCacheMap fromCache = getCache(file);
		if (fromCache == null) {
			// Without merge, or with no map in use, a fresh empty map is created. With merge, the
			// map in use is kept and registered under the new name, so its entries carry over to
			// the new file.
			if (!merge || cache == null) {
				cache = new AudioCacheMap(mapListener);
			}
			cache.statusListener = itemListener;
			putCache(file, cache);
			loadFile(file);
		} else {
			// The shared map gets this service's delete and status handlers, so its deletes and
			// status changes reach this instance.
			fromCache.deleteListener = mapListener;
			fromCache.statusListener = itemListener;
			// With merge, the entries of the map in use are passed to fromCache.merge before
			// fromCache replaces it. Without merge, the map in use is dropped from cache.
			if (merge && cache != null && fromCache != cache) {
				fromCache.merge(cache);
			}
			cache = fromCache;
		}
		// Set only after cache points at the map for this file.
		currentFile = file;
	}

	/**
	 * Equal timestamps count as saved.
	 */
	private boolean isUnsaved()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so progress updates change only the text and the progress bar.
	 * setOnlyAlertOnce keeps repeated notify calls quiet. The "audio_cache" channel is created in
	 * onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * If another file has no shared map, getCache returns null and startSaver does nothing.
	 */
	private void saveFile(String file)
	{
		// Another file than the selected one is saved from its own shared map, if it has one.
		startSaver(file, currentFile.equals(file) ? cache : getCache(file));
	}

	/**
	 * ArraySet ignores duplicates, so a key added by both downloadFile and the DOWNLOADING
	 * broadcast is stored once.
	 */
	private void addDownloading(String key)
	{
		if (downloadingSet == null) {
			downloadingSet = new ArraySet<String>();
		}
		downloadingSet.add(key);
	}

	// method impl
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before the receivers are registered and before any notify method runs,
		// because all of them send through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This one is low importance, has no
		// lights, vibration or badge, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			// Configure the notification channel.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer has already built a map. It is replaced only when it is missing or
		// is AudioCacheMap.EMPTY, so the next line never sets a listener on the shared EMPTY
		// instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		cache.statusListener = itemListener;
		// Each receiver is registered only if it is not yet present. LocalBroadcastManager
		// delivers only broadcasts sent inside this process.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.bradavik.straykids.bayam.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				// Starts with no save in flight, so no saver result matches until startSaver sets
				// a name.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				// Starts with no load in flight, for the same matching reason.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Only passes the call to the superclass; maps and state are kept.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Results for any file other than savingFile are ignored. SAVED, CANCELLED and ERROR each free
	 * the saver slot and then start any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (file != null) {
					if (file.equals(savingFile)) {
						// Changes stamped before this moment count as saved from here on,
						// including any made while the saver was running.
						lastSaveTime = System.currentTimeMillis();
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.ACTION_SAVED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
						broadcaster.sendBroadcast(broadcast);
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadFile(pendingFile);
							pendingFile = "";
						}
					}
				}
			} else if ("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (file != null) {
					if (file.equals(savingFile)) {
						// Reports the cancelled file to listeners of ACTION_CANCELLED.
						notifyCancelled(file);
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadFile(pendingFile);
							pendingFile = "";
						}
					}
				}
			} else if ("com.bradavik.straykids.bayam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (file != null) {
					if (file.equals(savingFile)) {
						// Sends a generic ACTION_ERROR with an empty EXTRA_FILE.
						notifyError();
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0) {
							loadFile(pendingFile);
							pendingFile = "";
						}
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles two kinds of load. A plain load comes from loadFile and is matched against
	 * currentFile and loadingFile. A merge preload comes from preloadFile with
	 * EXTRA_MERGE_AND_DELETE set, and it folds another file's entries into the current map and
	 * then deletes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (file != null && file.length() > 0) {
					boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
					// Example: with "new" current, a preload of "old" gives old's map the entries
					// of new's map, stores it as "new", deletes the "old" file, marks it not found
					// and drops it from caches.
					if (merge) {
						if (file != null && file.length() > 0 && !file.equals(currentFile)) {
							AudioCacheMap fromCache = getCache(file);
							if (fromCache != null) {
								fromCache.deleteListener = mapListener;
								fromCache.statusListener = itemListener;
								// The map in use is merged into the loaded one, which then becomes
								// current and is registered under currentFile rather than under
								// the preloaded name.
								if (fromCache != cache && cache != null) {
									fromCache.merge(cache);
								}
								cache = fromCache;
								putCache(currentFile, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted on a FileDeleteTask, and
								// its result is not used.
								final File db = getFileStreamPath(file);
								final String dbPath = db.getAbsolutePath();
								if (db.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(
										new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onFileDeleted(boolean success)
										{
											// Nothing
										}
									});
									deleteTask.execute(dbPath);
								}
								// Later preloadFile calls for this name now skip it.
								markNotFound(AudioCacheService.this, file);
								if (file != null && file.length() > 0 && caches != null) {
									caches.remove(file);
								}
								// Marks the merged map as changed, so the next saveIfChanged
								// writes it.
								lastChangeTime = System.currentTimeMillis();
								notifyLoaded(file);
							}
						}
					} else {
						// A plain load result is applied only while its file is still selected;
						// results for a file switched away from are ignored.
						if (file.equals(currentFile)) {
							// switchFile finds the map now registered under this name and, if it
							// differs from the one in use, merges the one in use into it.
							switchFile(file, true);
							if (file.equals(pendingFile)) {
								pendingFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(file);
							loadingFile = "";
						}
					}
				}
			} else if ("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (file != null && file.equals(loadingFile)) {
					notifyCancelled(file);
					loadingFile = "";
				}
			} else if ("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				// A missing file in a merge preload is only recorded so it is not requested again;
				// no error is broadcast.
				if (merge) {
					markNotFound(AudioCacheService.this, file);
				} else if (file != null && file.equals(loadingFile)) {
					notifyError();
					loadingFile = "";
				}
			} else if ("com.bradavik.straykids.bayam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				// Errors in merge preloads are ignored.
				if (merge) {
					// Nothing
				} else if (file != null && file.equals(loadingFile)) {
					notifyError();
					loadingFile = "";
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * origin is true when the download was requested for the current cache file. Events for other
	 * cache files are applied only if the current map reports the key as downloaded. For other
	 * files, completion is also passed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String callerFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			// Example: downloadFile runs while "a" is current and tags the request "a". If "b" is
			// selected before the download ends, its events arrive with origin false.
			boolean origin = (callerFilename != null && callerFilename.equals(currentFile));
			// This check stands apart from the else-if chain below. An intent carries one action,
			// so only one branch runs either way.
			if ("com.bradavik.straykids.bayam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (origin || cache.isDownloaded(key)) {
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						// Marks the item, tracks the key and rebroadcasts the source key and
						// target path as ACTION_DOWNLOADING.
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
						addDownloading(key);
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.ACTION_DOWNLOADING);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
						broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.bradavik.straykids.bayam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (origin || cache.isDownloaded(key)) {
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						cache.setSaved(key, true);
						cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null) {
								try {
									// A cancelled PendingIntent is skipped silently.
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the key is removed, because isDownloading reads
						// downloadingSet.
						boolean decrementActiveCount = origin || isDownloading(key);
						if (downloadingSet != null) {
							downloadingSet.remove(key);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						notifyDownloaded(key, path);
						if (decrementActiveCount) {
							// Decrement after notifyDownloaded to ensure ActiveCount > 0
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the branch above applied the result. The updater gets
					// every extra of the incoming broadcast, including the autoplay ones, and then
					// the caller file, key and path. Nothing is started if any of those three is
					// empty.
					if (!origin) {
						// Downloaded for another cache file: let the updater record it there
						String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if (callerFilename != null && !callerFilename.isEmpty() &&
							key != null && !key.isEmpty() &&
							path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.bradavik.straykids.bayam.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, callerFilename);
							updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
							updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.bradavik.straykids.bayam.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (origin || cache.isDownloaded(key)) {
						// Both counts default to 0 when missing.
						long progressBytes = intent.getLongExtra("com.bradavik.straykids.bayam.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.bradavik.straykids.bayam.extra.TOTAL_BYTES", 0);
						String value = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						// Example: "/data/files/audio/song.mp3" shows as "song.mp3". A path with
						// only backslashes is cut at the last backslash, and a path with neither
						// separator is shown whole.
						if (value != null) {
							// Show only the file name part of the path
							int p = value.lastIndexOf('/');
							if (p < 0) {
								p = value.lastIndexOf('\\');
							}
							if (p >= 0) {
								value = value.substring(p + 1);
							}
						} else {
							value = "";
						}
						Notification notification = getNotificationBuilder().setContentText(value)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
						// Uses the same id as startForeground in downloadFile, so each update
						// replaces the foreground notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.bradavik.straykids.bayam.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (origin || cache.isDownloaded(key)) {
						// The count is lowered only for downloads started here or tracked, so
						// events for other downloads do not cut short ones this service is
						// running.
						cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
						if (origin || isDownloading(key)) {
							if (downloadingSet != null) {
								downloadingSet.remove(key);
								if (downloadingSet.isEmpty()) {
									downloadingSet = null;
								}
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								// At zero, the map is saved if it changed, and
								// stopForeground(true) also removes the notification.
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.bradavik.straykids.bayam.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (origin || cache.isDownloaded(key)) {
						cache.setStatus(key, CacheItem.CacheStatus.ERROR);
						// A non-empty message is sent in EXTRA_FILE of ACTION_ERROR; otherwise a
						// generic error with an empty EXTRA_FILE is sent.
						String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction(AudioCacheService.ACTION_ERROR);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(AudioCacheService.EXTRA_FILE, message);
							broadcaster.sendBroadcast(broadcast);
						} else {
							notifyError();
						}
						if (origin || isDownloading(key)) {
							if (downloadingSet != null) {
								downloadingSet.remove(key);
								if (downloadingSet.isEmpty()) {
									downloadingSet = null;
								}
							}
							activeCount--;
							if (activeCount <= 0) {
								activeCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Receives results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to other cache files.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
					boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// ACTION_DOWNLOADED is sent either way, but only a tracked key lowers
					// activeCount.
					if (isDownloading(key)) {
						if (downloadingSet != null) {
							downloadingSet.remove(key);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						notifyDownloaded(key, path);
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						notifyDownloaded(key, path);
					}
				}
			} else if ("com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast.CANCELLED".equals(action) || "com.bradavik.straykids.bayam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Cancel and error are handled alike: untrack the key and lower the count, with no
				// broadcast.
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (downloadingSet != null) {
							downloadingSet.remove(key);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						activeCount--;
						if (activeCount <= 0) {
							activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Package-private and set in onCreate. All ACTION_* broadcasts go through it.
	 */
	LocalBroadcastManager broadcaster;
	// AudioCacheControl implementation
	private AudioCacheControl.StatusListener listener;
	/**
	 * This and the next two setters forward to the current map and do nothing once onDestroy has
	 * cleared cache.
	 */
	public final void setItemProgress(String key, int progress)
	{
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}
	public final void setItemSaved(String key, boolean saved)
	{
		if (cache != null) {
			cache.setSaved(key, saved);
		}
	}
	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}
	/**
	 * Starts a merge load of another file unless it is current or marked not found. It does not
	 * set loadingFile, so several preloads can run at once. The file must be non-null.
	 */
	public final void preloadFile(String file)
	{
		if (file.length() > 0) {
			boolean fileNotFound = false;
			SharedPreferences index = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (index != null) {
				fileNotFound = index.getBoolean("notfound_" + file, false);
			}
			if (!fileNotFound && !file.equals(currentFile)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(AudioCacheService.EXTRA_FILENAME, file);
				loader.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
				startService(loader);
			}
		}
	}
	/**
	 * Skips a null or empty name and a file already loading. loadingFile is set before the loader
	 * starts so that its results can be matched. A matching pendingFile is cleared, since it is
	 * now being loaded.
	 */
	final void loadFile(String file)
	{
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(AudioCacheService.EXTRA_FILENAME, file);
			loadingFile = file;
			startService(loader);
			if (file.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	/**
	 * There are three cases. If the file is already current, nothing happens. If another file is
	 * selected, its map is registered and saved, and then switchFile replaces the map without
	 * merging. If nothing is selected yet, switchFile merges, so entries gathered before any
	 * selection carry into the new file.
	 */
	public final void selectFile(String file)
	{
		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile)) {
					// Already selected
					return;
				}
				if (currentFile != null && currentFile.length() > 0) {
					putCache(currentFile, cache);
					saveFile(currentFile);
				} else {
					switchFile(file, true);
					return;
				}
			}
			switchFile(file, false);
		}
	}
	/**
	 * False for a null key or when no key is tracked.
	 */
	final boolean isDownloading(String key)
	{
		boolean downloading = false;
		if (downloadingSet != null && key != null) {
			downloading = downloadingSet.contains(key);
		}
		return downloading;
	}
	/**
	 * Same as downloadFile with no overwrite and no autoplay.
	 */
	public final boolean enqueueDownload(String key)
	{
		return downloadFile(key, false, false, null);
	}
	/**
	 * Listeners can tell this generic error by its empty EXTRA_FILE.
	 */
	final void notifyError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
		broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * Returns true if the key is already downloading, was served from the cache or has started
	 * downloading. Returns false for an empty key, a missing map or disabled caching.
	 */
	public final boolean downloadFile(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if (isDownloading(key)) {
			return true;
		}
		Notification notification = getNotificationBuilder().setContentText("")
			.build();
		// The count is raised and the foreground notification is shown when a download is started.
		// Every DOWNLOADED, CANCELLED or ERROR event for a tracked key lowers the count again.
		// When the count reaches zero, the cache is saved and the foreground state is dropped.
		if (cache != null && key != null && key.length() > 0) {
			// With overwrite the cache lookup is skipped. An entry whose file no longer exists
			// falls through to a fresh download.
			boolean inCache = (!overwrite && cache.isInCache(key));
			if (inCache) {
				String path = cache.getLocalPath(key);
				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(key, CacheItem.CacheStatus.READY);
					Intent broadcast = new Intent();
					broadcast.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
					broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
					broadcaster.sendBroadcast(broadcast);
					if (autoPlay && autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
					return true;
				}
			}
			if (CacheSettings.isCacheEnabled()) {
				cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
				// The directory must exist before a new local path is assigned and handed to the
				// downloader.
				new File(cache.getDirectory()).mkdirs();
				cache.setLocalPath(key, cache.newLocalPath(key));
				Intent downloader = new Intent(this, FileDownloader.class);
				downloader.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
				downloader.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getLocalPath(key));
				downloader.putExtra("com.bradavik.straykids.bayam.extra.ACCEPT_HEADER", "audio/*");
				downloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
				// Tags the request with the current file; the downloader receiver compares it with
				// currentFile to set origin.
				downloader.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				downloader.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoPlayIntent != null) {
					downloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				}
				// Sent as false whatever overwrite was; here overwrite only decides whether the
				// cache lookup is skipped.
				downloader.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
				ArrayList<String> blacklist = new ArrayList<String>();
				// Responses typed text/html are listed as unacceptable for this download.
				blacklist.add("text/html");
				downloader.putStringArrayListExtra("com.bradavik.straykids.bayam.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
				// The count is raised and the service goes foreground before the downloader is
				// started; the key is tracked afterwards.
				activeCount++;
				startForeground(R.id.audio_download_notification, notification);
				startService(downloader);
				addDownloading(key);
				return true;
			}
		}
		return false;
	}
	final void notifyDeleted(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DELETED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * Acts only on QUEUED or DOWNLOADING items. The count and status are updated later by the
	 * downloader's CANCELLED broadcast, not here.
	 */
	public final void cancelDownload(String key)
	{
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(key);
			if (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.bradavik.straykids.bayam.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
				intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}
	/**
	 * Returns true for any entry that is in the cache while caching is enabled, before the delete
	 * finishes and even when the path is empty. The outcome is reported by broadcast from the
	 * callback. If the file is already gone, the entry is reset at once without a broadcast.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if (cache != null && key != null && key.length() > 0) {
			if (CacheSettings.isCacheEnabled()) {
				if (cache.isInCache(key)) {
					final String path = cache.getLocalPath(key);
					if (path != null && path.length() > 0) {
						final File file = new File(path);
						if (file.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onFileDeleted(boolean success)
								{
									if (success) {
										cache.setSaved(key, false);
										cache.setStatus(key, CacheItem.CacheStatus.READY);
										notifyDeleted(key, path);
									} else {
										notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleteTask.execute(path);
						} else {
							cache.setSaved(key, false);
							cache.setStatus(key, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Falls back to CacheItem.empty() when there is no map.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}
	public final boolean isDownloaded(String key)
	{
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}
	public final boolean isInCache(String key)
	{
		if (cache != null) {
			return cache.isInCache(key);
		}
		return false;
	}
	public final String getLocalPath(String key)
	{
		if (cache != null) {
			return cache.getLocalPath(key);
		}
		return "";
	}

	final void notifyLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	final void notifyDownloaded(String key, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(broadcast);
	}

	final void notifyCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The key goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
	 */
	final void notifyErrorMessage(String filename, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	// AudioCacheMap signal handler
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		// Turns the map's delete results into ACTION_DELETED or ACTION_ERROR broadcasts.
		@Override
		public void onDeleteResult(String key, String path, boolean success)
		{
			if (success) {
				notifyDeleted(key, path);
			} else {
				notifyErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in textual order. mapListener above is already set when this map is
	 * built, but itemListener below is not, so onCreate attaches statusListener.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);
	// AudioCacheMap signal handler
	private StatusListener itemListener = new StatusListener()
	{
		@Override
		public void setItemStatus(String key, CacheItem.CacheStatus status)
		{
			// Stamping here makes isUnsaved true, so the next save point writes the change. The
			// change is then broadcast and passed on to listener if one is set.
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			broadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
			broadcaster.sendBroadcast(broadcast);
			if (listener != null) {
				listener.setItemStatus(key, status);
			}
		}
	};
	// Service impl
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Unregister BroadcastReceivers
		if (downloaderReceiver != null) {
			// Receivers are removed first, so no broadcast arrives while the service is torn down.
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves before cache is cleared, because saveFile reads cache.
		saveIfChanged();
		// Release references
		if (cache != null) {
			// Clears the listeners because the same map object may still be held in caches.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, the public getters and setters fall back to their defaults.
		cache = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START)) {
			// Nothing to do for this action
		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing file name means the current file.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				// Save current cache by default
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED set, the save runs only when a change is newer than the
			// last save.
			if (!onlyIfChanged || isUnsaved()) {
				saveFile(filename);
			}
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				// Load current cache by default
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			// Nothing to do for this action
		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			downloadFile(key, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(key);
		}
		// START_NOT_STICKY: the service is not restarted with a null intent after being killed.
		return Service.START_NOT_STICKY;
	}
	// Intent actions and extras
	public static final String ACTION_START = "com.bradavik.straykids.bayam.AudioCache.action.START";
	public static final String ACTION_SAVED = "com.bradavik.straykids.bayam.AudioCache.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.bradavik.straykids.bayam.AudioCache.broadcast.ERROR";
	public static final String ACTION_DOWNLOADING = "com.bradavik.straykids.bayam.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_STATUS_CHANGE = "com.bradavik.straykids.bayam.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_DOWNLOADED = "com.bradavik.straykids.bayam.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_DELETED = "com.bradavik.straykids.bayam.AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.bradavik.straykids.bayam.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.bradavik.straykids.bayam.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOADED = "com.bradavik.straykids.bayam.AudioCache.broadcast.LOADED";
	public static final String ACTION_LOAD_CACHE = "com.bradavik.straykids.bayam.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.bradavik.straykids.bayam.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.bradavik.straykids.bayam.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.bradavik.straykids.bayam.AudioCache.action.DELETE";
	public static final String ACTION_CANCELLED = "com.bradavik.straykids.bayam.AudioCache.broadcast.CANCELLED";
	/**
	 * Names the cache file a download was requested for; compared with currentFile to decide
	 * origin.
	 */
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bradavik.straykids.bayam.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.bradavik.straykids.bayam.extra.TIMESTAMP";
	public static final String EXTRA_FILENAME = "com.bradavik.straykids.bayam.extra.FILENAME";
	public static final String EXTRA_FILE = "com.bradavik.straykids.bayam.extra.FILE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.bradavik.straykids.bayam.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_ERROR_MESSAGE = "com.bradavik.straykids.bayam.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = "com.bradavik.straykids.bayam.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.bradavik.straykids.bayam.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.bradavik.straykids.bayam.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TO_PATH = "com.bradavik.straykids.bayam.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "com.bradavik.straykids.bayam.extra.FROM_URI";
	public static final String EXTRA_PATH = "com.bradavik.straykids.bayam.extra.PATH";
	public static final String EXTRA_KEY = "com.bradavik.straykids.bayam.extra.KEY";
	public static final String EXTRA_STATUS = "com.bradavik.straykids.bayam.extra.STATUS";
	/**
	 * Set on loader intents from preloadFile and echoed back to choose the merge handling.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "com.bradavik.straykids.bayam.extra.MERGE_AND_DELETE";
}
