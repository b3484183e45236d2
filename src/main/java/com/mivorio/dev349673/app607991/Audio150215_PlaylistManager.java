/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each step's PlaylistStatus is kept both in a field and in private shared preferences, so other
 * components can query progress through the static helpers. A load reads a named file through a
 * PlaylistLoader, rejects it as stale when it is older than the requested maximum age, and
 * publishes the result in the static loadedPlaylist. An expand builds a new playlist from four
 * string-array resources, replaces loadedPlaylist and may save it. Outcomes go out as local
 * broadcasts, and a cancel intent sets flags that the running job checks.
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

public class Audio150215_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched in onHandleIntent; only LOAD has a factory method in this class.
	 */
	private static final String INTENT_ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.SAVE";

	/**
	 * Intercepted in onStartCommand before queuing, so it can reach a job already running on the
	 * worker thread; the queued copy does nothing in onHandleIntent.
	 */
	static final String BROADCAST_ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file that holds the last status under STATUS_KEY; readStatus reads it from any
	 * ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager";

	static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand and read by the worker between steps; nothing in
	 * this class clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by each job, and marked cancelled from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives each service instance: LOAD and EXPAND set it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	public static String getPrefsName() {
		return "com.mivorio.dev349673.app607991.Audio150215.PlaylistManager.";
	}

	public Audio150215_PlaylistManager() {
		super("Audio150215_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
	 * extra gets the default 24*60*60*1000 = 86,400,000 ms instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio150215_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, throws or is stale. Only the fresh path
	 * returns a playlist and notifies AudioService. The time is taken before loading, so a file
	 * timestamp later than the start gives a negative age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		final Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The status stays as the caller set it here; onHandleIntent then chooses between
				// the cancel and not-loaded broadcasts.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed
					return playlist;
				}
				// See if the file is stale or not
				final long age = now - loader.timestamp;
				// With max 86,400,000 and a timestamp 90,000,000 ms before now, age 90,000,000
				// exceeds max and gives STALE; a negative age is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				final Playlist result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status is stored; valueOf throws IllegalArgumentException for a stored
	 * name that matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;

	}

	/**
	 * Updates the field used in broadcasts and the persisted copy read by the static query
	 * helpers.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	/**
	 * commit writes synchronously, which is acceptable here because every caller runs on the
	 * worker thread; the status is on disk before the next step.
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				e.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted value, so they report the last recorded step, not a live
	 * one.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus last = readStatus(contextWrapper);
		return last == PlaylistStatus.LOADING || last == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus last = readStatus(contextWrapper);
		return last == PlaylistStatus.SAVING || last == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because the broadcast helpers use it from the worker thread.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone so the write can finish; otherwise a pending or
		// running load or expansion is cancelled before teardown.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD moves the status from LOADING to one outcome and sends exactly one broadcast
			// for it.
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Any cancel signal overrides the result, even a successfully loaded playlist.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							if (result != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast goes out, so receivers can fetch
								// it through getLoadedPlaylist.
								loadedPlaylist = result;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result without a cancel; EXTRA_STATUS carries the reason,
							// such as STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpanded = loadedPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// A missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int fileNamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; saving then rests only on the extra, and
					// savePlaylist turns the null name into ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					// Checked once before building; a cancel that arrives later is caught through
					// expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else {
						final Resources resources = unexpanded == null ? null : this.getResources();
						if (resources != null) {
							// The expanded playlist keeps the loaded one's id and title, so
							// receivers can match it by id.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(fileNamesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Carries the modes over to the expanded playlist; the placeholder
								// holds no tracks, so it has no position to carry.
								expander.shuffleMode = unexpanded.shuffleMode;
								expander.repeatMode = unexpanded.repeatMode;
								result = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the previous, unexpanded playlist, while the
							// broadcast carries the expanded one's id.
							AudioService.onPlaylistExpanded(unexpanded);
							if (result != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = result;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs inline on this worker thread, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (shouldSave) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpanded.id);
						}
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment; if it is null, the save ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (BROADCAST_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The playlist is wrapped in a fresh loader stored in the field; onDestroy sees it there and,
	 * because the status is SAVING, does not cancel it.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is taken from the field, so callers call setStatus first; filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach the job
		// currently on the worker thread; the intent is still passed to super afterwards.
		if (intent != null && BROADCAST_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
