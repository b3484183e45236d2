/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile field and in private SharedPreferences, so the static getStatus and is… helpers can
 * read progress from other components. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD (or setCurrentPlaylist) must come before
 * them. Cancel requests arrive through onStartCommand on the main thread, which flags the running
 * loader or expander directly instead of waiting in the queue.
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

public class Audio149660_PlaylistManager extends IntentService {
	public static String getPrefsName() {return "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.";}
	private static final String PREFS_NAME = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it, so once set it affects every later request
	 * this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy cancel it by writing its state
	 * field directly.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; it holds the last loaded or expanded
	 * playlist and is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio149660_PlaylistManager() {
		super("Audio149660_PlaylistManager");
	}

	/**
	 * Uses a max age of 0, which loadPlaylist treats as accepting any age, so the stored playlist
	 * is used however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio149660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Runs the loader synchronously and returns the playlist only if it loaded and is young
	 * enough, otherwise null with the reason left in the status. If the loader is cancelled or
	 * fails without throwing, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask != null)
			try {
				// The time is taken before loading, so a slow read does not count toward the
				// playlist's age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistTask.load(Audio149660_PlaylistManager.this, filename);
				if (!playlistTask.isCancelled() && !playlistTask.hasFailed()) {
					final long ageMillis = currentTimeMillis - playlistTask.timestamp;
					// A maxAgeMillis of 0 or less skips the age check. Otherwise, with 86400000: a
					// playlist saved 2 hours ago (age 7200000) is FRESH, one saved 25 hours ago is
					// STALE, and a timestamp later than now gives a negative age and is also
					// STALE.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = playlistTask.getPlaylist(Audio149660_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			};
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it needs only a context and not the service
	 * instance; UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a new loader, which becomes playlistTask,
	 * and saved synchronously; success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistTask = new Playlist.PlaylistLoader(playlist);
			if (playlistTask != null)
				try {
					playlistTask.save(Audio149660_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent bintent = new Intent();
					bintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bintent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * The field is set before persisting, so a broadcast sent right after carries the same value
	 * getStatus will return.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously on this worker thread and returns only after the
				// value is stored.
				edit.commit();
			}
		}
	}

	/**
	 * The status name tells the receiver which stage failed; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bintent = new Intent();
		bintent.setAction(ACTION_BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bintent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {return (getStatus(context) == PlaylistStatus.EXPANDING);}

	/**
	 * These go through the persisted status, so they report what the last handled step recorded
	 * even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {final PlaylistStatus status = getStatus(context); return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));}

	static boolean isSavingOrExpanding(final ContextWrapper context) {final PlaylistStatus status = getStatus(context); return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, since every outcome is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(Audio149660_PlaylistManager.this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save under way is not cut off; a
		// pending or running load and expander are cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistTask != null) && (playlistTask.isPending() || playlistTask.isRunning()))
			playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Recorded before validation, so isLoadingOrExpanding is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86400000 ms (24 hours); createLoadIntent supplies 0
				// instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a cancel that arrives mid-load gives
					// CANCELLED_LOADING even if a playlist came back; the expander check also sees
					// a cancel that hit an earlier expand.
					if (cancelled || ((playlistTask != null) && playlistTask.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent bintent = new Intent();
						bintent.setAction(Audio149660_PlaylistManager.ACTION_BROADCAST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(Audio149660_PlaylistManager.EXTRA_STATUS, status.name());
						bintent.putExtra(Audio149660_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bintent);
					} else {
						if (playlist != null) {
							final Intent bintent = new Intent();
							bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so a failed load keeps the
							// previous playlist for EXPAND and SAVE.
							currentPlaylist = playlist;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = unexpandedPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename other than the empty string; a null filename
					// passes this test and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends the request here without
					// reading resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								// The four arrays go to expand as parallel lists; author, artwork,
								// album and description carry over from the original playlist.
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.author = unexpandedPlaylist.author;
								expander.artwork = unexpandedPlaylist.artwork;
								expander.album = unexpandedPlaylist.album;
								expander.description = unexpandedPlaylist.description;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, since cancel() from onStartCommand can arrive
					// while expand runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent bintent = new Intent();
								bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(bintent);
							}
							// Saving runs on this same worker thread, moving the status from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist as it stands; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel can
		// reach the request onHandleIntent is working on.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistTask != null)
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which also cancels the loader and expander.
			stopSelf();
		};
		// The cancel intent is still passed to IntentService and queued; onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
