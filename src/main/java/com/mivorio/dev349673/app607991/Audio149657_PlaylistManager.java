/*
 * Runs playlist load, expand, save and cancel requests for other components on IntentService's
 * single worker thread, one intent at a time. Each step's outcome is written to private
 * SharedPreferences and reported to in-process receivers through LocalBroadcastManager. The
 * current playlist sits in a static field that outlives any one service instance: a successful
 * load or expand, or setLoadedPlaylist, fills it, and expand and save read it, so one of those
 * must come first. Cancel requests are handled in onStartCommand on the main thread, which flags
 * the in-flight loader or expander while the worker is busy. The static isLoading, isSaving and
 * isExpanding methods read the persisted status, so callers need no reference to the service.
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

public class Audio149657_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent picks its branch from these actions; ACTION_CANCEL does its work earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.action.CANCEL";
	/**
	 * createLoadIntent sets this to 0, meaning no age limit; if the extra is missing,
	 * onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
	 * get them; BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED carry the status name in
	 * EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev349673.app607991.Audio149657.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static so the playlist survives after the service stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true on the main thread and read by the worker; the shown code never sets it back, so
	 * it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio149657_PlaylistManager() {
		super("Audio149657_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio149657_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return result;
	}

	/**
	 * Returns the playlist only if the loader was neither cancelled nor failed and the saved
	 * timestamp is within maxAgeMilliseconds; otherwise it returns null with status STALE,
	 * ERROR_LOADING or NOT_FOUND, and a cancelled load leaves the status unchanged. Example: with
	 * max age 86400000 and a playlist saved 90000000 ms ago, the age exceeds the limit, giving
	 * STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader != null) {		
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// A non-positive max age accepts the saved playlist regardless of its age
					final long age = now - playlistLoader.timestamp;
					// A negative age means the saved timestamp is later than now; that is also
					// treated as stale.
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent
						// publishes it and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it works while the service is not running; it returns UNKNOWN
	 * if nothing has been stored. valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPreferencesName() {
		return PREFS_NAME + ".";
				
	}
	
	/**
	 * Lets other code supply the playlist that later ACTION_EXPAND and ACTION_SAVE requests act
	 * on.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. On success, the early return skips that error path, and an IOException falls
	 * through to it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
			
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static status queries see the new value as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		writeStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers whether the request was cancelled or failed; the
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as saving as well, because an expand request can end by calling
	 * savePlaylist.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast helper
		// uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone so the file gets written; the expander
		// is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel a save operation
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit, unlike createLoadIntent's 0.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked even when a playlist came back, so a cancel beats
					// success and loadedPlaylist is left unchanged.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Stored before the broadcast, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = result;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached with status STALE, NOT_FOUND or ERROR_LOADING, which receivers
						// read from EXTRA_STATUS.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this expansion on one playlist even if setLoadedPlaylist runs
				// from another thread.
				final Playlist current = loadedPlaylist;
				if (current != null) {
					final String playlistID = current.id;
					// A missing extra gives id 0, which is not a valid resource id, so the caller
					// must supply all four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveResult = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is built from the current playlist's id and title, gets
							// its other metadata copied, then builds the result from the four
							// resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
							if (playlistExpander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								playlistExpander.category = current.category;
								playlistExpander.artwork = current.artwork;
								result = playlistExpander.expand(filesArray, titlesArray,
										descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
						
					// Cancellation wins even if a result was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						final Playlist oldPlaylist = current;
						// AudioService gets the old playlist before loadedPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveResult)
							savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no playlist loaded there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// loadedPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here, cancel action is of use in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
