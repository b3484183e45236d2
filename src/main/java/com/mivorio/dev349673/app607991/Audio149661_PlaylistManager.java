/*
 * Runs playlist loading, expanding and saving as queued intents on the worker thread of an
 * IntentService, and handles one LOAD, EXPAND or SAVE intent at a time in onHandleIntent. The
 * static loadedPlaylist links the steps: LOAD or setLoadedPlaylist fills it, EXPAND reads it and
 * replaces it with the expanded result, and SAVE writes whatever it holds. Each status change goes
 * both to a volatile field and to SharedPreferences, so main-thread callers can query it through
 * getStatus. Outcomes go out as local broadcasts. A CANCEL intent is handled early in
 * onStartCommand on the main thread, where it flags and stops the running loader or expander.
 */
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * 
 * Playlists can be loaded, expanded and saved; a playlist can optionally be saved automatically after expanding.
 */
public class Audio149661_PlaylistManager extends IntentService
{	
	public Audio149661_PlaylistManager()
	{
		// The name passed to IntentService names its worker thread.
		super("Audio149661_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev349673.app607991.Audio149661.PlaylistManager."; 
	}
	
	
	/**
	 * Create an Intent to load a playlist in a background thread.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is accepted. Intents without this extra default to 24 hours.
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.LOAD", null, context, Audio149661_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	
	/**
	 * Get the status of this service.
	 * 
	 * This will use the cached from the SharedPreferences and needs to be called from the main thread. 
	 * For a more accurate status from within the service, use the member variable.
	 * 
	 * @param context A context used to get SharedPreferences.
	 * @return The current Status or PlaylistStatus.Unknown if unknown.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				String strStatus = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored text is not the name of a PlaylistStatus constant.
				// The default value is never used here, because contains() was checked first.
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}
	
	
	/**
	 * Stores into the static field that a later EXPAND or SAVE intent reads.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	
	/**
	 * Whether the service is expanding a playlist.
	 * 
	 * Uses saved preferences, so this can be called from the main thread, but could be slightly out of date.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	
	/**
	 * Whether the service is either loading or expanding a playlist.
	 * 
	 * Uses saved preferences, so this can be called from the main thread, but could be slightly out of date.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpanding = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}
	
	
	/**
	 * Whether the service is either saving or expanding a playlist.
	 * 
	 * Uses saved preferences, so this can be called from the main thread, but could be slightly out of date.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpanding = false;
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}
	
	
	/**
	 * Static, so the playlist outlives this service instance when the service stops after draining
	 * its queue.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Save the current status in the SharedPreferences and update the local status field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the preference, so broadcastError, which reads the field, sees
		// the new value. commit() then writes the preference synchronously.
		this.status = status;
		saveStatusPref("STATUS", status);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Cancel any running loader or expander.
	 */
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so a save is not marked cancelled. The field is
		// copied to a local because the worker thread may replace or clear it between the check
		// and the use.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			final PlaylistLoader pl = playlistLoader;
			if (pl != null) {
				pl.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			final PlaylistExpander pe = playlistExpander;
			if (pe != null) {
				pe.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME");				
				// If the extra is missing, 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) is used
				// as the max age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				// An empty or null filename fails at once with ERROR_LOADING. When the filename is
				// null, the ERROR broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation from the CANCEL flag, the loader or the expander takes
					// precedence over any result and is reported as CANCELLED_LOADING.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(resultIntent);
						return;
					} else {
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published to the static field before broadcasting,
							// so receivers can fetch it with getLoadedPlaylist. The status stays
							// FRESH, as set in loadPlaylist.
							loadedPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						return;
					}
				}
			}
			
			if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// EXPAND needs a playlist from an earlier LOAD or from setLoadedPlaylist. Without
				// one it fails with no filename or id.
				Playlist initialPlaylist = loadedPlaylist;
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = initialPlaylist.id;
				
				// Each of the four ids must name a string-array resource. getStringArray throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				final int filesResId = intent.getIntExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME");
				// A null filename passes this test when the flag is true, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPlaylist.id);
					return;
				} else if (initialPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The expander takes its id and title from the loaded playlist. The lines
						// below copy over the rest of its metadata before expand(...).build()
						// produces the new playlist.
						playlistExpander = new PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
					
							playlistExpander.description = initialPlaylist.description;
							playlistExpander.category = initialPlaylist.category;
							playlistExpander.author = initialPlaylist.author;
							playlistExpander.artwork = initialPlaylist.artwork;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that arrives during expand is reported with the id of the original
				// playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding, while the
					// static field receives the expanded one.
					AudioService.onPlaylistExpanded(initialPlaylist);
					if (playlist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					if (savePlaylistAfterExpanding) {
						// This runs after the EXPANDED broadcast. It moves the status on to SAVING
						// and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}
				return;
			}
			
			if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			}
		}
	}
	
	
	/**
	 * This runs on the main thread when each intent arrives, before the intent is queued, so
	 * CANCEL takes effect while the worker is busy. super still queues the CANCEL intent, and
	 * onHandleIntent ignores it because no action branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is captured before load, so a slow load does not add to the computed
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// A cancelled load leaves the status at LOADING and returns null. onHandleIntent
				// then detects the cancel.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loading was cancelled or failed
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long expires = playlistLoader.timestamp;
					// This holds the age of the stored playlist. For example, with maxAge
					// 86,400,000 and a timestamp 90,000,000 ms ago, the age exceeds maxAge and the
					// result is STALE. A timestamp in the future gives a negative age, which is
					// also STALE.
					final long timeLeft = now - expires;
					if (maxAgeMillis > 0 && (timeLeft < 0 || timeLeft > maxAgeMillis)) {
						// The loaded playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// The loaded playlist is valid
						playlist = playlistLoader.getPlaylist(this);
						// Send the loaded playlist to the AudioService
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Any path that does not reach the early return, including a null playlist or filename, falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. Because the status is SAVING, onDestroy will not
			// cancel it.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	
	/**
	 * Send a broadcast ERROR intent with the filename or playlistId and the current status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) resultIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	
	private void saveStatusPref(String key, PlaylistStatus value)
	{
		final SharedPreferences pref = getSharedPreferences("com.mivorio.dev349673.app607991.Audio149661.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() blocks until the preference is written, so getStatus on the main thread
				// reads the new value afterwards.
				editor.commit();
			}
		}	
	}
	
}
