/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome through local broadcasts. A load reads a playlist file, checks its age and
 * keeps the result in the static loadedPlaylist. An expand needs that stored playlist, builds a
 * larger one from four string-array resources and replaces it, and a save writes whichever
 * playlist is stored. Status changes go both to a volatile field and to SharedPreferences, so the
 * static getStatus, isLoading, isExpanding and isSaving helpers can read them without a service
 * reference. Cancel intents are caught in onStartCommand, before queuing, and flag the running
 * loader or expander.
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
 * Background service that loads playlists, expands them into a single playlist that can be
 * played, and saves playlists to the file system.
 * To load a playlist use the static createLoadIntent() method to create an intent and start
 * the service with that intent. A load intent can carry the maximum age allowed for the stored
 * playlist; an older playlist is reported as stale and is not loaded. The service broadcasts
 * events back to the app as the playlist status changes and the app can register to receive
 * these events and use them as needed.
 */
public class Audio149658_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share the prefix returned by getPrefix; the extra keys below use
	 * a different prefix without the Audio149658 segment.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	/**
	 * A positive value turns on the age check in loadPlaylist; zero or a negative value accepts a
	 * playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFERENCES_NAME = "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager";


	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent assigns and uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Last status set in this instance; sendErrorBroadcast and the not-loaded broadcast copy it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared across service instances and with getLoadedPlaylist; it holds the
	 * last loaded or expanded playlist and is the input to both expand and save.
	 */
	private static Playlist loadedPlaylist;

	public Audio149658_PlaylistManager() {

		super("Audio149658_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check; the one-day default in
	 * onHandleIntent applies only to an intent built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio149658_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading succeeded and it passed the age check, otherwise
	 * null; for a stale, missing or unreadable file it sets STALE, NOT_FOUND or ERROR_LOADING,
	 * which onHandleIntent then sends in the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before load runs, so the age is measured from when the request
				// started, not from when reading finished.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
                    // Example: a max age of 86,400,000 and a timestamp two days old give an age of
                    // 172,800,000, so the result is STALE; a timestamp in the future gives a
                    // negative age and is stale too.
                    if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation, so it hears of the playlist even if the request is
						// reported as cancelled afterwards.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {

				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads the status that setStatus persisted; returns UNKNOWN when nothing is stored, and
	 * valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
		}

		return status;
	}

	/**
	 * Matches the start of every action and broadcast name, so receivers can build or test those
	 * strings; it does not match the extra keys.
	 */
	static public String getPrefix() {
		return "com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.";
	} 
	
	/**
	 * Package-private, so code outside this service can set the playlist that later expand and
	 * save requests read.
	 */
	static void setLoadedPlaylist(Playlist playlist) {

		loadedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
	 * IOException, it sets ERROR_SAVING and sends an error broadcast naming the file, which may be
	 * null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;

		if(playlist != null && filename != null && !"".equals(filename)) {

			// SAVING is stored first so isSaving is true while the write runs and onDestroy leaves
			// the loader alone.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					sendSavedBroadcast(filename);
				} catch (IOException ioe) {

					ioe.printStackTrace();
				}
			}
		}

		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows, and a receiver calling getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so callers set the failure status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String expandedPlaylistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(expandedPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Only one status is stored, so these helpers reflect the latest step; EXPANDING counts as
	 * loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// and expander are marked cancelled as the service is destroyed.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so
		// requests run in the order they were started.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is stored before validation so isLoading is true from the start; a null
				// or empty filename then moves straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1*24*60*60*1000);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

					// Check if we have been cancelled
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Once a cancel intent arrives, cancelled stays true for this instance,
						// and cancellation wins over a loaded playlist, which is then not stored.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so a receiver calling
						// getLoadedPlaylist gets this one.
						Audio149658_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {

						// Covers stale, missing and unreadable files and loader failures; the
						// status extra carries whatever was last set, for example STALE, or still
						// LOADING when the loader failed without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand works on the static loadedPlaylist, so a load or setLoadedPlaylist must
				// have stored one first; otherwise it ends with ERROR_EXPANDING and an error
				// broadcast without filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = loadedPlaylist;
				if(sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				// Each resource id defaults to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers supply all
				// four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean saveExpandedAfterExpanding = false;
				// Example: an empty filename never saves; a null filename is not equal to the
				// empty string, so the flag is read, and savePlaylist then rejects the null name
				// with ERROR_SAVING.
				if(!"".equals(filename)) {
					saveExpandedAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlaylist = null;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				} else if(sourcePlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						// Metadata is copied from the source playlist; only the track arrays come
						// from resources.
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if(playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.link = sourcePlaylist.link;

							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					
				} 

				// A cancelled expander wins even if expand returned a playlist; the error
				// broadcast carries the source id, captured before loadedPlaylist is replaced.
				if((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one; the
					// expanded playlist replaces loadedPlaylist below, before its broadcast is
					// sent.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					if(expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio149658_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the expanded broadcast, so receivers get EXPANDED first
					// and then a separate saved or error broadcast.
					if(saveExpandedAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {

				// Saves whatever loadedPlaylist holds now, which after an expand is the expanded
				// playlist; with none stored, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * loader or expander the worker thread is still running; super still queues the cancel intent,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
