/*
 * Runs MetadataTask twice and records whatever its listener reports in results. One run goes
 * against a local AudioServer and one against a port nothing listens on. The success case expects
 * a single StreamInfo read from the server's status page. The failure case expects onError's url
 * and code, followed by a null StreamInfo.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.AudioServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Entries are kept in call order: either a StreamInfo, or a url followed by an Integer code.
     */
    private final List<Object> results = new ArrayList<>();

    private final MetadataTask.TrackLoadListener listener = new MetadataTask.TrackLoadListener() {
        @Override
        public void onMetadataLoaded(StreamInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String streamUrl, int code) {
            results.add(streamUrl);
            results.add(code);
        }
    };

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws IOException {
        int port = freePort();
        AudioServer server = AudioServer.start(port);
        try {
            run("http://localhost:" + port + "/live");
        } finally {
            server.stop();
        }
        assertEquals(1, results.size());
        StreamInfo info = (StreamInfo) results.get(0);
        assertEquals(1, info.status);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Stray Radio - Live", info.getStreamTitle());
    }

    @Test
    public void anUnreachableServerReportsTheStreamUrlThenNull() throws IOException {
        String url = "http://localhost:" + freePort() + "/live";
        run(url);
        assertEquals(3, results.size());
        assertEquals(url, results.get(0));
        assertEquals(MetadataTask.ERROR_NETWORK, results.get(1));
        assertNull(results.get(2));
    }

    private void run(String url) {
        new MetadataTask(listener).execute(url);
        long end = System.currentTimeMillis() + 15000;
        // The task's callbacks arrive through the main looper, which Robolectric runs only when
        // idled. The loop gives up after 15 s, so a hang fails the assertions instead of blocking
        // the run.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle lets callbacks posted after the first one arrive, which the failure case
        // needs for its trailing null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. Closing the socket frees it, either for the
        // server to take or to stay unused in the unreachable case.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
