/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the held playlist with track arrays read from resources, and saving it
 * back to a file. Each step writes a PlaylistStatus to private SharedPreferences, which the static
 * helpers read back for other components, and reports its outcome through local broadcasts. The
 * loaded or expanded result is kept in a static field, and Expand and Save work on whatever that
 * field holds, so a Load or setSharedPlaylist must come before them. Cancel requests are caught on
 * the main thread in onStartCommand and set flags that the worker checks once each step has
 * returned.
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

public class Audio149062_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that holds the persisted status; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev349673.app607991.Audio149062.PlaylistManager";

	/**
	 * Actions routed in onHandleIntent; Cancel is acted on earlier, in onStartCommand.
	 */
	private static final String Audio149062_PlaylistManager_Load =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.LOAD";
	private static final String Audio149062_PlaylistManager_Expand =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.EXPAND";
	private static final String Audio149062_PlaylistManager_Save =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.SAVE";
	private static final String Audio149062_PlaylistManager_Cancel =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions, sent through LocalBroadcastManager, so only receivers inside this process
	 * get them.
	 */
	private static final String Audio149062_PlaylistManager_PLAYLIST_LOADED =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String Audio149062_PlaylistManager_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String Audio149062_PlaylistManager_PLAYLIST_EXPANDED =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String Audio149062_PlaylistManager_PLAYLIST_SAVED =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String Audio149062_PlaylistManager_ERROR =
			"com.mivorio.dev349673.app607991.Audio149062.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys leave out the Audio149062 segment that the actions have, so senders and receivers
	 * must use these exact constants.
	 */
	private static final String Audio149062_PlaylistManager_FILENAME =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String Audio149062_PlaylistManager_MAX_AGE =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String Audio149062_PlaylistManager_PLAYLIST_ID =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	private static final String Audio149062_PlaylistManager_STATUS =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	private static final String Audio149062_PlaylistManager_FILES_RES_ID =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String Audio149062_PlaylistManager_TITLES_RES_ID =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String Audio149062_PlaylistManager_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String Audio149062_PlaylistManager_TRACK_TYPES_RES_ID =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String Audio149062_PlaylistManager_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A new loader is made for each load and each save; the main thread cancels through whichever
	 * one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;

	// the playlist most recently loaded or expanded, shared with the rest of the app
	private static Playlist sharedPlaylist;

	// set from onStartCommand when a cancel request arrives; checked by the running operation
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	
	public Audio149062_PlaylistManager() {
		super(Audio149062_PlaylistManager.class.getSimpleName());
	}

	/**
	 * MAX_AGE 0 turns off the staleness check in loadPlaylist, so a load built here accepts a file
	 * of any age; an intent without the extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio149062_PlaylistManager_Load, null, context, Audio149062_PlaylistManager.class);
		intent.putExtra(Audio149062_PlaylistManager_FILENAME, filename);
		intent.putExtra(Audio149062_PlaylistManager_MAX_AGE, 0L);
		return intent;
	}
	
	public static String getPrefix(){
		return PREFS_NAME + ".";
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			loadedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return loadedStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper uses it and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// While a save is in progress the loader is left alone, so destroying the service does not
		// mark the write as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		
		// Runs on the main thread as each intent arrives, so a Cancel takes effect while an
		// earlier intent is still running on the worker; the Cancel intent is still queued and
		// later reaches the empty branch of onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();

			if (Audio149062_PlaylistManager_Cancel.equals(action)) {
				// Nothing resets this flag, so every later Load or Expand handled by the same
				// instance reports cancellation.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();

			if (Audio149062_PlaylistManager_Load.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist
				String filename = intent.getStringExtra(Audio149062_PlaylistManager_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(Audio149062_PlaylistManager_MAX_AGE, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns; a null result
					// without cancellation keeps the status loadPlaylist set, e.g. a two-day-old
					// file with the one-day default gives STALE, which goes out in
					// PLAYLIST_NOT_LOADED.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (loadedPlaylist != null) {
							
							if (loadedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Audio149062_PlaylistManager_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getSharedPlaylist see the new playlist.
								sharedPlaylist = loadedPlaylist;
								broadcast.putExtra(Audio149062_PlaylistManager_FILENAME, filename);
								broadcast.putExtra(Audio149062_PlaylistManager_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// broadcast Intent to notify failure to load
							Intent broadcast = new Intent();
							broadcast.setAction(Audio149062_PlaylistManager_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Audio149062_PlaylistManager_STATUS, status.name());
							broadcast.putExtra(Audio149062_PlaylistManager_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio149062_PlaylistManager_Expand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getSharedPlaylist();
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException; nothing here catches it.
					int filesResId = intent.getIntExtra(Audio149062_PlaylistManager_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio149062_PlaylistManager_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio149062_PlaylistManager_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio149062_PlaylistManager_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio149062_PlaylistManager_FILENAME);
					// Saving follows only when the flag is set and the filename is not the empty
					// string.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(Audio149062_PlaylistManager_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander gets only the id and title; expandTracks copies the
							// remaining metadata onto it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expandTracks(files, titles, descriptions, trackTypes, playlist);
							}
						}
					}
					// Cancellation during expansion outranks a built result, so the result is
					// dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the original playlist, while sharedPlaylist and the
						// broadcast get the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio149062_PlaylistManager_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra(Audio149062_PlaylistManager_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs on the same worker thread after the broadcast, so the
						// status moves on from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio149062_PlaylistManager_Save.equals(action)) {
				
				// Saves whatever sharedPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getSharedPlaylist();
				String filename = intent.getStringExtra(Audio149062_PlaylistManager_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Audio149062_PlaylistManager_Cancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; in every other case it returns null with the status already set. A cancelled load
	 * leaves the status at LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			// Taken before load, so the time the load takes does not count toward the age.
			long now = System.currentTimeMillis();

			try {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp 172800000 ms old, age exceeds maxAge
					// and the result is STALE; a timestamp in the future gives a negative age and
					// is also STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Copies the source playlist's description, author, artwork and link onto the expander, then
	 * builds from the four resource arrays.
	 */
	private Playlist expandTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes,
			final Playlist playlist) {
		expander.description = playlist.description;
		expander.author = playlist.author;
		expander.artwork = playlist.artwork;
		expander.link = playlist.link;

		return expander.expand(files, titles, descriptions, trackTypes).build();
	}


	/**
	 * Wraps the playlist in a fresh loader to write it; any path that does not reach the success
	 * lines, including a null or empty filename, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isError = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					isError = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(STATUS, status);
	}

 	private void broadcastSaved(String filename) {
 		// broadcast Intent to notify successful save
		Intent broadcast = new Intent();
		broadcast.setAction(Audio149062_PlaylistManager_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio149062_PlaylistManager_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; a null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast Intent to notify an error
		Intent broadcast = new Intent();
		broadcast.setAction(Audio149062_PlaylistManager_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio149062_PlaylistManager_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Audio149062_PlaylistManager_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio149062_PlaylistManager_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static, so it outlives the service instance and is visible to any code in the process.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so callers need no running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		boolean result = loadingStatus == PlaylistStatus.LOADING || loadingStatus == PlaylistStatus.EXPANDING;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		boolean result = loadingStatus == PlaylistStatus.SAVING || loadingStatus == PlaylistStatus.EXPANDING;
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus loadingStatus = readStatus(context);
		boolean result = loadingStatus == PlaylistStatus.EXPANDING;
		return result;
	}

}
