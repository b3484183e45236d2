/*
 * Keeps a cache of audio items keyed by source URI in an AudioCacheMap. The map belongs to a named
 * cache file. Work is handed off by intent to separate loader, saver, downloader and updater
 * services, and their results come back here as local broadcasts. Callers reach the CacheApi
 * methods through the binder or through start commands, and the service re-broadcasts each outcome
 * under AudioCache actions. A static registry maps file names to maps, and startSave registers a
 * map under the name it passes to the saver. Two counters, activeDownloads and the
 * pendingDownloads set, decide when the service saves and leaves the foreground. The
 * lastChangeTime and lastSaveTime fields decide whether a save is needed at all.
 */
package com.mivorio.dev349673.app607991;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that implements CacheApi itself. onBind returns a ServiceBinder built around this
 * instance, so bound clients call methods on the same object whose state the broadcast receivers
 * update.
 */
public class AudioCacheService extends Service
    implements CacheApi
{
    /**
     * Optional listener that is given every status change after the local STATUS_CHANGE broadcast
     * has been sent.
     */
    private CacheApi.StatusListener externalListener;
    /**
     * Number of downloads started while in the foreground. showForegroundNotification raises it,
     * and the receivers lower it when a tracked download ends. It is clamped at zero, and reaching
     * zero saves the map if it changed and removes the notification.
     */
    private int activeDownloads;
    private AudioCacheMap.DeleteListener deleteListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Wall-clock time of the latest item status change or merge load; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last completed save, not the time it finished, so a change made
     * while a save runs still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The map that the CacheApi methods act on. selectFile and merge loads replace it, and
     * onDestroy sets it to null, which is why most accessors check for null.
     */
    private AudioCacheMap cache;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the selected cache file, empty until setCurrentFile runs. New downloads are tagged
     * with it so the receivers can tell which file a result belongs to.
     */
    private String currentFile;
    /**
     * Name of the load in flight. loadFile skips a second request for the same name, and the
     * loader receiver clears it when that load ends.
     */
    private String loadFileName;
    /**
     * Name of a load to run once the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, then clears it.
     */
    private String pendingLoadFile;
    /**
     * Name of the save in flight. startSave refuses a second save of the same name while it is
     * set, and saver results for any other name are ignored.
     */
    private String saveFileName;
    private CacheApi.StatusListener statusListener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose end this service is waiting for. The field is null rather than empty when nothing
     * is tracked, so every removal site sets it back to null once the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Process-wide map from cache file name to its AudioCacheMap, created lazily by registerCache.
     * ConcurrentHashMap rejects null keys, so the callers guard against empty names.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity passed to each AudioCacheMap that this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles loader results. A LOADED carrying MERGE_AND_DELETE comes from preload: the other
     * file's map absorbs the active items, becomes the active map, and its own file is deleted. A
     * plain LOADED for the current file calls selectFile again, which adopts the map registered
     * under that name if one exists.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.LOADED"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
                if (str != null && str.length() > 0) {
                    // Merge branch, started by preload for a file other than the current one.
                    if (intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.MERGE_AND_DELETE", false)) {
                        boolean mergedItems = false;

                        // Skipped for the current file's own name, so the current file is never
                        // deleted by this branch.
                        if (str.length() > 0 && !str.equals(currentFile)) {
                            AudioCacheMap audioCacheMap = AudioCacheService.getCache(str);
                            if (audioCacheMap != null) {
                                // Rewires the listeners so that status changes and deletions in
                                // the adopted map reach this service's broadcasts.
                                audioCacheMap.deleteListener = deleteListener;
                                audioCacheMap.statusListener = statusListener;
                                // The active items are merged into the loaded map before it
                                // replaces cache. The identity check stops a map from being merged
                                // into itself.
                                if (audioCacheMap != cache && cache != null) {
                                    audioCacheMap.mergeFrom(cache);
                                }

                                cache = audioCacheMap;
                                // Registers the adopted map under the current file's name, so
                                // later saves of that file write the merged content. registerCache
                                // ignores this call when no file is selected.
                                AudioCacheService.registerCache(currentFile, cache);

                                // the merged cache file is no longer needed
                                File file = getFileStreamPath(str);
                                String s = file.getAbsolutePath();
                                // The delete runs as a FileDeleteTask, and its result callback
                                // does nothing.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.ResultListener() {
                                        @Override
                                        public final void onResult(boolean b) {
                                        }
                                    }).execute(new String[]{s});
                                }

                                // Marking the name as not found makes later preload calls for it
                                // return early, so the deleted file is not asked for again.
                                AudioCacheService.markNotFound(AudioCacheService.this, str);
                                // Drops the registry entry of the merged file's name. The map
                                // itself remains reachable as cache.
                                if (str.length() > 0 && AudioCacheService.cacheRegistry != null) {
                                    AudioCacheService.cacheRegistry.remove(str);
                                }

                                mergedItems = true;
                            }
                        }

                        // Only a real merge counts as a change, which makes the next saveIfChanged
                        // write the merged map.
                        if (mergedItems) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(str);
                        }
                    } else if (str.equals(currentFile)) {
                        selectFile(str, true);
                        // Clears pendingLoadFile if it names this file, so the saver receiver does
                        // not load it a second time.
                        if (str.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(str);
                        loadFileName = "";
                    } else if (str.equals(loadFileName)) {
                        loadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
                // Cancellations are reported only for the load this service is tracking in
                // loadFileName.
                if (str != null && str.equals(loadFileName)) {
                    broadcastCancelled(str);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
                // A merge load whose file is missing only marks the name, so preload stops
                // requesting it. No error is broadcast in this case.
                if (intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.MERGE_AND_DELETE",
                        false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, str);
                    return;
                }

                if (str != null && str.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.ERROR"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
                // Errors from merge loads produce no broadcast; only the tracked direct load
                // reports one.
                if (!intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.MERGE_AND_DELETE", false)
                        && str != null && str.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the name in saveFileName. Each outcome clears
     * saveFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast.SAVED"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");

                if (str != null && str.equals(saveFileName)) {
                    // Example: a save starts at 1000, a status change arrives at 1500, and SAVED
                    // arrives at 2000. lastSaveTime becomes 1000, so isChanged still sees 1500 >
                    // 1000 and the next saveIfChanged saves again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(str);

                    saveFileName = "";
                    // loadFile clears pendingLoadFile itself when the names match. The assignment
                    // after it covers the case where loadFile returned early because that name was
                    // already loading.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
                if (str != null && str.equals(saveFileName)) {
                    broadcastCancelled(str);
                    saveFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast.ERROR"
                    .equals(intent.getAction())) {
                String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
                if (str != null && str.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item states in the active map. A result is applied when
     * it is tagged with the current file or the active map already holds its URI. Tracked results,
     * meaning those for the current file or for a URI in pendingDownloads, also lower
     * activeDownloads.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the currently selected cache file
            boolean z = str != null && str.equals(currentFile);
            if ("com.mivorio.dev349673.app607991.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
                // cache is dereferenced when z is false. This is sound because onCreate sets cache
                // before registering the receivers, and onDestroy unregisters them before setting
                // cache to null.
                if (fromUri != null && fromUri.length() > 0
                        && (z || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.TO_PATH");

                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Puts the URI in pendingDownloads, so isPending still treats the end of this
                    // download as tracked even if currentFile changes before it finishes.
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev349673.app607991.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (z || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.TO_PATH");

                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the caller's PendingIntent, which download received as
                        // onDownloaded. A cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Tracked status must be read here, before the URI is removed from
                        // pendingDownloads below; afterwards isPending would return false.
                        boolean z3 = z || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads lower the count. Reaching zero saves the map if
                        // it changed and removes the foreground notification.
                        if (z3) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads of another cache file are recorded in that file
                    if (!z) {
                        String toPath = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.TO_PATH");
                        // Forwards to AudioCacheUpdater only when the file name, URI and path are
                        // all non-empty. The original extras are copied first, and then the three
                        // keys are set explicitly over them.
                        if (!(str == null || str.isEmpty() || fromUri == null
                                || fromUri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            Intent edit = new Intent("com.mivorio.dev349673.app607991.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                edit.putExtras(intent.getExtras());
                            }
                            edit.putExtra("com.mivorio.dev349673.app607991.extra.AUDIO_CACHE_FILENAME", str);
                            edit.putExtra("com.mivorio.dev349673.app607991.extra.KEY", fromUri);
                            edit.putExtra("com.mivorio.dev349673.app607991.extra.PATH", toPath);
                            // On Android O and later this calls startForegroundService, which
                            // expects AudioCacheUpdater to call startForeground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, edit);
                        }
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String str3 = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
                if (str3 != null && str3.length() > 0
                        && (z || cache.hasItem(str3))) {
                    long longExtra = intent.getLongExtra("com.mivorio.dev349673.app607991.extra.PROGRESS_BYTES", 0L);
                    long longExtra2 = intent.getLongExtra("com.mivorio.dev349673.app607991.extra.TOTAL_BYTES", 0L);
                    String stringExtra4 = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.TO_PATH");
                    // The notification text is the file-name part of TO_PATH: what follows the
                    // last '/', or the last '\' when there is no '/'. Example: "x/y/clip.tmp"
                    // becomes "clip.tmp". A path with no separator is used whole, and a missing
                    // path gives empty text.
                    String str4 = "";
                    if (stringExtra4 != null) {
                        int lastIndexOf = stringExtra4.lastIndexOf('/');
                        if (lastIndexOf < 0) {
                            lastIndexOf = stringExtra4.lastIndexOf('\\');
                        }

                        str4 = stringExtra4;
                        if (lastIndexOf >= 0) {
                            str4 = stringExtra4.substring(lastIndexOf + 1);
                        }
                    }

                    // Reuses the shared builder and the notification id that startForeground used,
                    // so each update replaces the text and progress bar of that one notification.
                    notificationManager
                            .notify(R.id.audio_download_notification, getNotificationBuilder().setContentText(str4).setProgress((int) longExtra2, (int) longExtra, false).build());
                }
            } else if ("com.mivorio.dev349673.app607991.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (z || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // This check runs after setState but before the removal below, so isPending
                    // still sees the URI.
                    if (z || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (z || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                    // A message from the downloader is re-broadcast together with the URI. Without
                    // a message, the generic error is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (z || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded into another cache file.
     * Only a URI still in pendingDownloads lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str3;
            String action = intent.getAction();
            if ("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String str4 = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.KEY");
                // Results without a KEY are dropped.
                if (str4 == null || str4.length() <= 0) {
                    return;
                }

                str3 = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.PATH");
                // Fires the autoplay PendingIntent that was carried over from the downloader's
                // extras when the update was forwarded.
                if (intent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; the check only decides whether the
                // count is lowered.
                boolean z2 = isPending(str4);
                if (z2) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(str4);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(str4, str3);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(str4, str3);
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.KEY");
                if (stringExtra3 == null || stringExtra3.length() <= 0) {
                    return;
                }
                if (isPending(stringExtra3)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(stringExtra3);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.KEY");
                if (stringExtra2 != null && stringExtra2.length() > 0 && isPending(stringExtra2)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(stringExtra2);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each call counts one more active download and enters the foreground again with the same
     * notification id, so concurrent downloads share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        AudioCacheService audioCacheService = AudioCacheService.this;
        audioCacheService.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sets up the listeners and a default map before onCreate runs. The map is built before
     * statusListener exists, so it starts without one, and onCreate attaches it.
     */
    public AudioCacheService() {
        this.currentFile = "";
        this.pendingLoadFile = "";
        // Reports deletions made by a map: success becomes a DELETED broadcast, failure becomes an
        // error message that names the path.
        this.deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleteResult(String fromUri, String path, boolean z) {
                if (z) {
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        this.statusListener = new CacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String defaultString, CacheItem.CacheState cacheState) {
                // Every status change marks the data as changed, so the next saveIfChanged writes
                // it.
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(defaultString, cacheState);
                if ((externalListener != null)) {
                    externalListener.onStatusChanged(defaultString, cacheState);
                }
            }
        };
    }

    /**
     * Stores a map under a name, or removes the name when the map is null. Empty or null names are
     * ignored, which also keeps null keys out of the ConcurrentHashMap.
     */
    public static void registerCache(String name, AudioCacheMap cacheMap) {
        if ((name == null) || (name.length() <= 0)) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry == null) {
            return;
        }

        if (cacheMap != null) {
            cacheRegistry.put(name, cacheMap);
        } else {
            cacheRegistry.remove(name);
        }
    }

    /**
     * Returns null for an empty name and before anything has been registered.
     */
    public static AudioCacheMap getCache(String name) {
        if ((name == null) || (name.length() <= 0)) {
            return null;
        }

        if (cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(name);
    }

    /**
     * Stores a per-name flag in the AudioCacheService preferences under the key "notfound_" plus
     * the name. For example, "b.cache" gives "notfound_b.cache". apply writes the change
     * asynchronously.
     */
    private static void markNotFound(Context context, String name) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if ((name == null) || (name.length() <= 0)) {
            return;
        }

        prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs == null) {
            return;
        }

        editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_".concat(String.valueOf(name)), true);
        editor.apply();
    }

    /**
     * Reads the flag that markNotFound writes; a name that was never marked reads as false.
     */
    private static boolean isMarkedNotFound(Context context, String name) {
        SharedPreferences prefs;
        boolean marked;

        if ((name == null) || (name.length() <= 0)) {
            return false;
        }

        prefs = context.getSharedPreferences("AudioCacheService", 0);
        if (prefs == null) {
            return false;
        }

        marked = prefs.getBoolean("notfound_".concat(String.valueOf(name)), false);

        return marked;
    }

    /**
     * Registers the map under the file name, records the save as in flight, and starts
     * AudioCacheSaver with only the file name in the intent. It returns early for an empty name, a
     * null map, or a save of the same name that is already running.
     */
    private void startSave(String path, AudioCacheMap cacheMap) {
        Intent svc;
        String mapName;

        if ((path == null) || (path.length() <= 0)) {
            return;
        }

        if ((cacheMap == null) || path.equals(saveFileName)) {
            return;
        }

        svc = new Intent(this, AudioCacheSaver.class);
        mapName = path;

        registerCache(mapName, cacheMap);
        svc.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", path);
        // The start time is taken before the saver is started, so any change during the save stays
        // newer than the lastSaveTime this save later sets.
        saveStartTime = System.currentTimeMillis();
        saveFileName = path;

        ContextCompat.startForegroundService(this, svc);
    }

    /**
     * Makes path the current file. If a map is registered under path, that map is adopted and,
     * when asked, the active items are merged into it. Otherwise a fresh map replaces cache, is
     * registered under path, and a load starts. When that load reports LOADED, the loader receiver
     * calls this method again.
     */
    private void selectFile(String path, boolean mergeOtherCache) {
        AudioCacheMap dlCache = getCache(path);
        if (dlCache == null) {
            AudioCacheMap earlierCache = this.cache;
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            // Items noted before any file was selected are carried into the new map, which the
            // LOADED receiver merges into the loaded one.
            if (mergeOtherCache && earlierCache != null) {
                this.cache.mergeFrom(earlierCache);
            }
            registerCache(path, this.cache);
            loadFile(path);
        } else {
            dlCache.deleteListener = this.deleteListener;
            dlCache.statusListener = this.statusListener;
            if (mergeOtherCache && this.cache != null && dlCache != this.cache) {
                dlCache.mergeFrom(this.cache);
            }

            this.cache = dlCache;
        }

        // currentFile is updated only after cache already points at the map for path.
        this.currentFile = path;
    }

    /**
     * Saves the current file only when a change is newer than the last completed save's start
     * time. startSave ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            long saveStart = System.currentTimeMillis();
            startSave(currentFile, cache);
        }
    }

    /**
     * Registers the active map under the current name before saving it. setCurrentFile calls this
     * just before selectFile swaps the map out.
     */
    private void saveCurrent() {
        registerCache(currentFile, this.cache);
        saveFile(currentFile);
    }

    /**
     * Equal times count as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Like the other broadcast helpers, this sends a local intent through broadcastManager with
     * the DEFAULT category added.
     */
    private void broadcastDownloading(String fromUri, String url) {
        Intent sendIntent;

        sendIntent = new Intent();
        sendIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.DOWNLOADING");
        sendIntent.addCategory("android.intent.category.DEFAULT");
        sendIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
        sendIntent.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", url);

        broadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastDownloaded(String str, String str2) {
        Intent defaultString;
        defaultString = new Intent();
        defaultString.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.DOWNLOADED");
        defaultString.addCategory("android.intent.category.DEFAULT");
        defaultString.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", str);
        defaultString.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", str2);
        broadcastManager.sendBroadcast(defaultString);
    }

    final void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", str);
        intent.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", str2);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or URI is available.
     */
    final void broadcastError() {
        Intent defaultString;
        String s = "";
        defaultString = new Intent();
        defaultString.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.ERROR");
        defaultString.addCategory("android.intent.category.DEFAULT");
        defaultString.putExtra("com.mivorio.dev349673.app607991.extra.FILE", s);
        broadcastManager.sendBroadcast(defaultString);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent sendIntent;

        sendIntent = new Intent();
        sendIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.ERROR");
        sendIntent.addCategory("android.intent.category.DEFAULT");
        sendIntent.putExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE", errorMessage);
        sendIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastLoaded(String path) {
        Intent loadedIntent;

        loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", path);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String path) {
        Intent savedIntent;

        savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", path);
        broadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String path) {
        Intent cancelIntent;

        cancelIntent = new Intent();
        cancelIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory("android.intent.category.DEFAULT");
        cancelIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", path);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent alreadyIntent;

        alreadyIntent = new Intent();
        alreadyIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory("android.intent.category.DEFAULT");
        alreadyIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", url);
        alreadyIntent.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(alreadyIntent);
    }

    /**
     * The state is sent as its enum constant name, not as the enum value itself.
     */
    private void broadcastStatusChange(String path, CacheItem.CacheState itemState) {
        Intent statusIntent;

        statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev349673.app607991.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.mivorio.dev349673.app607991.extra.STATUS", itemState.name());
        statusIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILE", path);

        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves a single entry.
     */
    private void markPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * This accessor and those below delegate to the active map. While cache is null they fall back
     * to false, an empty string or CacheItem.empty(), or do nothing.
     */
    @Override
    public final boolean isDownloaded(String str) {
        return this.cache != null && this.cache.isDownloaded(str);
    }

    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public final String getItemPath(String str) {
        String str2 = "";
        return this.cache != null ? this.cache.getPath(str) : str2;
    }

    @Override
    public final String getItemName(String str) {
        String str2 = "";
        return this.cache != null ? this.cache.getName(str) : str2;
    }

    @Override
    public final CacheItem getItem(String str) {
        return this.cache != null ? this.cache.getItem(str) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return this.cache != null ? this.cache.hasItem(key) : false;
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setState(key, state);
        }
    }

    @Override
    public final void setItemSize(String key, int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    @Override
    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setSizeAndState(key, size, state);
        }
    }

    @Override
    public final void setItemPinned(String str, boolean z) {
        if (this.cache != null) {
            this.cache.setPinned(str, z);
        }
    }

    /**
     * Switching from one file to another saves the old file first and does not merge. Switching
     * from no file merges the items gathered so far into the new file's map. Selecting the current
     * file again does nothing.
     */
    @Override
    public final void setCurrentFile(String path) {
        if (path.length() <= 0) {
            return;
        }

        if (this.cache != null) {
            if (!path.equals(this.currentFile)) {
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    selectFile(path, true);
                    return;
                }
                saveCurrent();
                selectFile(path, false);
            }
        } else {
            // With no active map there is nothing to save or merge.
            selectFile(path, false);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started. Returns false when there is no map or URI, or when auto download is off.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent onDownloaded) {
        Intent downloadIntent;
        String toPath;
        if (isPending(fromUri)) {
            return true;
        }

        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // A cached item counts only while its file still exists on disk; otherwise it is
        // downloaded again.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                cache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        if (!CacheSettings.isAutoDownload()) {
            return false;
        }

        // Entering the foreground also raises activeDownloads, which the receivers lower when this
        // download ends.
        Notification noti = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(noti);

        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory and any missing parents before a path inside it is assigned.
        new File(cache.getDirectory()).mkdirs();

        // The item's stored path is set first, and that stored path is what the downloader is told
        // to write to.
        String tempPath = cache.createTempPath(fromUri);
        cache.setPath(fromUri, tempPath);

        downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.TO_PATH", cache.getPath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current file. The receivers use this tag to decide whether a
        // result belongs to the active map or must be forwarded to AudioCacheUpdater.
        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.TIMESTAMP", System.currentTimeMillis());
        if (onDownloaded != null) {
            downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", onDownloaded);
        }

        downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.OVERWRITE", false);
        ArrayList<String> blacklist = new ArrayList<>();
        blacklist.add("text/html");

        downloadIntent.putStringArrayListExtra("com.mivorio.dev349673.app607991.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

        startService(downloadIntent);
        // Marking the URI as pending makes a repeated call for it return true at the top, without
        // starting a second download.
        markPending(fromUri);

        return true;
    }

    /**
     * Downloads without overwrite, without autoplay and without a callback.
     */
    @Override
    public final boolean downloadIfAbsent(String key) {
        return download(key, false, false, null);
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE. The loader receiver then
     * merges the active items into that file's map and deletes the file. Names marked as not found
     * and the current file are skipped.
     */
    @Override
    public final void preload(String path) {
        if (path.length() <= 0) {
            return;
        }

        if (AudioCacheService.isMarkedNotFound(this, path)) {
            return;
        }

        if (path.equals(currentFile)) {
            return;
        }

        Intent preloadIntent = new Intent(this, AudioCacheLoader.class);
        preloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", path);
        preloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.MERGE_AND_DELETE", true);

        startService(preloadIntent);

    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * then updates the state and the counts.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {

            CacheItem.CacheState state = cache.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent;

                cancelIntent = new Intent("com.mivorio.dev349673.app607991.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev349673.app607991.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, auto download is off, or the item is
     * not downloaded. An empty path returns true with no change. A missing file resets the item to
     * unpinned READY at once. Otherwise a FileDeleteTask deletes the file, and the item is reset
     * only if that succeeds.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (cache == null || key == null || key.length() <= 0 || !CacheSettings.isAutoDownload() || !cache.isDownloaded(key)) {
            return false;
        }

        final String path = cache.getPath(key);
        if ((path == null) || (path.length() <= 0)) {
            return true;
        }

        if (!(new File(path)).exists()) {
            cache.setPinned(key, false);
            cache.setState(key, CacheItem.CacheState.READY);
            return true;
        }

        (new FileDeleteTask(new FileDeleteTask.ResultListener() {
            @Override
            public final void onResult(boolean z) {
                if (z) {
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is active at that moment.
                    cache.setPinned(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        })).execute(new String[]{path});

        return true;
    }

    /**
     * False for a null key and whenever no download is tracked.
     */
    final boolean isPending(String str)
    {
        return this.pendingDownloads != null && str != null && this.pendingDownloads.contains(str);
    }

    /**
     * Built once and then reused. It uses the audio_cache channel that onCreate creates on Android
     * O and later, and it is ongoing and alerts only once, so progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle( getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * broadcastManager, the download directory and the map with its status listener are all set up
     * before the receivers are registered, because the receivers use them.
     */
    @Override
    public void onCreate() {
        IntentFilter filter;

        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The maps have no context, so the folder for downloads is handed to them here.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance and hidden on the lock screen. Its id must match the
            // one that getNotificationBuilder uses.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor normally sets cache already; this covers the null and EMPTY cases.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }

        this.cache.statusListener = this.statusListener;

        // Each receiver is created and registered once per instance. These null checks pair with
        // onDestroy, which sets each receiver back to null.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev349673.app607991.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev349673.app607991.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting the in-flight name here means no earlier save is tracked by the new
                // receiver.
                this.saveFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev349673.app607991.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first. Then a final save starts if needed, and the listeners
        // are detached before cache is dropped.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.saveFileName = "";
        }

        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadFileName = "";
        }

        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;

        }

        // startSave registers the map in the static registry, so it stays reachable by file name
        // after cache is set to null.
        saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }

        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent receivedIntent, int flags, int startId) {
        // Handles start commands by action. Every path returns START_NOT_STICKY, so the system
        // does not recreate the service after killing it.
        String loadName;

        String loadNameA;


        String receivedAction = receivedIntent.getAction();
        if (receivedAction.equals("com.mivorio.dev349673.app607991.AudioCache.action.START"))
            return Service.START_NOT_STICKY;

        // SAVE_CACHE falls back to the current file when no FILENAME is given. With
        // ONLY_IF_CHANGED, the save is skipped unless isChanged reports a change.
        if (receivedAction.equals("com.mivorio.dev349673.app607991.AudioCache.action.SAVE_CACHE")) {
            loadNameA = receivedIntent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
            if (((loadNameA == null) || (loadNameA.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                loadNameA = this.currentFile;
            }
            if (receivedIntent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.ONLY_IF_CHANGED", false))
                if (!isChanged()) {
                    return Service.START_NOT_STICKY;
                }
            saveFile(loadNameA);
            return Service.START_NOT_STICKY;
        }

        // LOAD_CACHE uses the same fallback to the current file, and loadFile ignores the request
        // if that name is already loading.
        if (receivedAction.equals("com.mivorio.dev349673.app607991.AudioCache.action.LOAD_CACHE")) {
            loadNameA = receivedIntent.getStringExtra("com.mivorio.dev349673.app607991.extra.FILENAME");
            if (((loadNameA == null) || (loadNameA.length() == 0)) && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                loadNameA = this.currentFile;
            }
            loadFile(loadNameA);
            return Service.START_NOT_STICKY;
        }

        if (receivedAction.equals("com.mivorio.dev349673.app607991.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }

        // Passes the same arguments as download(); the boolean result is not reported back to the
        // sender.
        if (receivedAction.equals("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD")) {
            loadName = receivedIntent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
            boolean overwrite = receivedIntent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.OVERWRITE", false);
            boolean autoplay = receivedIntent.getBooleanExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = receivedIntent.getParcelableExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT");
            download(loadName, overwrite, autoplay, pendingIntent);
            return Service.START_NOT_STICKY;
        }

        if (receivedAction.equals("com.mivorio.dev349673.app607991.AudioCache.action.DELETE")) {
            loadName = receivedIntent.getStringExtra("com.mivorio.dev349673.app607991.extra.FROM_URI");
            deleteItem(loadName);
            return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Saves the active map under the given name, whichever file is current.
     */
    private void saveFile(String filename) {
        startSave(filename, this.cache);
    }


    /**
     * Starts AudioCacheLoader without MERGE_AND_DELETE, unless the name is empty or already
     * loading, and records the name in loadFileName. A matching pendingLoadFile is cleared because
     * that load is now running.
     */
    final void loadFile(String path) {
        Intent svc;

        if ((path == null) || (path.length() <= 0)) {
            return;
        }

        if (path.equals(loadFileName)) {
            return;
        }

        svc = new Intent(this, AudioCacheLoader.class);

        svc.putExtra("com.mivorio.dev349673.app607991.extra.FILENAME", path);
        loadFileName = path;

        startService(svc);
        if (path.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

}
