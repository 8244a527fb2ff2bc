/*
 * Fetches a URL into a file as an IntentService. onStartCommand runs on the main thread for every
 * start, while onHandleIntent runs on one worker thread in arrival order. CANCEL is recorded in
 * cancelTimes as soon as it arrives, before it reaches the queue. A running transfer therefore
 * sees it between chunks, and a queued request sees it when its turn comes. Answers are local
 * broadcasts built by answer.
 */
package com.mivorio.dev775341.app874019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH. Requests wait in order and run one at a time off the main thread;
 * CANCEL is taken at once. Every answer carries the request's extras: DOWNLOADING when the transfer
 * begins, PROGRESS as bytes arrive, then DOWNLOADED, CANCELLED or ERROR with ERROR_MESSAGE. A
 * cancelled or failed download leaves no partial file.
 */
public class FileDownloader extends IntentService {
    /**
     * The TIMESTAMP of each URI's latest CANCEL: its downloads requested until then are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev775341.app874019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP the cancel takes the current time, which cancels every
                // download of that URI requested up to now. A later cancel of the same URI
                // replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra("com.mivorio.dev775341.app874019.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Passed on, so the CANCEL is also queued, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 100 is cancelled by a CANCEL stamped 150, but one stamped 200
        // is not. A request without TIMESTAMP counts as 0, so any CANCEL of its URI cancels it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev775341.app874019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.mivorio.dev775341.app874019.extra.TO_PATH"));
        final long timestamp = intent.getLongExtra("com.mivorio.dev775341.app874019.extra.TIMESTAMP", 0);
        // Checked before connecting, so a queued request that was cancelled never contacts the
        // server.
        if (isCancelled(fromUri, timestamp)) {
            send(answer(intent, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        // Without OVERWRITE, an existing file counts as done and is reported DOWNLOADED without
        // any request.
        if (!intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.OVERWRITE", false) && file.exists()) {
            send(answer(intent, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        try {
            final URLConnection connection = new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // Any code outside 2xx fails, since 404 / 100 is 4. Connections that are not HTTP
                // skip this check.
                if (http.getResponseCode() / 100 != 2) {
                    sendError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev775341.app874019.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and stripped of parameters: text/html;
            // charset=utf-8 becomes text/html. Entries in the list must be lowercase to match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }
            // Sent only after the checks pass, so a refused or failed request goes straight to
            // ERROR.
            send(answer(intent, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADING"));
            // This is -1 when the server gives no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                // One PROGRESS goes out per chunk of up to 16384 bytes, carrying the running
                // total; 50,000 bytes take at least four chunks.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before writing, so a cancel that arrives mid-transfer stops the copy
                    // at the next chunk.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final Intent progress = answer(intent, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.mivorio.dev775341.app874019.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.mivorio.dev775341.app874019.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
            // Checked again because the loop may have ended on a cancel; in that case the partial
            // file is deleted.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                send(answer(intent, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.CANCELLED"));
            } else {
                send(answer(intent, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed URL or a broken connection, removes the file
            // at TO_PATH and reports the exception's text.
            file.delete();
            sendError(intent, e.toString());
        }
    }

    private Intent answer(Intent request, String action) {
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers can match each answer to its request by
        // FROM_URI and TIMESTAMP.
        result.putExtras(request);
        return result;
    }

    private void sendError(Intent request, String message) {
        final Intent error = answer(request, "com.mivorio.dev775341.app874019.FileDownloader.broadcast.ERROR");
        error.putExtra("com.mivorio.dev775341.app874019.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
