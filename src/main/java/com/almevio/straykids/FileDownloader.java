/*
 * Downloads files on an IntentService worker thread, one queued request at a time, and reports
 * each stage as a local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * Each request intent carries the source URI, the destination path and the options as extras, and
 * every broadcast copies those extras before adding its own. Cancel intents are read in
 * onStartCommand on the main thread. There they either reach the running download through shared
 * volatile flags or are parked by URI until the worker dequeues that request. DownloadHelper does
 * the transfer and calls back into ProgressReporter for progress and cancellation.
 */
package com.almevio.straykids;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.almevio.straykids.FileDownloader.action.CANCEL";
    static final String BROADCAST_ERROR = "com.almevio.straykids.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.almevio.straykids.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_DOWNLOADING = "com.almevio.straykids.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.almevio.straykids.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.almevio.straykids.FileDownloader.broadcast.DOWNLOADED";
    private static final String EXTRA_FROM_URI = "com.almevio.straykids.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.almevio.straykids.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.almevio.straykids.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.almevio.straykids.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.almevio.straykids.extra.OVERWRITE";
    static final String EXTRA_ERROR_MESSAGE = "com.almevio.straykids.extra.ERROR_MESSAGE";
    /**
     * TIMESTAMP orders a request against cancel requests for the same URI; zero on either side
     * disables that ordering.
     */
    private static final String EXTRA_TIMESTAMP = "com.almevio.straykids.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.almevio.straykids.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.almevio.straykids.extra.TOTAL_BYTES";

    /**
     * URI and timestamp of the request the worker is handling now, written on the worker thread
     * and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Cancel flag for the current request, reset by onHandleIntent for each new request and set
     * from the main thread by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Cancel times for requests not yet started, keyed by URI; a later cancel for the same URI
     * replaces the earlier entry, and the entry is removed when the worker reaches that URI.
     */
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter for the current download; the running transfer sees cancellation only through the
     * reporter's own flag, so every cancel path sets both flags.
     */
    volatile ProgressReporter listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the current request cancelled so that its reporter returns true on the next
        // progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    private File downloadFile(final String uri, String toPath, final String acceptHeader,
                                    final Collection<String> unacceptableMimeTypes, final boolean overWrite, final Intent i) {
        if (uri == null || toPath == null) return null;

        File dest;
        final File file = new File(toPath);
        // A directory target gets a file name guessed from the URI, while any other path is used
        // as the file itself.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(file, filename);
        } else {
            dest = file;
        }

        // With overwrite off, an existing file counts as done: it is returned without any
        // download, and onHandleIntent then broadcasts DOWNLOADED for it.
        if (!overWrite && dest.exists()) {
            return dest;
        }

        // Keeps Wi-Fi awake during the transfer; the lock is not reference-counted, so the single
        // release in finally frees it, and a failed acquire is only logged while the download goes
        // on.
        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Announces the start with the resolved destination path, which differs from the
            // requested path when a directory was given.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Copy all extras first
            if (i != null) {
                Bundle extras = i.getExtras();
                intent.putExtras(extras);
            }

            // Then add our custom extras
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, dest.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // The reporter gets a copy of the request intent so progress broadcasts carry its
            // extras, and it is stored in the field before the transfer so a cancel arriving
            // meanwhile can reach it.
            listener = new ProgressReporter(uri, new Intent(i));
            DownloadHelper.download(uri, dest, acceptHeader, unacceptableMimeTypes, listener);
            // This line is also reached when the transfer stopped for a cancel; onHandleIntent
            // checks the cancelled flag first, so it sends CANCELLED instead of DOWNLOADED.
            return dest;
        } catch (IOException e) {
            // An IOException becomes an ERROR broadcast and a null result, so onHandleIntent sends
            // nothing more.
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), i);
            return null;
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, which lets a cancel
     * act while the download it targets is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                boolean valid = cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp;
                // A cancel without FROM_URI always applies. One with a URI applies only if it is
                // non-empty and equals the current download. A zero timestamp on either side skips
                // the age check.
                // The running download reports CANCELLED when it returns; queued downloads go on.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && valid) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                } else if (cancelUri.length() > 0) {
                    // A download still waiting in the queue is cancelled when the worker reaches it
                    cancelledUris.put(cancelUri, cancelTime);
                }
            }
        }

        // Cancel intents are queued like any other, and onHandleIntent discards them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one request at a time, in queue order.
     */
    @Override
    protected void onHandleIntent(Intent i) {
        // Cancel requests were handled in onStartCommand
        if (ACTION_CANCEL.equals(i.getAction())) return;
        fromUri = i.getStringExtra(EXTRA_FROM_URI);
        timestamp = i.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A parked cancel is consumed here whether or not it applies. For example, cancel time 100
        // against request timestamp 150 fails the age check and is dropped, while cancel time 0
        // cancels this request.
        final Long cancelTime = fromUri == null ? null : cancelledUris.remove(fromUri);
        cancelled = cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);
        final String toPath = i.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = i.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = i.getStringArrayListExtra
                (EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overWrite = i.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            // The ERROR broadcast is sent even when fromUri is null, carrying a null FROM_URI
            // extra.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), i);
            return;
        }

        // A request cancelled before it starts skips the download and goes straight to CANCELLED;
        // otherwise a null dest means ERROR was already broadcast.
        File dest = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite, i);
        if (cancelled) {
            broadcastCancelled(fromUri, i);
        } else if (dest != null) {
            broadcastSuccess(fromUri, dest.getAbsolutePath(), i);
        }
    }

    /**
     * Each broadcast helper copies the request's extras first, so the keys put afterwards replace
     * any same-named request extras.
     */
    private void broadcastSuccess(String from, String to, Intent i) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy all extras first
        if (i != null) {
            Bundle extras = i.getExtras();
            intent.putExtras(extras);
        }

        // Then add our custom extras
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String from, String msg, Intent i) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy all extras first
        if (i != null) {
            Bundle extras = i.getExtras();
            intent.putExtras(extras);
        }

        // Then add our custom extras
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String from, Intent i) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy all extras first
        if (i != null) {
            Bundle extras = i.getExtras();
            intent.putExtras(extras);
        }

        // Then add our custom extras
        intent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Total is the value given to setTotalBytes, and it stays 0 if that is never called.
     */
    private void broadcastProgress(String from, long progress, long total, Intent i) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy all extras first
        if (i != null) {
            Bundle extras = i.getExtras();
            intent.putExtras(extras);
        }

        // Then add our custom extras
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns DownloadHelper callbacks into PROGRESS broadcasts and hands the cancel flag back to
     * the transfer.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {

        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long contentLength) {
            totalBytes = contentLength;
        }

        @Override
        public boolean reportProgress(long readBytes) {
            // Sends no more broadcasts once cancelled, and returns the flag so the caller learns
            // of the cancel.
            if (!cancelled) {
                broadcastProgress(fromUri, readBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public int getProgressStep() {
            // The step is 5% of the total with a floor of 2 MB. A 100 MB file reports every 5 MB,
            // a 10 MB file every 2 MB rather than 0.5 MB, and an unset total of 0 gives 2 MB.
            int increment = (int) (totalBytes * .05);
            return Math.max(increment, 2 * 1024 * 1024 /* 2 MB */);
        }
    }
}
