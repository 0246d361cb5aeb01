/*
 * Runs once per audio section, opening the section's screen through ScreenTest and reading rows
 * from its AudioListAdapter. trackInfo() picks the track-info context entry and waits for the
 * progress dialog (3) to give way to the info dialog (2). It then flattens what dialog 2 shows
 * into "title|part=text|…" for comparison with titled(). Tags come from Robolectric's metadata
 * shadow, keyed by URL or by an asset's descriptor. Live-stream status comes from the AudioServer
 * on port 8765. The share tests read the ACTION_SEND intent the screen starts.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.AudioServer;

/** Track info (dialogs 3 and 2) and sharing from the options and row menus, on every audio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenInfoTest extends ScreenTest {

    /**
     * The test restarts server on this same port below; rows and metadata keys are built from
     * these URLs.
     */
    private static final String SERVER = "http://localhost:8765/";
    /**
     * What dialog 2 shows for the live row after its title. The stream title follows a blank line
     * in the title view, and the status lines form the shoutcast part.
     */
    private static final String LIVE_STATUS = "\n\nStray Radio - Live|shoutcast=Status: online\nListeners: 0 (0 unique)\n"
            + "Peak listeners: 0\nMax listeners: 100\nBitrate: 128 kbps";

    private Activity screen;
    private AudioListAdapter list;

    public ScreenInfoTest(String section) {
        super(section);
    }

    @Before
    public void openScreen() {
        // An asset is read from the apk: tell its descriptors apart by their offset
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Keying descriptor sources by offset alone makes the DataSource the test builds
                // from an AssetFileDescriptor equal to the one the screen builds for the same
                // asset.
                return "apk@" + offset;
            }
        });
        screen = open(null);
        list = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private int row(String uriEnd) {
        for (int i = 0; i < list.getItemCount(); i++) {
            // Rows are matched by URI suffix, so the tests work whatever the section's list holds;
            // the first match wins.
            if (list.getItem(i).uri.endsWith(uriEnd)) {
                return i;
            }
        }
        throw new AssertionError("no row " + uriEnd);
    }

    /** The live stream's row; a list without one gets its last row turned into the stand-in's stream. */
    private int liveRow() {
        int last = list.getItemCount() - 1;
        // The adapter's item is changed in place, so the screen's later lookups use the new URI
        // and type.
        if (!list.getItem(last).type.isLiveStream()) {
            list.getItem(last).uri = SERVER + "live";
            list.getItem(last).type = AudioItem.TrackType.STREAM;
        }
        return row("/live");
    }

    private void contextItem(int group, int row) {
        // The row goes in as the item id and the group picks the action: group 6 opens track info
        // and group 4 shares the row in the tests below.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** The row's title plus "|description=…" when it has one: how dialog 2 ends. */
    private String titled(int row, String middle) {
        AudioItem item = list.getItem(row);
        boolean described = (item.description != null) && (item.description.length() > 0);
        return item.title + middle + (described ? "|description=" + item.description : "");
    }

    /** Picks "track info" on the row: dialog 3 until the lookup ends, then dialog 2 as "title|section=text|…". */
    private String trackInfo(int row) throws InterruptedException {
        contextItem(6, row);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Dialog 3 is a ProgressDialog showing getting_track_info while the lookup runs.
        assertEquals(screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
        long end = System.currentTimeMillis() + 10000;
        // The lookup runs off the main thread and its result is handled on the main looper. So the
        // loop keeps idling until another dialog becomes the latest or 10 s pass.
        while ((ShadowDialog.getLatestDialog() == progress) && (System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(info, shadowOf(screen).getDialogById(2));
        assertTrue(info.isShowing());
        StringBuilder shown = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        // Parts are read in this fixed order, which is why expected strings list artist before
        // album before year.
        for (String part : new String[]{"artist", "album", "year", "shoutcast", "description"}) {
            TextView text = (TextView) info.findViewById(id(part + "_text"));
            // A part's heading and line must be shown or hidden together with its text; the part
            // name labels any mismatch.
            assertEquals(part, text.getVisibility(), info.findViewById(id(part + "_heading")).getVisibility());
            assertEquals(part, text.getVisibility(), info.findViewById(id(part + "_line")).getVisibility());
            if (text.getVisibility() == View.VISIBLE) {
                shown.append('|').append(part).append('=').append(text.getText());
            }
        }
        // Android prepares the dialog on every showDialog, Robolectric only when it creates it
        screen.removeDialog(2);
        return shown.toString();
    }

    private int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    /** The text of the ACTION_SEND the screen started last. */
    private String sent() {
        // getNextStartedActivity removes the intent it returns, so each call sees a start only
        // once.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String share() {
        shadowOf(screen).clickMenuItem(R.id.share);
        return sent();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws IOException, InterruptedException {
        // The asset is opened as the screen would open it, so its start offset gives the same
        // "apk@offset" key.
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio" + section + "/intro.wav");
        DataSource intro = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stray Kids");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        int row = row("intro.wav");
        assertEquals(titled(row, "|artist=Stray Kids|year=2019"), trackInfo(row));
        // showing track info leaves the playlist-refresh spinner alone
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws InterruptedException {
        // Remote files are keyed by their URL string instead of a descriptor.
        ShadowMediaMetadataRetriever.addMetadata(SERVER + "song1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stray Kids");
        ShadowMediaMetadataRetriever.addMetadata(SERVER + "song1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bayam");
        int row = row("song1.wav");
        assertEquals(titled(row, "|artist=Stray Kids|album=Bayam"), trackInfo(row));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws InterruptedException {
        int row = liveRow();
        // No tags are set, so dialog 2 shows only the title, the server's status and any
        // description.
        assertEquals(titled(row, LIVE_STATUS), trackInfo(row));
    }

    /** A server that was down is asked again once it is back; one without a status page (404) only once. */
    @Test
    public void aStreamWhoseStatusPageFailsIsShownWithoutDetails() throws InterruptedException, IOException {
        int row = liveRow();
        // With the server down, the status lookup fails and the dialog shows no shoutcast part.
        server.stop();
        assertEquals(titled(row, ""), trackInfo(row));
        server = AudioServer.start(8765);
        // After a restart on the same port the status appears again, so a refused connection is
        // not remembered for the row.
        assertEquals(titled(row, LIVE_STATUS), trackInfo(row));

        final AtomicInteger asked = new AtomicInteger();
        // Port 0 on the loopback address gives a free port; each request is counted and answered
        // 404 with no body.
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noStatusPage.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.incrementAndGet();
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        noStatusPage.start();
        // Pointing the row at this server makes its status page the one that answers 404.
        list.getItem(row).uri = "http://localhost:" + noStatusPage.getAddress().getPort() + "/live";
        try {
            assertEquals(titled(row, ""), trackInfo(row));
            assertEquals(titled(row, ""), trackInfo(row));
        } finally {
            noStatusPage.stop(0);
        }
        // Two lookups but one request: the 404 answer is remembered for that URL, unlike the
        // refused connection above.
        assertEquals(1, asked.get());
    }

    @Test
    public void shareSendsThePlayingTrackElseTheSelectedOneElseTheAppLabel() {
        // MediaInfo gives song1.wav a 2000 ms duration and no preparation delay, so playing it can
        // succeed under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "song1.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // With nothing playing and nothing selected, the share text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), share());

        int row = row("song1.wav");
        // the selected item's text names its artist, the service's now-playing text does not
        list.getItem(row).artist = "Stray Kids";
        ((AudioListAdapter.ItemPlayListener) screen).onItemPlay(row);
        host.run();
        assertTrue(host.audioService.hasTrack());
        // While the service has the track, share uses its now-playing text, which leaves out the
        // artist.
        assertEquals("Listening to Song One " + SERVER + "song1.wav", share());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertFalse(host.audioService.hasTrack());
        // Once playback is stopped, share falls back to the selected row, with its artist in
        // parentheses.
        assertEquals("Listening to Song One (Stray Kids) " + SERVER + "song1.wav", share());
    }

    @Test
    public void rowShareSendsThatTrack() {
        int row = list.getItemCount() - 1;
        // Group 4 is the row's share entry, which sends that row's title and URI.
        contextItem(4, row);
        assertEquals("Listening to " + list.getItem(row).title + " " + list.getItem(row).uri, sent());
    }
}
