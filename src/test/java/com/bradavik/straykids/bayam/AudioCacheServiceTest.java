/*
 * Tests AudioCacheService and FileDownloader under Robolectric against a local HTTP stub:
 * downloads, cache hits, a refused content type, deletion, saving and loading the cache map, and
 * cancelling a running download. setUp points java.io.tmpdir at the app's cache dir, starts
 * AudioServer on a free port, creates and binds the service with CACHE selected, and registers a
 * local receiver that records each cache and downloader broadcast in arrival order. Tests call
 * onStartCommand directly. runServices then drains every service those calls started, each running
 * until it stops itself, and await and find search the recorded broadcasts. tearDown clears the
 * static cache entries for both file names and restores tmpdir, so no test sees another's state.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.AudioServer;

/**
 * The cache jobs through AudioCacheService's intents and binder; the services it starts run as
 * Android would run them (IntentServices on their worker threads).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * CACHE is the file bind selects; OTHER is used only to check that a non-selected file is
     * saved from its own map.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OTHER = "other_cache.dat";
    /**
     * The action prefixes; setUp appends each action name to them when building the filter.
     */
    private static final String ACS = "com.bradavik.straykids.bayam.AudioCache.broadcast.";
    private static final String FD = "com.bradavik.straykids.bayam.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts accumulate across a whole test unless a test clears them, so find returns the
     * earliest match.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * The notification as it stood at the latest PROGRESS broadcast, kept for checks made after
     * the download has ended.
     */
    private Notification progressNotification;
    private AudioServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String tmpDir;

    @Before
    public void setUp() throws IOException {
        // Android's part when it starts the app.
        tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Binding port 0 makes the OS pick a free port; the socket is closed so AudioServer can
        // listen on that number.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = AudioServer.start(port);
        base = "http://localhost:" + port + "/";
        // create() runs onCreate, and runServices then drains any service started by creating or
        // binding.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller.get());
        runServices();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(ACS + action);
        }
        for (String action : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + action);
        }
        // A broadcast that carries the default category matches only if the filter lists it too;
        // one with no category still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it sees each broadcast after the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().equals(FD + "PROGRESS")) {
                    // Read here, inside the PROGRESS delivery, while the download notification is
                    // still posted.
                    progressNotification = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // The cache maps are held statically by file name and outlive service instances, so each
        // is reset to null.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService.putCache(OTHER, null);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** Binds as a screen does and selects the global cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AudioCacheService created) {
        // The binder holds a reference to the service, and get() on it returns the instance
        // itself.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).serviceReference.get();
        // Callers run runServices after binding, so any service that selecting a file starts has
        // finished before they check.
        bound.selectFile(CACHE);
        return bound;
    }

    @Test
    public void downloadCachesTheTrackRecordsItAndAutoplays() {
        String uri = base + "song1.wav";
        download(uri, true);
        assertNotNull(find(ACS + "DOWNLOADING"));
        // The DOWNLOADED broadcast carries the path the file was written to.
        File file = new File(find(ACS + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The file lies one folder below the cache dir; the refused-type test shows that folder to
        // be "audio_cache".
        assertEquals(app.getCacheDir(), file.getParentFile().getParentFile());
        // 4044 is the size of song1.wav as AudioServer serves it, and the notification's progress
        // maximum must equal it.
        assertEquals(4044, file.length());
        assertEquals("audio_cache", progressNotification.getChannelId());
        assertEquals(4044, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(autoplayed());
        // A separate map reads back what the service wrote to CACHE, so the check covers the saved
        // file and not the service's memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        try {
            saved.load(app, CACHE);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.isInCache(uri));
        assertEquals(file.getPath(), saved.getLocalPath(uri));
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndPlays() {
        download(base + "song1.wav", false);
        // Cleared so that find sees only the second download's broadcasts; a DOWNLOADING from the
        // first would otherwise fail the assertNull.
        broadcasts.clear();
        download(base + "song1.wav", true);
        assertNotNull(find(ACS + "ALREADY_IN_CACHE"));
        assertNull(find(ACS + "DOWNLOADING"));
        assertTrue(autoplayed());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedContentTypeEndsInErrorWithoutFile() {
        download(base + "page.html", false);
        assertNotNull(find(ACS + "ERROR"));
        assertNull(find(ACS + "DOWNLOADED"));
        // list() on a missing folder returns null, so this also requires that the audio_cache
        // folder exists, though empty.
        assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() {
        String uri = base + "song1.wav";
        download(uri, false);
        String path = service.getLocalPath(uri);
        Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
        // Deletion is waited for through its broadcast rather than drained with runServices.
        service.onStartCommand(delete.putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        await(ACS + "DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void cacheSurvivesSaveAndLoad() {
        String uri = base + "song2.wav";
        service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        service.setItemSaved(uri, true);
        // 1234 is an arbitrary progress value that must come back unchanged after the reload.
        service.setItemProgress(uri, 1234);
        save(service, CACHE);
        // A new process: no shared map, a new service.
        controller.destroy();
        // Without clearing the static entry, the fresh service would read the old map, and the
        // reload would prove nothing.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class);
        // LOAD_CACHE names the file to read; runServices then runs whatever work it starts.
        fresh.onStartCommand(load.putExtra(AudioCacheService.EXTRA_FILENAME, CACHE), 0, 1);
        runServices();
        CacheItem item = bind(fresh).getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertEquals(1234, item.progress);
    }

    /** Items set before a file is selected join the items loaded from that file. */
    @Test
    public void itemsSetBeforeAFileIsSelectedAreKept() {
        String saved = base + "song2.wav";
        String early = base + "song1.wav";
        service.setItemStatus(saved, CacheItem.CacheStatus.DOWNLOADED);
        save(service, CACHE);
        controller.destroy();
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Set on the fresh service before bind selects CACHE; after the load, both this item and
        // the saved one must be present.
        fresh.setItemStatus(early, CacheItem.CacheStatus.DOWNLOADED);
        bind(fresh);
        runServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem(saved).status);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem(early).status);
    }

    /** Saving a file other than the selected one writes that file's own map. */
    @Test
    public void savingAnotherFileWritesItsOwnMap() throws IOException {
        service.setItemStatus(base + "song1.wav", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(base + "song2.wav", CacheItem.CacheStatus.DOWNLOADED);
        // The map installed for OTHER is the one saving that file writes. assertSame then checks
        // that saving neither replaces it nor merges in the selected map's song1 entry.
        AudioCacheService.putCache(OTHER, other);
        save(service, OTHER);
        AudioCacheMap written = new AudioCacheMap(null);
        written.load(app, OTHER);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, written.getStatus(base + "song2.wav"));
        assertNull(written.getItem(base + "song1.wav"));
        assertSame(other, AudioCacheService.getCache(OTHER));
    }

    private void save(AudioCacheService target, String file) {
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class);
        target.onStartCommand(save.putExtra(AudioCacheService.EXTRA_FILENAME, file), 0, 2);
        runServices();
    }

    @Test
    public void cancelStopsTheRunningDownloadAndReportsOnce() throws IOException {
        // An endless fast stream, so that the download runs until it is cancelled.
        HttpServer endless = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        endless.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes the response chunked, with no end. The loop writes 64 KiB
                // blocks until a write fails, and the finally block then closes the exchange.
                exchange.sendResponseHeaders(200, 0);
                try {
                    while (true) {
                        exchange.getResponseBody().write(new byte[65536]);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        endless.start();
        try {
            String live = "http://localhost:" + endless.getAddress().getPort() + "/live";
            File dir = app.getCacheDir();
            // FileDownloader is driven directly here, without AudioCacheService in between.
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
            downloader.onStartCommand(downloadIntent(live, new File(dir, "live")), 0, 1);
            // Waiting for PROGRESS makes sure the endless download is running before the second
            // one is queued behind it.
            await(FD + "PROGRESS");
            downloader.onStartCommand(downloadIntent(base + "song1.wav", new File(dir, "song1.wav")), 0, 2);
            Intent cancel = new Intent("com.bradavik.straykids.bayam.FileDownloader.action.CANCEL", null, app,
                    FileDownloader.class);
            // The cancel names only the live URI, so the queued song1 download must still finish,
            // which the next line waits for.
            downloader.onStartCommand(cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, live), 0, 3);
            assertEquals(base + "song1.wav", await(FD + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            // The count, not just the presence, of CANCELLED is checked, so a duplicate report
            // fails the test.
            int cancelled = 0;
            for (Intent intent : broadcasts) {
                cancelled += intent.getAction().equals(FD + "CANCELLED") ? 1 : 0;
            }
            assertEquals(1, cancelled);
            assertNull(find(FD + "ERROR"));
            // The partly written file must be removed on cancel.
            assertFalse(new File(dir, "live").exists());
        } finally {
            endless.stop(0);
        }
    }

    private static Intent downloadIntent(String uri, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to.getPath());
    }

    /** A DOWNLOAD intent as the screens send it, then the services it starts. */
    private void download(String uri, boolean autoplay) {
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // A fresh request code from IdGenerator keeps this PendingIntent from being matched with
        // an earlier one for the same PLAY intent; the flags are 0.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(app, IdGenerator.next(),
                new Intent("com.bradavik.straykids.bayam.audio.action.PLAY"), 0));
        service.onStartCommand(intent, 0, 1);
        runServices();
    }

    private boolean autoplayed() {
        // The autoplay PendingIntent sends a normal app broadcast rather than a local one, so it
        // is looked for among the application's broadcast intents.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.bradavik.straykids.bayam.audio.action.PLAY".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs each started service on its worker thread until none is left. */
    private void runServices() {
        // getNextStartedService removes each intent from the queue. The loop goes on while
        // services started by the ones just run keep adding intents.
        Intent intent;
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends IntentService> started;
            try {
                // The service class is taken from the intent's component and must be an
                // IntentService, or asSubclass throws.
                started = Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            started.get().onStartCommand(intent, 0, 1);
            // Each service gets at most 20 seconds to stop itself. After that it is destroyed
            // anyway, so a stuck job fails the test's checks instead of hanging it.
            long end = System.currentTimeMillis() + 20000;
            while (!shadowOf(started.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                idle();
            }
            // The looper is idled again after destroy, so broadcasts posted while the service shut
            // down are delivered before the next intent.
            started.destroy();
            idle();
        }
    }

    /**
     * Polls for up to 20 seconds; on timeout the assertNotNull fails with the action name as its
     * message.
     */
    private Intent await(String action) {
        long end = System.currentTimeMillis() + 20000;
        while (find(action) == null && System.currentTimeMillis() < end) {
            idle();
        }
        assertNotNull(action, find(action));
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Idling the main looper delivers what worker threads posted to it, and the 5 ms sleep lets
     * those threads move on between polls.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
