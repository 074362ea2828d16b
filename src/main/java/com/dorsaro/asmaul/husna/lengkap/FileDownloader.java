/*
 * Each download runs on the IntentService worker, one request at a time. It skips the network when
 * the target exists unless OVERWRITE is set, checks the HTTP status and MIME type, and broadcasts
 * DOWNLOADING. It then streams the body to the file and broadcasts the result action, which also
 * echoes the request's AUTOPLAY flag. Cancellation reaches the worker through a volatile field:
 * onStartCommand sets it on the main thread, and the copy loop checks it between reads.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URI to a path over HTTP, one download at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. Its CANCEL action stops the download of that URI.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.dorsaro.asmaul.husna.lengkap.FileDownloader.action.CANCEL";

    /** Set on the main thread; the worker stops the download of this URI at its next read. */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before it is queued behind the running download.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
        }
        // The cancel intent is still passed on, so the service's start bookkeeping stays matched;
        // onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH");
        File file = new File(toPath);
        Intent result = new Intent("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.DOWNLOADED");
        result.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY",
                intent.getBooleanExtra("com.dorsaro.asmaul.husna.lengkap.extra.AUTOPLAY", false));
        // When the file exists and OVERWRITE is false, nothing is fetched and DOWNLOADED goes out
        // at once, so an earlier copy counts as the download.
        if (intent.getBooleanExtra("com.dorsaro.asmaul.husna.lengkap.extra.OVERWRITE", false) || !file.exists()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.dorsaro.asmaul.husna.lengkap.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 ends as ERROR, with the code and reason as the
                    // message, e.g. "404 Not Found".
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // String.valueOf turns a missing Content-Type into "null", and only the part
                // before any parameters is compared: "audio/mpeg; charset=x" gives "audio/mpeg".
                String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dorsaro.asmaul.husna.lengkap.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException(mimeType);
                }
                // Sent only after the checks pass, so listeners never see DOWNLOADING for a
                // rejected response.
                broadcast(new Intent("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.DOWNLOADING"), fromUri, toPath);
                if (!copy(connection.getInputStream(), file, fromUri)) {
                    file.delete();
                    // Cleared so a later request for the same URI is not cancelled by this stale
                    // mark.
                    cancelledUri = null;
                    result.setAction("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.CANCELLED");
                }
            } catch (IOException e) {
                // The partial file is removed so a later request without OVERWRITE does not take
                // it as complete.
                file.delete();
                result.setAction("com.dorsaro.asmaul.husna.lengkap.FileDownloader.broadcast.ERROR");
                result.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.ERROR_MESSAGE", e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        broadcast(result, fromUri, toPath);
    }

    /** Copies the stream into the file; false when the download was cancelled on the way. */
    private boolean copy(InputStream in, File file, String fromUri) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked after each read, so once data flows a cancel takes effect within one
                // buffer, at most 8192 bytes. A read that blocks is not interrupted.
                if (fromUri.equals(cancelledUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            return true;
        } finally {
            // Both streams are closed whether the copy finishes, is cancelled or throws.
            out.close();
            in.close();
        }
    }

    private void broadcast(Intent intent, String fromUri, String toPath) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorsaro.asmaul.husna.lengkap.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}
