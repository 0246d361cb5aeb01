package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.AudioServer;

/** What the fifth screen does with its own code: its manager's list and track info through the Alt* helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio505808Test {

    private AudioServer server;
    private AppHost host;

    @Before
    public void startHost() {
        server = AudioServer.start(8765);
        host = new AppHost();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Audio505808 open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio505808.class);
        Audio505808 screen = Robolectric.buildActivity(Audio505808.class, intent).setup().get();
        host.run();
        return screen;
    }

    @Test
    public void firstStartExpandsTheM3uThroughItsManagerAndSavesTheList() {
        Audio505808 screen = open();

        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Intro", adapter.getItem(0).title);
        assertEquals("Song Two", adapter.getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio505808_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio505808_playlist.json").exists());
    }

    @Test
    public void assetTrackInfoOpensTheInfoDialog() throws InterruptedException {
        Audio505808 screen = open();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 400 && dialog.findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertEquals("Intro", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone kept in the app", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertTrue(screen.showingTrackInfo);
        // the playlist-refresh spinner stays off
        assertFalse(spinnerShown(screen.getWindow().getDecorView()));
    }

    private static boolean spinnerShown(View view) {
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
