package com.mivorio.dev349673.app607991;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev349673.app607991.Playlist.PlaylistExpander;
import com.mivorio.dev349673.app607991.Playlist.PlaylistLoader;
import com.mivorio.dev349673.app607991.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlist data in a background service.
 */
public class Audio149420_PlaylistManager extends IntentService {

	/**
	 * Intent action to tell the service to load a new playlist.
	 * 
	 * Use {@link #createLoadIntent(Context, String)} to build intents
	 * with this action and set the intent extras appropriately.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.LOAD";

	/**
	 * Intent action to tell the service to cancel any operation that it is currently involved in. 
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.CANCEL";

	/**
	 * Intent action to tell the service to expand a loaded playlist by looking up data in resource arrays.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.EXPAND";

	/**
	 * Intent action to tell the service to save the current playlist
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.action.SAVE";

	/*
	 * Extras used by intents to the service.
	 */
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/*
	 * Extras used by broadcasts to report results.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Saved preference key for the status of the last playlist operation.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Name of the shared preferences.
	 *
	 * Shared preferences are used for data exchange between this class and anything
	 * using the service.
	 * 
	 * Clients can use {@link #getSavedStatus(ContextWrapper)} or
	 * {@link #isLoadingOrExpanding(ContextWrapper)} to see if the playlist is still loading.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager";

	/**
	 * Broadcast indicating a playlist has been successfully loaded
	 * 
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} can be used 
	 * to obtain the filename of the playlist file that was successfully loaded 
	 * along with the id of that playlist. 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast indicating a playlist has not been loaded.
	 * 
	 * This can occur because the playlist failed to load for some reason.
	 * {@link #EXTRA_STATUS} contains the value of the playlist service status when 
	 * the load failed and {@link #EXTRA_FILENAME} contains the filename of 
	 * the playlist file that could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast indicating a playlist has been successfully saved 
	 * 
	 * {@link #EXTRA_FILENAME} contains the filename of the playlist file that was 
	 * successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast indicating a playlist has been successfully expanded 
	 * 
	 * {@link #EXTRA_PLAYLIST_ID} contains the id of the playlist file that was 
	 * successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast indicating there has been an error reading or writing a playlist
	 * 
	 * {@link #EXTRA_STATUS} contains the value of the internal status when the
	 * error occurred and {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} may contain
	 * the filename or id of the playlist being read or written (depending on the operation 
	 * being performed).
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio149420.PlaylistManager.broadcast.ERROR";

	/**
	 * Set in onCreate; the broadcast methods rely on it being set, and broadcasts stay within the
	 * app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Status of the playlist being loaded/saved
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * PlaylistLoader used to load and save playlist data.
	 */
	private volatile PlaylistLoader playlistLoader;
	
