/*
 * Downloads a URL to a file on the calling thread and reports progress to a listener that can stop
 * the transfer. The content type is checked against a refusal list before any data is read. The
 * body is written to a ".part" file, and only a complete download is renamed to the target. Both
 * the stop path and the error path end in the outer finally, which disconnects and removes the
 * part file.
 */
package com.bradavik.straykids.bayam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class UrlDownloader {

    /**
     * Is called in order: setTotalBytes once, getUpdateThreshold once, then onProgress as data
     * arrives.
     */
    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getUpdateThreshold();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Downloads fromUri into toFile, blocking. The data goes to a ".part" file that becomes toFile
     * only once it is complete, so a failed or stopped download leaves no toFile behind.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, in lower case. For example, "Text/HTML;
                // charset=UTF-8" becomes "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = listener.getUpdateThreshold();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // A report is made once at least threshold bytes have arrived since the last
                    // one. With threshold 10000 and reads of 8192 bytes, the first report comes at
                    // 16384 bytes and the next at 32768.
                    if (bytes - reportedBytes >= threshold) {
                        reportedBytes = bytes;
                        if (listener.onProgress(bytes)) {
                            // A stop returns normally without renaming, and the outer finally then
                            // deletes the part file.
                            return;
                        }
                    }
                }
                // The last report gives the final size.
                if (reportedBytes < bytes && listener.onProgress(bytes)) {
                    return;
                }
            } finally {
                in.close();
                out.close();
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists, so this only removes
            // leftovers from a stop or a failure.
            partFile.delete();
        }
    }
}
