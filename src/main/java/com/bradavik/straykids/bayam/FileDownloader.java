/*
 * Downloads one URL to a file per queued request on the IntentService worker thread and reports
 * each stage through local broadcasts (DOWNLOADING, PROGRESS, ERROR, CANCELLED, DOWNLOADED), each
 * carrying the request's own extras plus FROM_URI. onHandleIntent reads the extras, downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands off to UrlDownloader with a
 * ProgressTracker. A CANCEL intent is caught in onStartCommand on the main thread, so it is not
 * queued behind the download it targets. It sets the volatile cancel flags that the tracker and
 * onHandleIntent read on the worker thread.
 */
package com.bradavik.straykids.bayam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Turns UrlDownloader progress callbacks into PROGRESS broadcasts; its cancelled flag is
     * volatile because the main thread sets it while the worker thread reads it.
     */
    private final class ProgressTracker implements UrlDownloader.ProgressListener {

        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent intent;

        ProgressTracker(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Larger of 5% of the total and 2 MiB. For example, a 100 MiB total gives 5 MiB, a 10
            // MiB total gives 2 MiB, and an unset total of 0 also gives 2 MiB.
            return (int) Math.max(totalBytes * .05, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            // Returns true once cancelled, and no PROGRESS broadcast is sent after that.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Identity of the request being handled, read by onStartCommand on the main thread to decide
     * whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Cancel flag for the current request; it is cleared at the start of each onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Tracker of the latest download, kept so that a cancel can reach a transfer already in
     * progress.
     */
    ProgressTracker listener;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file on success, or the existing file when replace is false; returns null for
     * missing arguments or after an IOException, which has already been broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean replace, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL; if no name can be guessed, an
        // IllegalArgumentException is thrown to the caller.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // An existing file is returned without any DOWNLOADING broadcast or network access.
        if (!replace && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, a single release frees the lock however often it
                // was acquired; a failed acquire is only logged and the download still proceeds.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPathActual = toFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Copying the request's extras lets receivers match each broadcast to the request
                // that caused it.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.bradavik.straykids.bayam.extra.TO_PATH", toPathActual);
            broadcastManager.sendBroadcast(broadcast);

            listener = new ProgressTracker(fromUri, new Intent(intent));
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Released in finally, so the lock is freed on success, on IOException and on any
            // runtime exception.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight download when the service is destroyed.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel that arrived for an earlier request must not cancel this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.bradavik.straykids.bayam.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.bradavik.straykids.bayam.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.bradavik.straykids.bayam.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.bradavik.straykids.bayam.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.bradavik.straykids.bayam.extra.UNACCEPTABLE_MIME_TYPES");
        // Unless the caller says otherwise, an existing file is overwritten.
        boolean replace = intent.getBooleanExtra("com.bradavik.straykids.bayam.extra.OVERWRITE", true);

        if (this.fromUri == null || toPath == null) {
            // A request without FROM_URI or TO_PATH is reported as ERROR here, not silently
            // dropped.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, replace, intent);
        // Checked before dest, so a cancelled request reports CANCELLED and never DOWNLOADED. A
        // null dest when not cancelled needs no broadcast here, because downloadFile has already
        // sent ERROR.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (dest != null) {
            broadcastDownloaded(fromUri, dest.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String destPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.bradavik.straykids.bayam.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.bradavik.straykids.bayam.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.bradavik.straykids.bayam.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.bradavik.straykids.bayam.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.bradavik.straykids.bayam.extra.TIMESTAMP", 0);
                // A cancel is rejected only when both timestamps are set and the cancel is older;
                // for example, a cancel stamped 100 against a current request stamped 200 is
                // ignored, and 0 on either side skips the check.
                boolean timestampsValid = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                // A missing FROM_URI cancels whatever is running; an empty one cancels nothing;
                // any other value must equal the current URI.
                if (cancelFromUri == null
                        || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampsValid)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                }
                return START_NOT_STICKY;
            }
        }
        // Every other intent is queued by the superclass for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