	/**
	 * PlaylistExpander used to populate missing playlist data.
	 */
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio149420_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio149420_PlaylistManager");
	}

	/**
	 * Use this method to create an intent to load a new playlist
	 * 
	 * @param context Context initiating the loading operation.
	 * @param filename The name of the file to be loaded.
	 * @return Intent used to start the service and begin loading the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio149420_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Attempt to load a playlist from its serialized file.
	 * 
	 * @param filename Name of playlist file to be loaded
	 * @param maxAgeMilliseconds Maximum acceptable age of the playlist file; 0 or less accepts any age
	 * 
	 * @return a Playlist object or null if no playlist could be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {

		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;

		try {
			// Taken before the load so time spent reading the file does not count toward its age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				final long loadTime = playlistLoader.timestamp;
				long age = now - loadTime;
				if (maxAgeMilliseconds > 0) {
					// A negative age means the file's timestamp is later than now; it is treated
					// as stale too. Example: max age 86,400,000 ms and a file written 25 hours ago
					// gives age 90,000,000, so STALE.
					if (age < 0 || age > maxAgeMilliseconds) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				// Reached only when the loader neither failed nor was cancelled without throwing;
				// otherwise null is returned with the status set to ERROR_LOADING below.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);	
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			// FileNotFoundException extends IOException, so this catch must stay before the
			// IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	/**
	 * Retrieve the status of the last playlist operation (loading, expanding or saving).
	 * @param client The application context
	 * @return The saved status, or {@link PlaylistStatus#UNKNOWN} if none has been saved
	 */
	static PlaylistStatus getSavedStatus(ContextWrapper client) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Mode 0 is Context.MODE_PRIVATE.
		final SharedPreferences prefs = client.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws if the stored name is not a current constant, so renaming
				// PlaylistStatus values breaks statuses already saved.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * Retrieve the prefix shared by the actions and broadcasts of this class.
	 * 
	 * @return Shared preferences name of this class followed by a dot.
	 */
	public static String getPrefsName() {
		// The trailing dot lets callers append a suffix directly.
		return PREFS_NAME + ".";
	}

	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller in
	 * the process.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Save the passed playlist to the specified file
	 * @param playlist Playlist to be saved
	 * @param filename Name of file to be used to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Reached on invalid arguments or when the save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the status for the current playlist operation (loading, saving or expanding).
	 * @param value New status
	 */
	private void setStatus(PlaylistStatus value) {
		// Every change is also written to preferences so clients can read it through
		// getSavedStatus even when the service is not running.
		status = value;
		saveStatusPref(PREF_STATUS, value);
	}

	/**
	 * Attempt to store a status value in the shared preferences for the service
	 * @param key Key to identify the state being saved
	 * @param value Status to be saved
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the saved status is current before any following
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A loader is left running while SAVING so that a save underway is not abandoned.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService can pass a null intent when the service is restarted.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so the failure path below overwrites it with
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 60*60*24*1000 = 86,400,000 ms (one day) applies only when the
				// extra is absent; createLoadIntent always sends 0, which accepts any age.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Checked after loading because a cancel can arrive from onStartCommand on the
				// main thread while the load runs on the worker thread.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Without cancellation, a null playlist means STALE, NOT_FOUND or ERROR_LOADING,
				// which broadcastNotLoaded reports through the status extra.
				if (playlist == null) {
					broadcastNotLoaded(filename);
				} else {
					broadcastLoaded(filename, playlist);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
		        final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below can name the playlist.
				final String playlistId = playlist.id;
				Playlist playlistCopy = null;
				
				// All four ids must name string arrays; the default 0 makes getStringArray throw
				// Resources.NotFoundException.
				final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
						
						if (playlistExpander != null) {
							final String[] filenames = res.getStringArray(resFilesId);
							final String[] titles = res.getStringArray(resTitlesId);
							final String[] descriptions = res.getStringArray(resDescriptionsId);
							final String[] trackTypes = res.getStringArray(resTrackTypesId);
							
							// The expander gets the current playlist's own collection objects,
							// assigned as fields.
							
							
							
							
							
							playlistCopy = playlistExpander.expand(
									filenames, 
									titles, 
									descriptions,
									trackTypes).build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlistCopy != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist as it was before expanding, while
					// broadcastExpanded makes playlistCopy the current playlist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlistCopy);
					
					// Saving runs after the expanded broadcast, so listeners see EXPANDED before
					// the status moves to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlistCopy, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
					
				// savePlaylist sets SAVING again before it writes the file.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Retrieve the current playlist.
	 * 
	 * @return The current playlist or null if no playlist has been loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reports true if the service is currently expanding a playlist.
	 * 
	 * @return True if the service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper client) {
		// Reads the persisted status, so the answer reflects the last status written even when no
		// service instance is running.
		return getSavedStatus(client) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reports true if the service is currently saving a playlist or expanding a playlist.
	 * 
	 * @return True if the service is currently saving a playlist or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper client) {
		final PlaylistStatus status = getSavedStatus(client);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reports true if the service is currently loading or expanding a playlist.
	 * 
	 * @return True if the service is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper client) {
		final PlaylistStatus status = getSavedStatus(client);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Set before sending, so receivers calling getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
	
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name carries the reason the load produced no playlist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Same ordering as broadcastLoaded: the expanded copy becomes current before receivers
		// run.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {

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

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				
				// onStartCommand runs on the main thread before the intent is queued, so
				// cancelling here reaches the operation in progress instead of waiting behind it
				// in the worker queue.
				cancelled = true;
	
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
        
		// The superclass still queues the cancel intent; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
