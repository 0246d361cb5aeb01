/*
 * Runs once per audio section, opening that section's screen through ScreenTest, closing it, and
 * recreating it to check what survives. The helpers drive the UI as a user would: pick()
 * long-presses a row and chooses a context entry, confirm() accepts a confirmation dialog, and
 * grantStorage() answers a permission request. Steps call settle() so the main looper runs posted
 * work. They call host.run() wherever a started service job must finish before its results are
 * checked. The playlist file is read and edited directly to test when the screen reloads it and
 * when it expands the list again.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The track list, its options and context menus, set-as-sound and state of every audio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenListTest extends ScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;

    public ScreenListTest(String section) {
        super(section);
    }

    private void start() {
        screen = open(null);
    }

    private static void settle() {
        // idleFor advances the looper's clock by 500 ms and runs everything due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> titles() {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private File listFile() {
        // The section's playlist file in the app's private files, named after the section.
        return app.getFileStreamPath("Audio" + section + "_playlist.json");
    }

    private void editListFile(String regex, String replacement) throws IOException {
        // Reads and rewrites the whole file as UTF-8, so a regex can change a saved title or the
        // savedAt time.
        String text = new String(Files.readAllBytes(listFile().toPath()), StandardCharsets.UTF_8);
        Files.write(listFile().toPath(), text.replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void pick(int row, int titleRes) {
        // Scrolling first lays out the row, so it has a view holder to long-press.
        list().scrollToPosition(row);
        settle();
        list().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        settle();
        // The context menu appears as a platform AlertDialog whose list holds the entry titles.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(app.getString(titleRes))) {
                items.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + app.getString(titleRes));
    }

    /** Answers OK to the confirm dialog that shows this message. */
    private void confirm(int messageRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message must match before OK is pressed; these dialogs are support-library
        // AlertDialogs, unlike the context menu.
        assertEquals(app.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void setCanWriteSettings(boolean allowed) {
        // Write-settings access is an app-op here: MODE_ALLOWED grants it and MODE_ERRORED refuses
        // it for this app.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Grants the storage permission request with this code, answered the way Android answers it. */
    private void grantStorage(int requestCode) {
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is recorded first so later permission checks pass, and only then is the result
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // The request shows up as an activity started for result. Its reply, carrying the
        // permission names and grant results, reaches the screen as the system's permission dialog
        // would deliver it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    @Test
    public void listIsExpandedAndSavedThenLoadedFromTheFileUntilItIsADayOld() throws IOException {
        start();
        // The first start has no file, so the list is expanded: the remote playlist row is gone
        // and its tracks are in the list.
        assertTrue(titles().contains("Song Two"));
        assertFalse(titles().contains("Remote playlist"));
        close();

        // Renaming a track in the saved file shows whether the next start reads the file instead
        // of expanding again.
        editListFile("Song Two", "Saved Two");
        start();
        assertTrue(titles().contains("Saved Two"));
        close();

        // Setting savedAt two days back makes the file older than its one-day limit, so the next
        // start expands again and the saved name reverts.
        editListFile("\"savedAt\":\\d+", "\"savedAt\":" + (System.currentTimeMillis() - 2 * 86400000L));
        start();
        assertTrue(titles().contains("Song Two"));
        close();
        // After that expansion, the file is rewritten with the fresh titles.
        assertTrue(new String(Files.readAllBytes(listFile().toPath()), StandardCharsets.UTF_8).contains("Song Two"));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShownUntilItIsExpanded() {
        start();
        AudioItem before = ((AudioListAdapter) list().getAdapter()).getItem(1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        assertTrue(screen.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        // peekNextStartedService leaves the EXPAND intent queued for host.run() to carry out.
        assertEquals("com.bradavik.straykids.bayam.Audio" + section + ".PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());

        host.run();
        assertFalse(refreshItem().isActionViewExpanded());
        AudioItem after = ((AudioListAdapter) list().getAdapter()).getItem(1);
        // A new item object at the same row shows that the adapter took the re-expanded list
        // instead of keeping its old items.
        assertNotSame(before, after);
        assertEquals("Song One", after.title);
    }

    @Test
    public void gotoCurrentTrackToastsAndUpGoesToTheStartScreen() {
        start();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ringtoneNeedsWriteSettingsThenStorageThenIsSet() {
        // Storage is mounted because setting a sound needs it; the next test removes it to see the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        setCanWriteSettings(false);
        // Without write-settings access, the screen first asks the user, then opens the system
        // settings page for result with request code 50.
        pick(0, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        setCanWriteSettings(true);
        // Returning from settings with access now granted moves on to the storage permission,
        // requested with code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(1);
        host.run();
        // The ringtone is checked only after host.run(), which the test relies on to finish the
        // work the screen started.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAfterTheRationaleAlarmOnRequestLiveStreamAndNoStorageRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        setCanWriteSettings(true);
        // With a rationale due, the screen shows file_save_permission_request before asking for
        // the permission with code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, R.string.audio_context_menu_notification_sound);
        confirm(R.string.file_save_permission_request);
        grantStorage(2);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a rationale, the alarm sound request goes straight to the permission, with code
        // 3 and no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        pick(0, R.string.audio_context_menu_alarm_sound);
        grantStorage(3);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // with the permission held the sound is set at once, unless refused
        int live = titles().indexOf("Live radio");
        // Only sections with a "Live radio" row check that a live stream cannot be set as a sound.
        if (live >= 0) {
            pick(live, R.string.audio_context_menu_alarm_sound);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
        // With storage removed, the request is refused by a toast at once, and no service is
        // queued for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void rotationKeepsTheListPositionTheTrackInfoAndTheRefreshSpinner() throws InterruptedException {
        start();
        pick(0, R.string.audio_context_menu_track_info); // the tags are read on a worker thread
        // Waits up to 2 s (100 tries of 20 ms) for dialog 2's title view, since the tags are read
        // off the main thread.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(20);
            settle();
        }
        list().scrollToPosition(titles().size() - 1);
        settle();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first fully visible row past 0 proves the scroll took effect, so the position check
        // after rotation means something.
        assertTrue(first > 0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // the manager has begun, as it does at once on a device
        app.getSharedPreferences("com.bradavik.straykids.bayam.Audio" + section + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();

        // The landscape qualifier makes recreate() rebuild the screen as a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        screen.showDialog(2); // Android shows the managed dialog again; Robolectric does not
        settle();
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Intro", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The recreated screen must show the spinner again while the manager's saved status says
        // EXPANDING.
        assertTrue(refreshItem().isActionViewExpanded());

        host.run();
        settle();
        // Once the host has run the expansion, the spinner goes away and the scroll position
        // survives.
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void rotationWhileTheTagsAreReadAndTheListIsLoadedShowsTheTrackInfo() {
        // Tasks handed to this executor are dropped, so no AsyncTask started from here on ever
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // the tag reader never ends: the lookup is still running when the screen turns
            }
        });
        start();
        pick(0, R.string.audio_context_menu_track_info);
        controller.recreate(); // the list is loaded again, and the manager has not answered yet
        screen = controller.get();
        screen.showDialog(3); // Android shows the managed dialog again; Robolectric does not
        settle();
        // Dialog 2 exists with the row's title after the settle, although no tag lookup finished,
        // so the recreated screen moved from dialog 3 to dialog 2 itself.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Intro", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
