/*
 * Tests AudioService playback on Robolectric's ShadowMediaPlayer: play, pause, resume, seek and
 * stop; next and previous; the end of a track under each repeat mode; a player error; playing
 * after a playlist load; and replacing the playlist when a list is reloaded. setUp registers
 * durations for the asset and the remote addresses the playlist names, builds the playlist from
 * resources, creates the service, and turns each local broadcast into a short string in events.
 * Tests drive the service through onStartCommand and idle the main looper, then compare events()
 * with the expected sequence. idleFor moves the looper's clock forward so a track reaches its end
 * or a scheduled error.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.bradavik.straykids.bayam.";
    /**
     * The base address under which media info is registered for the playlist's remote tracks.
     */
    private static final String SERVER = "http://localhost:8765/";

    private final List<String> events = new ArrayList<String>();
    private Context context;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // An asset is played from the app's apk: tell its descriptors apart by their offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "apk@" + offset;
            }
        });
        AssetFileDescriptor intro = context.getAssets().openFd("Audio505793/intro.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(), intro.getLength()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "song1.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "live"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        playlist = buildPlaylist();

        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped, then some actions are reshaped. STATE_CHANGED becomes
                // the state name, such as "Playing"; POSITION_CHANGED with seek 500 becomes
                // "POSITION_CHANGED 500"; ERROR gets its message appended.
                String action = intent.getAction().substring(PKG.length() + "broadcast.".length());
                if (action.equals("STATE_CHANGED")) {
                    action = intent.getStringExtra(PKG + "extra.STATE");
                } else if (action.equals("POSITION_CHANGED")) {
                    action += " " + intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1);
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    action = "text " + intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
                } else if (action.equals("ERROR")) {
                    action += " " + intent.getStringExtra(PKG + "extra.ERROR_MESSAGE");
                }
                events.add(action);
            }
        }, filter);
    }

    private Playlist buildPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio505793/playlist_946852_714959_505793";
        expander.id = PKG + "Audio505793";
        return expander.withResources(context, R.array.Audio505793_track_files, R.array.Audio505793_track_titles,
                R.array.Audio505793_track_descriptions, R.array.Audio505793_track_types).build();
    }

    private void send(String action, int trackIndex) {
        // -1 is passed as the track index for actions that take no track.
        service.onStartCommand(new Intent(action).putExtra(PKG + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int millis) {
        // Advancing the clock by at least a track's duration makes the shadow player reach the end
        // of that track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts received since the last call. */
    private List<String> events() {
        List<String> received = new ArrayList<String>(events);
        events.clear();
        return received;
    }

    @Test
    public void playsPausesResumesSeeksAndStopsAnAssetTrack() {
        AudioService bound = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(PKG + "audio.action.START"))).serviceReference.get();
        assertSame(service, bound);
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setPlayOnLoad(false);

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Intro", "Preparing", "Playing"), events());
        assertEquals(1000, service.getDuration());
        // The foreground notification opens the activity named by the playlist id, marked as
        // coming from the notification, with AutoPlayTrack set to -1.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio505793", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        assertEquals(-1, screen.getIntExtra("AutoPlayTrack", 0));
        // a cache save while the track plays leaves the playback notification as it is
        Robolectric.buildService(AudioCacheSaver.class).create();
        List<String> shown = new ArrayList<String>();
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            shown.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(shown.contains("Intro"));

        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        // seekTo is called directly, not by intent, and still produces a POSITION_CHANGED 500
        // broadcast.
        service.seekTo(500);
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Paused", "Playing", "POSITION_CHANGED 500", "Stopped"), events());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Drops the events of the first play, so the next check sees only the move to the next
        // track.
        events();

        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Song One", "Preparing", "Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Intro", "Preparing", "Playing"), events());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 3);
        events();
        // Row 3 lasts 3000 ms. Under ONE_TRACK, its end restarts the same row, with a new
        // TRACK_CHANGED for index 3.
        playFor(3000);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Live radio", "Preparing", "Playing"), events());
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playFor(3000);
        // Row 3 is the last row, so under ALL_TRACKS its end wraps around to row 0.
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Intro", "Preparing", "Playing"), events());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Row 3 is replayed before the clock runs, because the ALL_TRACKS check left row 0
        // playing.
        send(service.getPlayAction(), 3);
        events();
        playFor(3000);
        assertEquals(Arrays.asList("Stopped"), events());
    }

    @Test
    public void playerErrorStopsAndReportsTheTrack() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // An error is scheduled 500 ms into list.m3u, row 2's address, so playFor(500) reaches it;
        // the player then stops and reports the row's title.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "list.m3u"), broken);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        playFor(500);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Remote playlist", "Preparing", "Playing", "Stopped",
                "ERROR Unable to play Remote playlist"), events());
    }

    @Test
    public void downloadAndPlayReloadsTheListThenPlaysTheTrack() {
        Intent load = Audio505793_PlaylistManager.createLoadIntent(context, "Audio505793_playlist.json");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PKG + "extra.TITLE", "Song One")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The service has no playlist yet. It starts the load intent and stays stopped, and the
        // TITLE extra alone gives the first "text Song One".
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Delivering the loaded list resumes the pending play of row 1 from it.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("text Song One", "TRACK_CHANGED", "text Song One", "Preparing", "Playing"), events());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aReloadedListReplacesThePlayedOneOnlyIfItHoldsTheTrack() {
        // row 2 holds row 1's file too, as a remote playlist that names it would
        playlist.getItem(2).uri = SERVER + "song1.wav";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        Playlist reloaded = buildPlaylist();
        reloaded.getItem(2).uri = SERVER + "song1.wav";
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(2, reloaded.getCurrentIndex());

        // moved in the list: found by its address
        Playlist moved = buildPlaylist();
        AudioService.onPlaylistLoaded(moved);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(moved, service.getPlaylist());
        assertEquals(1, moved.getCurrentIndex());

        // A list built from the reloaded id and folder alone, given to onPlaylistExpanded, must
        // leave the played list and playback as they are.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(reloaded.id, reloaded.folder);
        AudioService.onPlaylistExpanded(template.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(moved, service.getPlaylist());
        assertTrue(service.isPlaying());
    }
}
