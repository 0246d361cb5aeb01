/*
 * Checks AudioListAdapter inside a RecyclerView hosted by a test activity that is both the play
 * listener and the menu listener. It binds a playlist whose row 1 is current and playing, then
 * checks that row's title text and bold style. A tap and a long press on that row must reach
 * onItemPlay, onCreateItemMenu and onContextItemSelected. Screen records each call in its fields,
 * and the test compares them afterwards.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /** Joins the adapter the way the screens do: the activity is both listeners. */
    public static class Screen extends Activity implements AudioListAdapter.ItemPlayListener, AudioListAdapter.ItemMenuListener {
        RecyclerView list;
        /**
         * -2 means "not called"; it differs from any row position and from -1.
         */
        int played = -2;
        int menuRow = -2;
        MenuItem picked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            setContentView(list);
        }

        @Override
        public void onItemPlay(int position) {
            played = position;
        }

        @Override
        public void onCreateItemMenu(ContextMenu menu, int position) {
            menuRow = position;
            // The item id is the row position and the group id is 6, so the test can tell which
            // row the picked item came from.
            menu.add(6, position, 0, "Track info");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            picked = item;
            return true;
        }
    }

    @Test
    public void tapPlaysTheRowAndLongPressMenuReachesTheActivity() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander(screen).withResources(screen, R.array.Audio505793_track_files,
                R.array.Audio505793_track_titles, R.array.Audio505793_track_descriptions, R.array.Audio505793_track_types).build();
        // Row 1 is made current and the player state Playing; the test expects that row's title to
        // be bold.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        // The activity is passed three times: as the context and as both listeners.
        screen.list.setAdapter(new AudioListAdapter(screen, screen, screen, playlist, R.layout.audio_list_row_audio505793));
        // Measured and laid out by hand so the rows exist as child views; with no scrolling, child
        // 1 is the row at position 1.
        screen.list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.list.layout(0, 0, 480, 800);

        View row = screen.list.getChildAt(1);
        TextView title = (TextView) row.findViewById(R.id.title_text);
        assertEquals("Song One", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

        row.performClick();
        assertEquals(1, screen.played);

        row.performLongClick();
        // Idling runs the work posted by the long press, so the menu has been built and shown
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.menuRow);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks entry 0, the only item onCreateItemMenu added.
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals(6, screen.picked.getGroupId());
        assertEquals(1, screen.picked.getItemId());
    }
}
