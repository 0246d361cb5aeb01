/*
 * Checks Playlist's position rules on a list built from the Audio505793 resource arrays without
 * expanding it. The first test covers both ends of the list with repeat off and on, plus getItem
 * out of range. The second test covers a shuffled order.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Built without expanding; the tests rely on it having exactly four tracks, at indices 0 to 3.
     */
    private static Playlist fourTracks() {
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .withResources(RuntimeEnvironment.getApplication(), R.array.Audio505793_track_files,
                        R.array.Audio505793_track_titles, R.array.Audio505793_track_descriptions,
                        R.array.Audio505793_track_types)
                .build();
    }

    @Test
    public void advanceAndPreviousWrapOnlyWhenRepeating() {
        Playlist list = fourTracks();
        list.setCurrentIndex(3);
        // With repeat off, advancing from the last track keeps the index at 3 instead of wrapping.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // Under ALL_TRACKS, previous() wraps too, from 0 back to 3.
        list.previous();
        assertEquals(3, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        assertNull(list.getItem(4));
        assertNull(list.getItem(-1));
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = fourTracks();
        list.setCurrentIndex(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // The current track counts as played, so three advances must reach the other three tracks.
        played.add(list.getCurrentIndex());
        for (int i = 0; i < 3; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(4, played.size());
        int last = list.getCurrentIndex();
        // A fourth advance finds no track left in the shuffled order and leaves the index
        // unchanged.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(last, list.getCurrentIndex());
    }
}
