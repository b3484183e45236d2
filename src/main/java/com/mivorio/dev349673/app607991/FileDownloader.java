/*
 * An IntentService that downloads one queued request at a time on its worker thread and reports
 * each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast repeats the extras of the request that caused it. onStartCommand runs before a request
 * is queued, so a CANCEL intent can flag the download that is already running. It does this
 * through the volatile fields, which the main thread and the worker thread share, and through the
 * current ProgressReporter.
 */
package com.mivorio.dev349673.app607991;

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
     * The URI and timestamp of the request being handled. The worker thread writes them in
     * onHandleIntent, and onStartCommand reads them on the main thread to decide whether a cancel
     * applies.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent reads it after downloadFile returns
     * to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * downloadFile replaces this for each download. onStartCommand and onDestroy set its flag so
     * that onProgress stops broadcasting.
     */
    ProgressReporter progressReporter;
    /**
     * Assigned in onCreate, and every send method depends on it.
     */
    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptablePrefix, Collection<String> unacceptableContentTypes, boolean overwrite, Intent origin) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // toPath is a directory, name the file after the URI
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }
        // Keeping the existing file counts as success, so the caller broadcasts DOWNLOADED without
        // transferring anything.
        if (!overwrite && toFile.exists()) {
            // file exists, overwriting not allowed, return immediately
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wifiLock != null) {
                // The lock is not reference-counted, so the single release in finally frees it
                // however often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // If acquiring fails, the error is only logged and the download goes on
                    // without the lock.
                    uoe.printStackTrace();
                }
            }
            String absoluteToPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (origin != null) {
                intent.putExtras(origin.getExtras());
            }
            intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", absoluteToPath);
            broadcaster.sendBroadcast(intent);

            // The reporter gets a copy of the request intent, and its extras are repeated in every
            // PROGRESS broadcast.
            progressReporter = new ProgressReporter(fromUri, new Intent(origin));
            Downloader.download(fromUri, toFile, acceptablePrefix, unacceptableContentTypes, progressReporter);
        } catch (IOException ex) {
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage(), origin);
            return null;
        } finally {
            // isHeld skips the release when acquire failed or never ran.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * Sends notification about cancelled download to broadcast receivers
     *
     * @param fromUri URI / URL of the file being downloaded
     * @param origin  Pass the intent that was originally used to send the download request
     */
    private void sendCancelled(String fromUri, Intent origin) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other send paths, this one also tolerates a request that has no extras.
        if (origin != null && origin.getExtras() != null) {
            intent.putExtras(origin.getExtras());
        }
        intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends error notification about failed download to broadcast receivers
     *
     * @param fromUri      URI / URL of the file being downloaded
     * @param errorMessage Error message
     * @param origin       Pass the intent that was originally used to send the download request
     */
    private void sendError(String fromUri, String errorMessage, Intent origin) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (origin != null) {
            intent.putExtras(origin.getExtras());
        }
        intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This flags the current download as cancelled while the service is being torn down.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel; the service still queues the intent here.
        if ("com.mivorio.dev349673.app607991.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
        // A timestamp of 0 means none was given, and it turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.mivorio.dev349673.app607991.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev349673.app607991.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.OVERWRITE", true);

        // The ERROR broadcast carries whatever fromUri was given, which may be null.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This is checked before toFile, so a cancelled request reports CANCELLED even if a file
        // came back.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // With the arguments already checked, a null here comes only from the IOException path,
        // which has already sent ERROR.
        if (toFile != null) {
            String absoluteToPath = toFile.getAbsolutePath();
            Intent intent2 = new Intent();
            intent2.setAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.DOWNLOADED");
            intent2.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
            intent2.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", absoluteToPath);
            broadcaster.sendBroadcast(intent2);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev349673.app607991.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev349673.app607991.extra.TIMESTAMP", 0);
                boolean timestampCheck = true;
                // A cancel older than the running request is ignored. For example, a cancel
                // stamped 100 against a current 200 sets timestampCheck to false. If either value
                // is 0, the comparison is skipped.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    timestampCheck = false;
                }
                // && binds tighter than ||. A null fromUri cancels whatever is running regardless
                // of timestamp. Otherwise the URI must be non-empty, equal the current one and
                // pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampCheck) {
                    // Cancel the current download
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    sendCancelled(this.fromUri, intent);
                    // stopSelf() with no start id stops the service even if requests are still
                    // queued.
                    stopSelf();
                }
            }
        }

        // CANCEL intents are still passed on and queued, which is why onHandleIntent returns early
        // for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts download progress and reports cancellation to the downloader.
     */
    final class ProgressReporter implements Downloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * onStartCommand or onDestroy sets this on the main thread, and onProgress reads it on the
         * download thread, hence volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getProgressInterval() {
            // 5% of the total, but never less than 2 MiB. A 100 MiB total gives 5 MiB, and a 10
            // MiB total gives 0.5 MiB, which is raised to 2 MiB. If setTotalBytes was never
            // called, the result is 2 MiB.
            int limit = (int) (totalBytes * 0.05);
            return Math.max(limit, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the flag is set, no more PROGRESS broadcasts go out, and the returned true
            // reports the cancel to the caller.
            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progress.putExtras(intent.getExtras());
                }
                progress.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
                progress.putExtra("com.mivorio.dev349673.app607991.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("com.mivorio.dev349673.app607991.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(progress);
            }
            return cancelled;
        }
    }
}
