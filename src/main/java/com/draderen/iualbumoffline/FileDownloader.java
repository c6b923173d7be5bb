package com.draderen.iualbumoffline;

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
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on the IntentService worker
 * thread. It sends ACCEPT_HEADER as Accept and refuses a response whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each carrying the request's extras.
 * <p>
 * CANCEL is caught in onStartCommand on the main thread: it stops the running download of its
 * FROM_URI and drops a queued one requested before its TIMESTAMP. The file is written next to
 * TO_PATH and renamed when complete, so a cancelled or failed download leaves no partial file.
 */
public class FileDownloader extends IntentService
{
    /**
     * The TIMESTAMP of the last CANCEL of each URI.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    private volatile String currentUri;

    /**
     * Set on the main thread when the running download is cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here because onHandleIntent would only see CANCEL after the queued downloads.
        // The intent is still queued, but it does nothing there.
        if (intent != null && "com.draderen.iualbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String from;
            from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
            if (from != null) {
                cancels.put(from, intent.getLongExtra("com.draderen.iualbumoffline.extra.TIMESTAMP",
                        System.currentTimeMillis()));
                if (from.equals(currentUri)) {
                    cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a broadcast of the given action carrying the request's extras.
     */
    private Intent result(final String action, final Intent request) {
        final Intent extras = new Intent(action);
        extras.addCategory(Intent.CATEGORY_DEFAULT);
        extras.putExtras(request);
        return extras;
    }

    private void broadcastProgress(final Intent request, final long bytes, final long total) {
        final Intent extras = result("com.draderen.iualbumoffline.FileDownloader.broadcast.PROGRESS", request);
        extras.putExtra("com.draderen.iualbumoffline.extra.PROGRESS_BYTES", bytes);
        // An unknown length is sent as 0, which shows no bar.
        extras.putExtra("com.draderen.iualbumoffline.extra.TOTAL_BYTES", Math.max(total, 0L));
        broadcaster.sendBroadcast(extras);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || "com.draderen.iualbumoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String from;
        final String to;
        final Long cancelTime;
        from = intent.getStringExtra("com.draderen.iualbumoffline.extra.FROM_URI");
        to = intent.getStringExtra("com.draderen.iualbumoffline.extra.TO_PATH");
        cancelled = false;
        currentUri = from;
        cancelTime = (from != null) ? cancels.get(from) : null;
        if (cancelTime != null
                && intent.getLongExtra("com.draderen.iualbumoffline.extra.TIMESTAMP", 0L) <= cancelTime) {
            currentUri = null;
            broadcaster.sendBroadcast(result("com.draderen.iualbumoffline.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(result("com.draderen.iualbumoffline.FileDownloader.broadcast.DOWNLOADING", intent));
        final File part = new File(to + ".part");
        HttpURLConnection connection = null;
        String error = null;
        boolean wasCancelled = false;
        try {
            final URLConnection c = new URL(from).openConnection();
            if (!(c instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP(S) URI: " + from);
            }
            connection = (HttpURLConnection) c;
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.draderen.iualbumoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.draderen.iualbumoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type + ": " + from);
            }
            final long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            wasCancelled = cancelled;
            if (!wasCancelled) {
                broadcastProgress(intent, bytes, total);
                if (!part.renameTo(new File(to))) {
                    throw new IOException("Unable to write " + to);
                }
            }
        } catch (IOException e) {
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
        if (wasCancelled || error != null) {
            part.delete();
            final Intent extras;
            if (wasCancelled) {
                extras = result("com.draderen.iualbumoffline.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                extras = result("com.draderen.iualbumoffline.FileDownloader.broadcast.ERROR", intent);
                extras.putExtra("com.draderen.iualbumoffline.extra.ERROR_MESSAGE", error);
            }
            broadcaster.sendBroadcast(extras);
            return;
        }
        broadcaster.sendBroadcast(result("com.draderen.iualbumoffline.FileDownloader.broadcast.DOWNLOADED", intent));
    }
}
