/*
 * Robolectric tests of the audio screen's player bar, run once per section through ScreenTest's
 * parameters. Each test opens the screen, drives it by button clicks, menu items, row taps or the
 * seek bar, and then checks three things: the state of host.audioService, the bar's texts and
 * visibility, and the toasts and saved preferences. media() runs before each test and gives
 * ShadowMediaPlayer a duration for the section's intro asset and for the server's song1.wav, so
 * the service can prepare and play them. Every helper action ends with host.run(), as open() does,
 * so work started by the action has run before anything is asserted.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;

/** The player bar, its buttons and menu items, and the service broadcasts it shows, on every audio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlayerTest extends ScreenTest {

    /**
     * Base URL of the AudioServer that ScreenTest.startHost starts on port 8765 before each test;
     * the media info for song1.wav and the remote lists is keyed by URLs built from it.
     */
    private static final String SERVER = "http://localhost:8765/";

    /**
     * Set by open() at the start of each test; all view helpers below read from it, so they need a
     * screen to have been opened first.
     */
    private Activity screen;
    /**
     * Kept in a field so serviceErrorIsShownAsTheTitle can attach an exception to the very source
     * that the intro track resolves to.
     */
    private DataSource introSource;

    public ScreenPlayerTest(String section) {
        super(section);
    }

    @Before
    public void media() throws IOException {
        // Assets are played from the apk: tell their descriptors apart by their offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // An asset at offset N becomes the key "apk@N", so the info registered below
                // matches the descriptor the service opens for the same asset at play time.
                return "apk@" + offset;
            }
        });
        // Opens, for example, Audio505793/intro.wav from the app's assets; the descriptor's offset
        // and length identify the intro track.
        AssetFileDescriptor intro = RuntimeEnvironment.getApplication().getAssets().openFd("Audio" + section + "/intro.wav");
        introSource = DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(), intro.getLength());
        // MediaInfo(1000, 0) is a duration of 1000 ms with no preparation delay; that duration is
        // why the play test expects a total time of "0:01".
        ShadowMediaPlayer.addMediaInfo(introSource, new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Song One is 2000 ms long, so a seek to 1500 ms stays inside the track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "song1.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Screens left open would keep receiving the next test's broadcasts (LocalBroadcastManager is a singleton). */
    private void click(int id) {
        // Clicks the view, then lets host.run() finish the service commands and broadcasts that
        // the click starts.
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Robolectric's ShadowActivity delivers the item to the screen's options-menu handling as
        // if the user had picked it.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list must be measured and laid out before findViewHolderForAdapterPosition can
        // return a holder; a row that does not fit in 480x800 has none, and the click then fails
        // with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // True only for VISIBLE, so INVISIBLE (the blinking time) and GONE both count as not
        // shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String pref(String key) {
        // Reads the preferences file named after AudioActivity and returns null for a key that was
        // never saved, so the assert then fails against the expected mode name.
        return screen.getSharedPreferences("com.bradavik.straykids.bayam.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The bar shows title as the playing track of this screen's list. */
    private void assertPlaying(String title) {
        assertTrue(host.audioService.isPlaying());
        // The playlist id must equal the screen's class name, which tells this screen's list apart
        // from anotherList(), whose id is "other".
        assertEquals(screenClass.getName(), host.audioService.getPlaylist().id);
        assertEquals(title, host.audioService.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    private void assertToast(int textRes) {
        // Only the most recent toast is compared, so each assert has to follow the action that
        // raised it.
        assertEquals(screen.getString(textRes), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playButtonPlaysTheFirstTrackFromItsStart() {
        screen = open(null);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Presets a start position of 700 ms; the assert below requires the play button to ignore
        // it and start the first track near 0.
        host.audioService.startPosition = 700;
        click(R.id.play);
        assertPlaying("Intro");
        assertTrue(host.audioService.getPosition() < 700);
        // The intro asset was given 1000 ms, which formats as "0:01".
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumes() {
        screen = open(null);
        click(R.id.play);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Advancing the main looper by 600 ms lets the pause blink hide the current time at least
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertPlaying("Intro");
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevAskTheServiceWhileThisListPlays() {
        screen = open(null);
        click(R.id.play);
        // From Intro (row 0), next moves to row 1, Song One, and prev returns to Intro, all within
        // the screen's list.
        click(R.id.next);
        assertPlaying("Song One");
        click(R.id.prev);
        assertPlaying("Intro");
    }

    @Test
    public void rowTapPlaysThatRowSeekBarSeeksItMenuStopResetsTheBar() {
        screen = open(null);
        // Row 1 is Song One, so tapping it plays that row directly without the play button.
        tapRow(1);
        assertPlaying("Song One");
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag does; the main looper is then idled so
        // posted work runs and the service seeks to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, host.audioService.getPosition());
        assertEquals(1500, seekBar.getProgress());
        // 1500 ms is 1 whole second; the leftover 500 ms is dropped, giving "0:01".
        assertEquals("0:01", text(R.id.time_current));

        // Stop resets the bar: progress 0, time "0:00", an empty title and the play button shown
        // again.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void serviceErrorIsShownAsTheTitle() {
        // The shadow player throws this IOException when the service opens the intro source, so
        // play fails and the service ends up stopped.
        ShadowMediaPlayer.addException(introSource, new IOException("broken"));
        screen = open(null);
        click(R.id.play);
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.unable_to_play_track, "Intro"), text(R.id.track_title));
    }

    @Test
    public void shuffleButtonAndMenuSetTheMode() {
        screen = open(null);
        // The service holds a list other than the screen's, so the shuffle toggles are checked
        // while the screen's own list is not the one playing.
        host.audioService.setPlaylist(anotherList());
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        // The mode is saved under PLAYLIST_MODE as the enum constant's name.
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheMode() {
        screen = open(null);
        host.audioService.setPlaylist(anotherList());
        // Paired by index: the i-th click must show toasts[i] and set modes[i], and the third
        // click brings repeat back to OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertToast(toasts[i]);
            assertEquals(modes[i], host.audioService.getRepeatMode());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
        }
        // The menu sets a mode directly instead of cycling through the modes.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
    }

    /**
     * The launch intent's AutoPlayTrack is played once the list has arrived while the service is stopped or
     * paused on another list; a row past the end of the list plays nothing.
     */
    @Test
    public void autoPlayTrackOfTheLaunchIntentPlaysThatTrack() {
        // AutoPlayTrack 1 plays row 1 of the screen's list, Song One, once the list has loaded.
        screen = open(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying("Song One");
        close();

        // Stops the service with its stop action so the next launch starts from the stopped state.
        host.audioService.onStartCommand(new Intent(host.audioService.getStopAction()), 0, 1);
        // 99 is past the end of the list, so nothing plays and the service stays stopped.
        screen = open(new Intent().putExtra("AutoPlayTrack", 99));
        assertTrue(host.audioService.isStopped());
        close();

        // Row 1 of the other list, not expanded, is a remote file or playlist
        for (String list : new String[] {"list.pls", "list.m3u"}) {
            // Each possible remote row gets a 1000 ms duration so the shadow player can prepare
            // row 1 whichever URL it is.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + list), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        host.audioService.setPlaylist(anotherList());
        // Plays row 1 of the other list, then pauses it; the launch below must switch the service
        // to the screen's own list and play its row 1.
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra("com.bradavik.straykids.bayam.extra.TRACK_INDEX", 1), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        host.audioService.onStartCommand(new Intent(host.audioService.getPauseAction()), 0, 1);
        assertTrue(host.audioService.isPaused());
        screen = open(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying("Song One");
    }

    /** A list of the same tracks that is not the screen's. */
    private Playlist anotherList() {
        Context app = RuntimeEnvironment.getApplication();
        // Built from this section's own track resources, so its tracks match the screen's list
        // while its id and path differ.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app).withResources(app, res("track_files", "array"),
                res("track_titles", "array"), res("track_descriptions", "array"), res("track_types", "array"));
        // Any id other than the screen's class name makes the service treat this list as not the
        // screen's.
        other.id = "other";
        other.path = "Other/list";
        return other.build();
    }
}
