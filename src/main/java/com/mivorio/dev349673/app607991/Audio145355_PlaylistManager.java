/*
 * Runs playlist loading, expansion from string-array resources, and saving one request at a time
 * on the IntentService worker thread, and reports each outcome as a local broadcast. Each step
 * records its PlaylistStatus both in the volatile status field and in shared preferences, so other
 * components can poll it through readStatus and the is… helpers. A successful load or expansion
 * replaces the static current playlist, which the expand and save actions later read, so a load
 * normally comes first. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the loader, the expander and the cancelled field that the worker checks between steps.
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
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * background thread and reports the results through local broadcasts.
 */
public class Audio145355_PlaylistManager extends IntentService {
	// Loading/Expanding/Saving
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Like loader above, expander and cancelled are volatile because onStartCommand and onDestroy
	 * write them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Last status set by setStatus; error and not-loaded broadcasts send its name as EXTRA_STATUS,
     * so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; the loaded and expanded broadcasts set it, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The action and broadcast names below all start with this prefix; receivers get it through
     * getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.";
    
    private static final String ACTION_LOAD       = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND     = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE       = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL     = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED         = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED     = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED       = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED          = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                   = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.ERROR";
    
    // Parameters
    private static final String EXTRA_FILENAME                    = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS        = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID                 = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                      = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID                = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preference file that setStatus writes and readStatus reads; it is package-private so other
     * classes can open it.
     */
    static final String PREFERENCES = "com.mivorio.dev349673.app607991.Audio145355.PlaylistManager";
    
    private static final String KEY_STATUS = "STATUS";

	public Audio145355_PlaylistManager() {
		super("Audio145355_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so any saved playlist that loads
	 * without error counts as FRESH.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio145355_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time; a null intent or an unknown
		// action does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleActionLoad(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleActionExpand(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleActionSave(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				handleActionCancel(intent);
			}
		}
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A missing max-age extra defaults to 86400000 ms (24 hours), but createLoadIntent always
		// sets 0.
		final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
		// Check parameters
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null); // sending null as playlistId
		} else {
			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			// Cancellation can come from the flag or from either worker object being cancelled by
			// onStartCommand or onDestroy, and any of these overrides whatever loadPlaylist
			// returned.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null); // sending null as playlistId
			} else {
				// A null playlist here means loadPlaylist already set STALE, NOT_FOUND or
				// ERROR_LOADING, and that status travels as EXTRA_STATUS.
				if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				} else {
					broadcastPlaylistLoaded(filename, playlist);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist result  = null;
		// Stored in the field before loading starts so that onStartCommand can cancel it while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return null;
		}
		try {
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Age of the saved playlist measured from this call's start: with a max age of
			// 86400000 and a timestamp 25 hours old, elapsed is 90000000 and the playlist is
			// STALE; a timestamp later than startTime gives a negative value, which is also STALE.
			long timeElapsed = startTime - loader.timestamp;
			// The last parameter is the maximum age of a playlist
			// (in millisecs) that will be used - default 24 hours
			// If a playlist is older it will not be used.
			if(maxAgeInMillis > 0 && (timeElapsed < 0 || timeElapsed > maxAgeInMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told first; currentPlaylist is only replaced later, in
				// broadcastPlaylistLoaded.
				AudioService.onPlaylistLoaded(result);
			}
		} catch(FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than an error, and this catch must
			// come before the one for its superclass IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands the playlist last loaded or expanded, not one named in the intent; with none, it
        // ends in ERROR_EXPANDING with neither extra in the broadcast.
        Playlist playlist = getCurrentPlaylist();
        String playlistId = null;
        if(playlist != null)
        	playlistId = playlist.id;
        Playlist expandedPlaylist = null;
        if(playlist != null) {
	        // Resource IDs default to 0 when absent and are passed straight to getStringArray.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Saving needs the extra set to true and a filename other than empty; a null filename
	        // passes this test, but savePlaylist then reports ERROR_SAVING.
	        boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)? true : false);
	        
			// Checked before the resources are read, so a cancel sent while loading stops
			// expansion early.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
	        	Resources resources = getResources();
	        	if(resources != null) {
			        // Held in the field so onStartCommand and onDestroy can cancel it mid-expand;
			        // the source playlist's metadata is copied onto it before expand builds the
			        // new playlist.
			        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			        if(expander != null) {
			        	String[] fileItems = resources.getStringArray(filesResId);
			        	String[] titleItems = resources.getStringArray(titlesResId);
			        	String[] descriptionItems = resources.getStringArray(descriptionsResId);
			        	String[] trackTypeItems = resources.getStringArray(trackTypesResId);
			        	expander.title = playlist.title;
			        	expander.description = playlist.description;
			        	expander.artwork = playlist.artwork;
			        	expander.genre = playlist.genre;
			        	expandedPlaylist = expander.expand(fileItems, titleItems, descriptionItems, trackTypeItems).build();
			        }
	        	}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId); // sending null as filename
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId); // sending null as filename
			} else {
				// AudioService receives the source playlist, while the broadcast makes the
				// expanded one current, and it is the expanded one that gets saved.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(filename, expandedPlaylist);
				}
				if (saveAfterExpanding) {
		        	savePlaylist(expandedPlaylist, filename);
		        }
			}
        } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null); // sending null as both filename and playlistId
        }
        
	}

	private void handleActionSave(Intent intent) {
		// Saves whatever playlist is current when this intent is handled, which is after any load
		// or expand queued ahead of it.
		Playlist playlistToSave = currentPlaylist;
        setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlistToSave, filename);
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, a null filename or an empty filename each give ERROR_SAVING without
        // touching storage.
        if(playlistToSave == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null); // sending null as playlistId
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	// Kept in the field so onDestroy sees it; onDestroy leaves the loader alone while
        	// status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlistToSave);
        	if(loader != null) {
        		try {
        			loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);
        		} catch(IOException e) {
        			e.printStackTrace();
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null); // sending null as playlistId
        		}
        	}
        }
	}

	/**
	 * Nothing to do here: cancelling is handled in onStartCommand.
	 */
	private void handleActionCancel(Intent intent) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running instead of waiting behind it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		// The cancel intent is still queued and later reaches the empty handleActionCancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, but a pending
		// or running load is.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio145355_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        // With no stored status the result is UNKNOWN; a stored name must match a PlaylistStatus
        // constant for valueOf.
        if(prefs != null && prefs.contains(KEY_STATUS)) {
        	String val = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        	return PlaylistStatus.valueOf(val);
        }
        return status;
	}

	/**
	 * Gets the prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio145355_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)? true : false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio145355_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING)? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio145355_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)? true : false;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
        	Intent localIntent = new Intent();
        	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// set the current playlist
        	currentPlaylist = playlist;
        	// send these values to the Activity so it
        	// can complete loading of the playlist
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcastManager.sendBroadcast(localIntent);
        }
	}

	/**
	 * Always carries the current status, while filename and playlist ID are added only when
	 * non-null, so receivers must treat either one as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		localIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if(playlist != null) {
        	Intent localIntent = new Intent();
        	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	// set the current playlist
        	currentPlaylist = playlist;
        	// send these values to the Activity so it
        	// can complete loading of the playlist
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	broadcastManager.sendBroadcast(localIntent);
        }
	}
	
	private void broadcastPlaylistSaved(String filename) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(localIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds this service's broadcasts, and the preference copy serves readStatus
		// callers in other components.
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(Audio145355_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null) {
        		editor.putString(key, value.name());
        		// commit writes synchronously, so a readStatus call made right after sees the new
        		// value.
        		editor.commit();
        	}
        }
	}
}
