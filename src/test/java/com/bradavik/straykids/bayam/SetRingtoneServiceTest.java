/*
 * Checks SetRingtoneService on the first asset track of section Audio505793. The test runs the
 * service's onHandleIntent directly on the test thread with the folder, item and ringtone-type
 * extras. It then checks two things: a RINGTONE_SET local broadcast arrived first, and the content
 * behind the default ringtone URI matches the bytes of the asset intro.wav. The receiver is
 * registered before the service runs and records each action it hears in order.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Collects broadcast actions in arrival order; final so the anonymous receiver can add to
        // it.
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET");
        // ERROR is listened for too, so a failure shows up as a wrong first action rather than as
        // no broadcast.
        filter.addAction("com.bradavik.straykids.bayam.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service runs so no broadcast it sends is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        // As the screens' setAsSound sends it, for the asset track of Audio505793
        Playlist playlist = new Playlist.PlaylistExpander(app).withResources(app, R.array.Audio505793_track_files,
                R.array.Audio505793_track_titles, R.array.Audio505793_track_descriptions, R.array.Audio505793_track_types).build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        // Item 0 of the section's list, whose content the final assert expects to be the asset
        // intro.wav.
        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.AUDIO_FOLDER", "Audio505793");
        intent.putExtra("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent directly makes the work finish before the next line instead of on
        // the service's worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it hands the queued
        // broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) throws IndexOutOfBoundsException if no broadcast arrived at all.
        assertEquals("com.bradavik.straykids.bayam.SetRingtoneService.RINGTONE_SET", broadcasts.get(0));
        // Reads back the default for the same TYPE_RINGTONE that was sent in the intent.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(read(app.getAssets().open("Audio505793/intro.wav")), read(app.getContentResolver().openInputStream(ringtone)));
    }

    private static byte[] read(InputStream in) throws IOException {
        // Drains the stream 4096 bytes at a time until read returns -1, then closes it and returns
        // every byte read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
