/*
 * Runs download requests one after another on the service's worker thread. A cancel is recorded in
 * cancelTimes by onStartCommand the moment it is delivered, ahead of the queue, and is cleared
 * when its own queued intent is handled. While it stands, isCancelled stops every queued or
 * running request for that URI stamped no later than it, and marks the URI in stopped so the
 * cancel is answered only once. The body goes to a ".part" file that is renamed onto the target
 * only when it is complete.
 */
package com.teldeto.lagusundaniningmeida;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and broadcasts DOWNLOADING,
// PROGRESS, DOWNLOADED, CANCELLED and ERROR with the request's extras (FROM_URI, TO_PATH,
// AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT ...). The CANCEL action (FROM_URI, TIMESTAMP) is
// noted as it arrives, so it stops the download in progress and any requested before it.
public class FileDownloader extends CacheIntentService {

    private static final String EXTRA = "com.teldeto.lagusundaniningmeida.extra.";
    private static final String CANCEL = "com.teldeto.lagusundaniningmeida.FileDownloader.action.CANCEL";

    // Time of the latest cancel not yet carried out, by URI, and the URIs whose cancel stopped a request.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Concurrent because onStartCommand writes on the main thread while the worker reads and
     * removes.
     */
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // Recorded here, not in onHandleIntent, so a download already running on the worker
            // sees it at its next read; without TIMESTAMP the arrival time is used.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Every request before the cancel is done; if none was there to stop, still answer it.
            if (cancelTimes.remove(uri) != null && !stopped.remove(uri)) {
                answer("CANCELLED", intent);
            }
        } else if (isCancelled(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0))) {
            // E.g. a request stamped 100 queued behind a cancel stamped 200 is answered CANCELLED
            // without connecting; one stamped 300 goes ahead.
            answer("CANCELLED", intent);
        } else {
            download(intent, uri);
        }
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled, and a request without TIMESTAMP reads as 0, so any
        // pending cancel for its URI stops it.
        if (cancelTime != null && cancelTime >= requestTime) {
            // The cancel stays until its own intent comes: it stops every request before it.
            stopped.add(uri);
            return true;
        }
        return false;
    }

    private void download(Intent request, String uri) {
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Sent before any check, so every ERROR or CANCELLED from here follows a DOWNLOADING for
        // the same request.
        answer("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException(target.getName() + " already exists");
            }
            URL url = new URL(uri);
            // This also makes the cast to HttpURLConnection below hold.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                throw new IOException("Not an HTTP address: " + uri);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters and case are dropped before matching, e.g. "Text/HTML; charset=utf-8"
                // becomes "text/html"; when no type is sent or no list is given, nothing is
                // refused.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Not an audio file: " + mimeType);
                }
            }
            // getContentLength is -1 when the size is unknown, so TOTAL_BYTES 0 means unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            target.getParentFile().mkdirs();
            boolean cancelled = false;
            // Both streams close here, before the rename below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long lastReport = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per read of up to 8192 bytes, so a cancel takes effect within
                    // one chunk, or once a stalled read times out.
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // Progress goes out at most every 500 ms; lastReport starts at 0, so the first
                    // chunk is normally reported at once.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        // The request's extras and the byte counts.
                        Intent progress = new Intent(request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        answer("PROGRESS", progress);
                    }
                }
            }
            if (cancelled) {
                part.delete();
                answer("CANCELLED", request);
            } else if (part.renameTo(target)) {
                answer("DOWNLOADED", request);
            } else {
                // A failed rename becomes an error, so the catch below deletes the .part.
                throw new IOException("Unable to write " + target.getName());
            }
        } catch (IOException e) {
            // MalformedURLException, refused files, network failures and the failed rename all
            // land here; the message, or the exception's text when it has none, goes out as
            // ERROR_MESSAGE.
            part.delete();
            Intent error = new Intent(request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            answer("ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
