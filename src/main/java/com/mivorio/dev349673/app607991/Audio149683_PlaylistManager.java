/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports their outcomes as local broadcasts. A LOAD reads a saved playlist through
 * Playlist.PlaylistLoader, judges it fresh or stale by its timestamp and stores it in the static
 * currentPlaylist. An EXPAND builds a fuller playlist from that current one plus four string-array
 * resources, and may then save it; a SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a volatile field and in shared preferences, so the static readStatus
 * helpers can query progress from any context. A CANCEL intent is handled in onStartCommand on the
 * main thread, and the worker checks the flags it sets after its blocking calls; EXPAND and SAVE
 * need currentPlaylist to have been filled first by a LOAD or setCurrentPlaylist.
 */
package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio149683_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors, so a loaded or expanded playlist
     * outlives this service instance for as long as the process lives; EXPAND and SAVE both read
     * it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private static final String PREF_NAME = "com.mivorio.dev349673.app607991.Audio149683.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev349673.app607991.Audio149683.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev349673.app607991.PlaylistManager.";

    /**
     * Exposes the prefix shared by every action and broadcast name declared below.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; status mirrors the last value setStatus wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once it is true every later
     * LOAD or EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audio149683_PlaylistManager() {
        super("Audio149683_PlaylistManager");
    }

    /**
     * Creates an intent for this service that performs action LOAD on the
     * given file, accepting a saved playlist of any age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // The explicit 0 overrides the one-day default that onHandleIntent uses when this extra is
        // missing, because loadPlaylist treats any limit of 0 or less as unlimited.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio149683_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the playlist is
     * young enough; otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND,
     * ERROR_LOADING, or the LOADING set by the caller when the loader was cancelled or failed.
     * Example: with maxAgeMillis 86400000 and a loader timestamp 7200000 ms before now, the age is
     * in range and the status is FRESH; a timestamp two days old gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the age limit is disabled.
                    if (maxAgeMillis <= 0
                            || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
             // valueOf throws IllegalArgumentException for a string that is not an enum constant
             // name; putStatus stores status.name(), so values written by this class read back
             // correctly.
             status = PlaylistStatus.valueOf(
                     settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader field holds the loader created by savePlaylist, and
        // it is not marked cancelled here.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check, so readStatus reports LOADING while the
                // request is in progress.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read. A cancelled expander left
                    // over from an earlier EXPAND on this instance also counts here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    } else if (playlist == null) {
                        final Intent notLoadIntent = new Intent();
                        notLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist left in status, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        notLoadIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadIntent);
                    } else {
                        if (playlist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            Audio149683_PlaylistManager.currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rawPlaylist = getCurrentPlaylist();
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    String playlistId = rawPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; the four arrays
                    // read from these ids are handed together to expand.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // An empty filename turns the save off, but a missing (null) filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(intent.getStringExtra(EXTRA_FILENAME)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist expandedPlaylist = null;

                    // A CANCEL seen before expansion starts ends the request here, and nothing is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    rawPlaylist.id,
                                    rawPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the raw playlist's id, title,
                                // description, artwork, author and link.
                                expander.description = rawPlaylist.description;
                                expander.artwork = rawPlaylist.artwork;
                                expander.author = rawPlaylist.author;
                                expander.link = rawPlaylist.link;
                                expandedPlaylist = expander.expand(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled from onStartCommand or onDestroy while expand
                    // runs; this check reports that cancellation instead of any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the raw playlist, and only afterwards is
                        // currentPlaylist replaced by the expanded one.
                        AudioService.onPlaylistExpanded(rawPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio149683_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING, and each of these outcomes
                            // sends its own broadcast.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here because onStartCommand already sets the
                // cancelled flag
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread as soon as the intent arrives rather than waiting behind
            // queued work, so the flag and the cancellations reach a load or expansion that is
            // already running.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued to the worker thread, and onHandleIntent does nothing
        // with it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist through a new PlaylistLoader that replaces the loader field, then
     * broadcasts SAVED or an error; a null playlist and a null or empty filename are rejected
     * before any write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(fileName, null);
                }
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first for the broadcast to carry the right
     * reason; the filename and playlist id are added only when they are non-null.
     */
    private void sendError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistSaved(String fileName) {
        final Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Keeps the in-memory field and the stored preference in step; the field feeds this instance's
     * broadcasts and onDestroy, and the preference feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that usually follows it.
                editor.commit();
            }
        }
    }

}
