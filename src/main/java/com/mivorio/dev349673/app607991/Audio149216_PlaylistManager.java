/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome through local broadcasts. Every state change
 * goes through setStatus, which sets a volatile field and also writes the status to private
 * SharedPreferences, so the static helpers such as isExpanding can read it without a service
 * instance. The loaded or expanded playlist lives in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, and EXPAND works on whatever that field holds, so a
 * load or setCurrentPlaylist must come first. Cancel intents are caught on the main thread in
 * onStartCommand, which marks the loader and expander cancelled; the worker checks those marks
 * after each call returns.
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

public class Audio149216_PlaylistManager extends IntentService {
	// Actions this service can perform.
	private static final String ACTION_LOAD        = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE        = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND      = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL      = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME         = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager";
	private static final String PREF_STATUS        = "STATUS";

	private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED  = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR           = "com.mivorio.dev349673.app607991.Audio149216.PlaylistManager.broadcast.ERROR"; 
	/**
	 * Extra keys shared by request intents and result broadcasts.
	 */
	private static final String EXTRA_FILENAME        = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID     = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS          = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID    = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID   = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared, so once set, every later LOAD and EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelRequested;


	public Audio149216_PlaylistManager() {
		super(Audio149216_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio149216_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // always load
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error. On cancel or failure
	 * the status is left as LOADING, which the caller then sends in the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;

		// Load playlist from file.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time the load takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				// Check playlist will load correctly.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				// Check file is not too old before loading.
				long age = now - loader.timestamp;
				if (maxAgeMsecs > 0) {
					if (age < 0 || age > maxAgeMsecs) {
						// File is too old.
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				// Load from file.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN if no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted value, so they reflect the last setStatus call even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialise broadcast manager.
		Context context = this;
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}
	
	@Override
	public void onDestroy() {
		// Ensure loader or expander cancel current process.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent == null)
			return;

		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;

			// Load the playlist.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, a file older than one day is treated as stale.
			long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);  // one day
			if (filename != null && !"".equals(filename))
				playlist = loadPlaylist(filename, maxAgeMsecs);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Inform listeners load has finished.
			if (!cancelRequested && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
				if (playlist != null) {
					// Playlist loaded.
					Intent result = new Intent();
					result.setAction(BCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(result);
				} else {
					// Playlist not loaded.
					Intent result = new Intent();
					result.setAction(BCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader was cancelled or failed.
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			String playlistId = null;
			String filename = null;
			boolean save = false;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			
			// Expand current playlist.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
				
				// Load arrays of resource-ids from intent extras.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
				// Can't expand without a playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Expand current playlist.
			Playlist result = null;
			// Checked before the expander is created, so a cancel that arrived earlier skips the
			// expansion.
			if (cancelRequested) {
				// Playlist expansion cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// Copy resources into arrays.
						String[] fileUris = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The screen's placeholder holds no tracks: expand() takes them all from
						// the resource arrays.
						result = expander.expand(fileUris, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that lands during expand() is seen only after it returns, and the result is
			// then dropped.
			if (expander != null && expander.isCancelled()) {
				// Playlist expansion cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Inform listeners whether expansion succeeded.
			if (result != null) {
				// Playlist expanded.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (result != null) {
					Intent bcResult = new Intent();
					bcResult.setAction(BCAST_PLAYLIST_EXPANDED);
					bcResult.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers that call getCurrentPlaylist get
					// the expanded playlist whose id is sent.
					currentPlaylist = result;
					bcResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(bcResult);
				}
				
				// Runs on the same worker thread, so the status goes EXPANDED, then SAVING, then
				// SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(result, filename);
				}
			} else {
				// Playlist not expanded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the current playlist to the device file-system.
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Doesn't do anything, but setting the cancelRequested flag is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, as onHandleIntent() handles queued intents one at a time
		// on the worker thread and would only see the request after the current work has finished.
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while the worker may be busy; super is still called, so the
			// cancel intent is queued as well and is a no-op when handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Replaces the loader field with one that wraps the playlist and writes it. A null playlist, a
	 * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save playlist.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Inform listeners save failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is persisted at once, so the static readers stay in step with the field.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		// Update preferences.
		storeStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	private void storeStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Listeners tell the error kind by this status name; filename and playlist id are added
		// only when they are known.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(result);
	}


	/**
	 * PREFS_NAME plus a dot is the start of every ACTION and BCAST constant, but not of the EXTRA
	 * keys.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME+".";
	}

	/**
	 * Lets callers install a playlist for EXPAND or SAVE without loading it from a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
