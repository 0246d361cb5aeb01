/*
 * Drives the per-screen PlaylistManager services the way the screens do. send() starts a manager
 * with an action intent, lets the host run it, and returns the local broadcasts it answered with
 * as a string such as "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]". Each manager keeps its list in static
 * state behind its own getter and setter, so a test sets or clears that list between sends to
 * force a load from file. The expansion tests run AudioServer on port 8765, the port in the
 * expected track URIs. They also check that AudioService ends up holding the very list object the
 * manager holds.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.AudioServer;

/** The managers' jobs through their intents and local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key; the receiver reads the STATUS extra under it.
     */
    private static final String EXTRA = "com.bradavik.straykids.bayam.PlaylistManager.extra.";
    private static final String FILE = "Audio505793_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();
    private AppHost host;

    @Before
    public void listen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the Audio505793 and Audio505805 managers' broadcasts are recorded, so tests of
        // other screens cannot check what send() returns.
        for (String screen : new String[] {"Audio505793", "Audio505805"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.bradavik.straykids.bayam." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy pattern strips everything up to the last dot and keeps the broadcast
                // name. For example, a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Sends one job to a manager as the screens do and returns the broadcasts it answered with. */
    private String send(Class<?> manager, String action, Intent extras) {
        received.clear();
        // Audio505793_PlaylistManager gives the screen name Audio505793, which prefixes the action
        // and matches the broadcast filter.
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        // Naming the class makes the intent explicit, so it reaches that manager whatever the
        // action string says.
        Intent intent = new Intent("com.bradavik.straykids.bayam." + screen + ".PlaylistManager.action." + action, null, app, manager);
        app.startService(intent.putExtras(extras));
        // received is read only after host.run(), which the test relies on to carry the job
        // through to its broadcasts.
        host.run();
        return received.toString();
    }

    private static Playlist template(String screen) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // For Audio505793 the path is "Audio505793/playlist_946852_714959_505793", since
        // substring(5) drops the five letters of "Audio".
        builder.path = screen + "/playlist_946852_714959_" + screen.substring(5);
        builder.id = "com.bradavik.straykids.bayam." + screen;
        return builder.build();
    }

    /** The section's list as the manager and AudioService hold it before it is expanded. */
    private Playlist held(String screen) {
        Playlist list = template(screen);
        // Handing AudioService this same object lets the tests check with assertSame that
        // expanding leaves the service holding the manager's resulting list.
        host.audioService.setPlaylist(list);
        return list;
    }

    private static Intent expandExtras(int files, int titles, int descriptions, int types, String fileName) {
        // This overload always asks for a save after expanding, so the expected answers end with
        // PLAYLIST_SAVED.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The section's own arrays, with no save after expanding. */
    private Intent expandExtras(String screen) {
        int[] ids = new int[4];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // Arrays are found by name, for example Audio505808_track_titles; getIdentifier gives
            // 0 for a name with no such array.
            ids[i] = app.getResources().getIdentifier(screen + "_track_" + names[i], "array", app.getPackageName());
        }
        return expandExtras(ids[0], ids[1], ids[2], ids[3], "");
    }

    @Test
    public void loadReportsNotFoundThenFreshThenStale() throws Exception {
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        // Nothing has been saved yet in this test, so the first load reports NOT_FOUND; the
        // maximum age of 86400000 ms is one day.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(Audio505793_PlaylistManager.class, "LOAD", load));

        Audio505793_PlaylistManager.setCurrentPlaylist(template("Audio505793"));
        assertEquals("[PLAYLIST_SAVED]", send(Audio505793_PlaylistManager.class, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        // Clearing the static list means the assertions below can only pass on a list read back
        // from the file.
        Audio505793_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", send(Audio505793_PlaylistManager.class, "LOAD", load));
        Playlist loaded = Audio505793_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio505793", loaded.folder);
        assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);

        // The 20 ms sleep makes the file older than the 10 ms maximum age set next, so the same
        // load now reports STALE.
        Thread.sleep(20);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(Audio505793_PlaylistManager.class, "LOAD", load));
    }

    @Test
    public void expandReplacesTheRemoteM3uByItsTracksAndSavesTheList() {
        // The port is fixed because the expanded track URIs are checked as localhost:8765.
        AudioServer server = AudioServer.start(8765);
        try {
            Audio505793_PlaylistManager.setCurrentPlaylist(held("Audio505793"));
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(Audio505793_PlaylistManager.class, "EXPAND",
                    expandExtras(R.array.Audio505793_track_files, R.array.Audio505793_track_titles,
                            R.array.Audio505793_track_descriptions, R.array.Audio505793_track_types, FILE)));
        } finally {
            server.stop();
        }
        Playlist expanded = Audio505793_PlaylistManager.getCurrentPlaylist();
        // The remote m3u row is replaced by its tracks: five rows, the fourth is song2.wav from
        // the server and the last is a live stream.
        assertEquals(5, expanded.size());
        assertEquals("http://localhost:8765/song2.wav", expanded.getUri(3));
        assertEquals("Song Two", expanded.getItem(3).title);
        assertEquals(true, expanded.getItem(4).type.isLiveStream());
        // assertSame requires the service to hold the very list the manager holds, not an equal
        // one.
        assertSame(expanded, host.audioService.getPlaylist());

        // the saved file gives the same list back
        Audio505793_PlaylistManager.setCurrentPlaylist(null);
        // The test expects a maximum age of 0 to load a file saved moments ago.
        assertEquals("[PLAYLIST_LOADED]", send(Audio505793_PlaylistManager.class, "LOAD",
                new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        Playlist loaded = Audio505793_PlaylistManager.getCurrentPlaylist();
        assertEquals(true, loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Song Two", loaded.getItem(3).title);
    }

    /** Audio505805 names a .pls list. */
    @Test
    public void expandReadsAPlsList() {
        AudioServer server = AudioServer.start(8765);
        try {
            // This manager's static list is reached through setPlaylist and getPlaylist instead of
            // the current-playlist pair.
            Audio505805_PlaylistManager.setPlaylist(held("Audio505805"));
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(Audio505805_PlaylistManager.class, "EXPAND",
                    expandExtras(R.array.Audio505805_track_files, R.array.Audio505805_track_titles,
                            R.array.Audio505805_track_descriptions, R.array.Audio505805_track_types, "Audio505805_playlist.json")));
        } finally {
            server.stop();
        }
        Playlist expanded = Audio505805_PlaylistManager.getPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Song One", expanded.getItem(1).title);
        assertEquals("http://localhost:8765/song2.wav", expanded.getUri(2));
        assertSame(expanded, host.audioService.getPlaylist());
    }

    /** The other managers hand AudioService the expanded list too. */
    @Test
    public void expandHandsTheExpandedListToTheAudioService() {
        AudioServer server = AudioServer.start(8765);
        try {
            Audio505808_PlaylistManager.setCurrentPlaylist(held("Audio505808"));
            // No broadcast is checked here because the receiver registered in listen() does not
            // listen for these screens; only the resulting lists are checked.
            send(Audio505808_PlaylistManager.class, "EXPAND", expandExtras("Audio505808"));
            assertEquals(3, Audio505808_PlaylistManager.getCurrentPlaylist().size());
            assertSame(Audio505808_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
            Audio505814_PlaylistManager.setCurrentPlaylist(held("Audio505814"));
            send(Audio505814_PlaylistManager.class, "EXPAND", expandExtras("Audio505814"));
            assertEquals(4, Audio505814_PlaylistManager.getCurrentPlaylist().size());
            assertSame(Audio505814_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
            // Audio505832's manager calls its static list the loaded playlist.
            Audio505832_PlaylistManager.setLoadedPlaylist(held("Audio505832"));
            send(Audio505832_PlaylistManager.class, "EXPAND", expandExtras("Audio505832"));
            assertEquals(3, Audio505832_PlaylistManager.getLoadedPlaylist().size());
            assertSame(Audio505832_PlaylistManager.getLoadedPlaylist(), host.audioService.getPlaylist());
        } finally {
            server.stop();
        }
    }
}
