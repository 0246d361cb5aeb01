/*
 * Makes an audio item the device's default ringtone, notification sound or alarm sound, and
 * reports the outcome by local broadcast. onHandleIntent reads the item, its asset folder and the
 * sound type from the intent, then calls setSound. setSound opens the audio as a stream, writes it
 * into the matching public sound folder, adds a media store row flagged for that type, and sets
 * the row's uri as the default. Any IOException, and any case where the media store gives back no
 * row, becomes the ERROR broadcast.
 */
package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset under
 * the playlist folder, or a remote file) to the public Ringtones/Notifications/Alarms folder,
 * registers the copy with the media store and sets it as the default sound of that type. Sends the
 * local broadcast RINGTONE_SET, or ERROR when that failed.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Each extra and action name starts with this prefix so that it cannot clash with names from
     * other components.
     */
    private static final String PREFIX = "com.bradavik.straykids.bayam.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when the intent is null, the item or its uri is missing, the copy throws, or
        // setSound returns false. In each of those cases ERROR is broadcast, so the caller always
        // hears back.
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // With no type extra, the item is set as the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if ((item != null) && (item.uri != null)) {
                try {
                    set = setSound(item, folder, type);
                } catch (IOException e) {
                    Log.w(TAG, "Cannot copy " + item.uri, e);
                }
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the media store gives back no row, and throws IOException when the source
     * cannot be opened or copied.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        // Any type other than notification or alarm goes to the Ringtones folder with the
        // IS_RINGTONE flag. setActualDefaultRingtoneUri still receives the type as passed.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.Media.IS_RINGTONE;
        }
        // The file name comes from the uri's last segment, e.g. "tracks/song1.mp3" gives
        // "song1.mp3". A uri with no segment gives "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "sound";
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        if (item.artist != null) {
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        }
        // All four kind flags are set false first, and then only the chosen one is set true. For
        // an alarm, the row has IS_ALARM true and IS_RINGTONE, IS_NOTIFICATION and IS_MUSIC false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        values.put(column, true);

        InputStream in;
        // An asset is read from under the playlist folder when one is given, e.g. folder "list"
        // and uri "song1.mp3" open "list/song1.mp3". Otherwise the uri is fetched as a URL.
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }

        ContentResolver resolver = getContentResolver();
        Uri sound;
        // From Android 10 on, the media store creates the file from RELATIVE_PATH and
        // DISPLAY_NAME, so the row must be inserted before the data is written. When the insert
        // returns null, the input is closed here because copy never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the public folder and hands out a stream to fill it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                in.close();
                return false;
            }
            copy(in, resolver.openOutputStream(sound));
        } else {
            // Before Android 10 the file is written directly into the public folder. A file with
            // the same name is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                in.close();
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));

            // Register the copy, replacing an earlier row for the same file
            String path = file.getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deleting any row that already points at this path keeps a repeated set from adding a
            // second row for the same file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            values.put(MediaStore.MediaColumns.DATA, path);
            // The size is read after copy has closed the file, so it is the full length.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            sound = resolver.insert(table, values);
            if (sound == null) {
                return false;
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /**
     * Closes both streams whether or not the copy fails: the output first, then the input, and the
     * input even when closing the output throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }
}
