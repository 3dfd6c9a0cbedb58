/*
 * Downloads one URL per request intent to a file in the background and reports each stage as a
 * broadcast: DOWNLOADING once the target path is known, PROGRESS while bytes arrive, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent takes requests one after another on the service's
 * worker thread and hands the transfer to downloadFile, which resolves the target file, holds a
 * Wi-Fi lock and streams through DownloadUtils. Cancel requests are read in onStartCommand on the
 * main thread, so they act while a download is still running. Both threads share the volatile
 * cancel flags and the current progress listener.
 */
package com.mivorio.dev710560.app759813;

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
     * Set by a cancel request or by onDestroy, and checked after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * True once onStartCommand has already broadcast CANCELLED, so onHandleIntent does not send it
     * a second time.
     */
    private volatile boolean cancelReported;
    /**
     * URL of the request in progress; a cancel request that names a URL only stops the download
     * whose FROM_URI equals this value.
     */
    private volatile String currentUri;
    /**
     * Listener of the running download, kept in a field so the main thread can set its cancelled
     * flag and stop further progress broadcasts.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request is handled in onStartCommand; queued here too, it is no download (it
        // has no TO_PATH and would be reported as an error).
        if ("com.mivorio.dev710560.app759813.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        currentUri = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app759813.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.OVERWRITE", true);

        // Both extras are required; a missing one ends the request with an ERROR broadcast, whose
        // FROM_URI may be null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File outFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // A cancel wins even when a file came back; a null file means downloadFile has already
        // broadcast ERROR, so nothing more is sent.
        if (cancelled) {
            if (!cancelReported)
                broadcastCancelled(currentUri);
        } else if (outFile != null) {
            // AUTOPLAY is passed through to the receiver and is false when absent.
            broadcastDownloaded(currentUri, outFile.getAbsolutePath(), intent.getBooleanExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", false));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // A cancel with no FROM_URI stops whatever is running; with one, it must match
            // currentUri, and an empty string matches nothing.
            if (action != null && action.equals("com.mivorio.dev710560.app759813.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FROM_URI");
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(currentUri);
                    // Stopping the service leads to onDestroy, which marks the listener cancelled
                    // as well.
                    stopSelf();
                }
            }
        }

        // The cancel intent still reaches the superclass and is queued; onHandleIntent then skips
        // it by its action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download flags cancellation, so the worker's listener stops
        // reporting progress.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    private File downloadFile(String url, String outBase, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

        if (url == null || outBase == null)
            return null;

        // When outBase names a directory, the file name is guessed from the URL: "/sdcard/Music"
        // with ".../song.mp3" gives "/sdcard/Music/song.mp3".
        File outFile = new File(outBase);
        if (outFile.isDirectory()) {
            String guessedName = URLUtil.guessFileName(url, null, null);
            // This is an IllegalArgumentException rather than an IOException, so the catch below
            // does not turn it into an ERROR broadcast.
            if (guessedName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            outFile = new File(outFile, guessedName);
        }

        // With overwrite false and the file already present, nothing is fetched and the existing
        // file is returned, which onHandleIntent reports as DOWNLOADED.
        if (overwrite || !outFile.exists()) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however the try ends.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring is unsupported, the download still goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                // Announces the resolved absolute path before connecting, so receivers learn the
                // final file name even when only a directory was given.
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH", outFile.getAbsolutePath());
                sendBroadcast(intent);

                // Each download gets a fresh listener, with its own cancelled flag and a byte
                // total starting at zero.
                progressListener = new DownloadProgressListener(url);
                DownloadProgressListener listener = progressListener;

                if (url == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }

                HttpURLConnection urlConnection = DownloadUtils.createConnection(url, acceptHeader, null, 30000, 60000);

                if (urlConnection != null) {

                    // Reject responses with an unacceptable content type
                    if (unacceptableMimeTypes != null) {
                        // FileNotFoundException is an IOException, so a rejected type goes through
                        // the catch below: an ERROR broadcast with "Unacceptable content-type."
                        // and a null result.
                        if (DownloadUtils.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
                            urlConnection.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }

                    DownloadUtils.downloadToFile(urlConnection, outFile, listener);
                }

            } catch (IOException e) {
                // Any I/O failure becomes an ERROR broadcast carrying the exception message, and
                // the null return keeps onHandleIntent from sending DOWNLOADED.
                e.printStackTrace();
                broadcastError(url, e.getMessage());
                return null;
            } finally {
                // isHeld is checked because the acquire above may have failed.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return outFile;
    }

    /**
     * Every broadcast here adds CATEGORY_DEFAULT so that receivers whose filters declare that
     * category match it.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app759813.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev710560.app759813.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app759813.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Receives byte counts from DownloadUtils during the transfer and turns them into PROGRESS
     * broadcasts for the download's URL.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {

            super();
            this.fromUri = fromUri;
        }

        /**
         * Each call broadcasts the bytes received so far together with the running totalBytes,
         * unless cancelled; the returned flag tells the caller whether the download has been
         * cancelled.
         */
        @Override
        public final boolean onProgress(long bytesDownloaded) {

            if (!cancelled) {

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app759813.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev710560.app759813.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev710560.app759813.extra.PROGRESS_BYTES", bytesDownloaded);
                intent.putExtra("com.mivorio.dev710560.app759813.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(intent);
            }

            return cancelled;
        }

        /**
         * Totals are summed rather than replaced: calls with 1000 and then 500 give a TOTAL_BYTES
         * of 1500.
         */
        @Override
        public final void addTotalBytes(long bytes) {

            totalBytes += bytes;
        }
    }
}
