/*
 * IntentService that downloads one URL per request to a file on its worker thread, reporting
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED through LocalBroadcastManager, each
 * broadcast carrying the request's extras. Cancel requests are acted on in onStartCommand on the
 * main thread, which sets the shared volatile cancelled flag on the service and on the current
 * DownloadProgressListener. The listener returns that flag to HttpDownloader from every progress
 * call. The fields fromUri and timestamp describe the request being handled, so a cancel can be
 * matched against it.
 */
package com.mivorio.dev137436.app300438;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener of the current download, replaced per request; kept as a field so onStartCommand
     * and onDestroy can flag it cancelled.
     */
    DownloadProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set by a matching cancel or by onDestroy; read after downloadFile returns to send CANCELLED
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file and holds a Wi-Fi lock while fetching. Returns null when spec or
     * path is null, or after an IOException has been reported as ERROR.
     */
    private File downloadFile(final String spec, final String pathOrDirectory, final String mimeTypes,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite,
                              final Intent reqIntent) {
        if ((spec != null) && (pathOrDirectory != null)) {
            File file = new File(pathOrDirectory);
            // A directory target gets a name guessed from the URL, e.g. a spec ending in
            // /docs/report.pdf gives report.pdf inside that directory.
            if (file.isDirectory()) {
                final String fileName = URLUtil.guessFileName(spec, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }
            // With overwrite false, an existing file is returned with no network access and no
            // DOWNLOADING broadcast.
            if (!overwrite && file.exists()) {
                return file;
            }
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String fileAbsPath = file.getAbsolutePath();
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go in first so FROM_URI and TO_PATH override them, e.g. a
                // directory TO_PATH becomes the resolved absolute file path.
                if (reqIntent != null) {
                    downloadingIntent.putExtras(reqIntent.getExtras());
                }
                downloadingIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", spec);
                downloadingIntent.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", fileAbsPath);
                broadcaster.sendBroadcast(downloadingIntent);
                // One fresh listener per request, published through the field so a cancel on the
                // main thread can reach it.
                progressListener = new DownloadProgressListener(spec, new Intent(reqIntent));
                final DownloadProgressListener listener = progressListener;
                if (spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                final HttpURLConnection conn = HttpDownloader.connect(spec, mimeTypes, null, 30000, 60000);
                if (conn != null) {
                    // A listed content type aborts with FileNotFoundException, which the
                    // IOException handler turns into an ERROR broadcast.
                    if ((unacceptableMimeTypes != null) && HttpDownloader.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.download(conn, file, listener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(spec, e.getMessage(), reqIntent);
            } finally {
                // Released only if still held, since acquire may have failed.
                if ((wifiLock != null) && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Called from onStartCommand on the main thread and from onHandleIntent after a download ends.
     */
    private void broadcastCancelled(final String uri, final Intent reqIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (reqIntent != null) {
            broadcast.putExtras(reqIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", uri);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * FROM_URI may be null here when onHandleIntent reports missing parameters.
     */
    private void broadcastError(final String uri, final String errorMessage, final Intent reqIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (reqIntent != null) {
            broadcast.putExtras(reqIntent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this; the service lifecycle calls onCreate before
        // onStartCommand and onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the active listener too, so a download still running sees cancellation at its next
        // onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent reqIntent) {
        // CANCEL requests are fully handled in onStartCommand.
        if ("com.mivorio.dev137436.app300438.FileDownloader.action.CANCEL".equals(reqIntent.getAction())) {
            return;
        }
        // Published before the download starts so onStartCommand can match cancel requests against
        // it.
        fromUri = reqIntent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
        // A missing TIMESTAMP gives 0, which lets any cancel for this URI through.
        timestamp = reqIntent.getLongExtra("com.mivorio.dev137436.app300438.extra.TIMESTAMP", 0);
        final String pathOrDirectory = reqIntent.getStringExtra("com.mivorio.dev137436.app300438.extra.TO_PATH");
        final String mimeTypes = reqIntent.getStringExtra("com.mivorio.dev137436.app300438.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes =
            reqIntent.getStringArrayListExtra("com.mivorio.dev137436.app300438.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so without the extra an existing file is downloaded again.
        final boolean overwrite = reqIntent.getBooleanExtra("com.mivorio.dev137436.app300438.extra.OVERWRITE", true);
        // A missing source or destination is reported as ERROR without touching the network.
        if ((fromUri == null) || (pathOrDirectory == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), reqIntent);
            return;
        }
        final File file =
            downloadFile(fromUri, pathOrDirectory, mimeTypes, unacceptableMimeTypes, overwrite, reqIntent);
        // Cancellation wins even when a file came back. A null file without cancellation needs no
        // broadcast, because downloadFile already sent ERROR.
        if (cancelled) {
            broadcastCancelled(fromUri, reqIntent);
        } else if (file != null) {
            final String uri = fromUri;
            final String fileAbsPath = file.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (reqIntent != null) {
                broadcast.putExtras(reqIntent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", uri);
            broadcast.putExtra("com.mivorio.dev137436.app300438.extra.TO_PATH", fileAbsPath);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(final Intent reqIntent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel takes effect while onHandleIntent is busy. The
        // intent still goes to super, where it is queued and then ignored by onHandleIntent.
        if (reqIntent != null) {
            final String action = reqIntent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev137436.app300438.FileDownloader.action.CANCEL")) {
                final String uri = reqIntent.getStringExtra("com.mivorio.dev137436.app300438.extra.FROM_URI");
                final long timestamp = reqIntent.getLongExtra("com.mivorio.dev137436.app300438.extra.TIMESTAMP", 0);
                boolean doCancel;
                // ignore cancel requests older than the download in progress
                if ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp)) {
                    doCancel = true;
                } else {
                    doCancel = false;
                }
                // A null URI cancels whatever runs, regardless of timestamp. Otherwise the URI
                // must be non-empty, equal fromUri and pass the timestamp check.
                if ((uri == null) || ((uri.length() > 0) && uri.equals(fromUri) && doCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, reqIntent);
                    // Stopping the service runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(reqIntent, flags, startId);
    }

    /**
     * Callback given to HttpDownloader.download for one request. It turns each progress report
     * into a PROGRESS broadcast and answers with the cancel flag.
     */
    final class DownloadProgressListener implements HttpDownloader.Callback {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Written on the main thread by cancel handling and onDestroy, read on the worker thread
         * in onProgress.
         */
        volatile boolean cancelled;

        DownloadProgressListener(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * For 100 MB, 5% is 5 MB and wins. Below 40 MB the 2 MB floor applies, including while
         * totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // calculate a buffer size of 5% of total bytes, but no less than 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Once the flag is true, no more PROGRESS broadcasts go out and true is returned.
         */
        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev137436.app300438.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev137436.app300438.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev137436.app300438.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        /**
         * Feeds getBufferSize and every PROGRESS broadcast; until it is called both use 0.
         */
        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
