/*
 * Shows a list of audio tracks, drives a bound playback service from that list and mirrors the
 * service's state in the on-screen controls. onCreate either builds the playlist at once from
 * resource arrays or asks the playlist manager service to load or expand it, and that service
 * answers through broadcasts. onStart binds the playback and cache services and registers local
 * receivers, whose handlers call updatePlayerUi, setTitleText and the play/pause button helpers.
 * The playlist, audioService and audioCacheService fields are shared by every handler, and
 * isPlayingThisPlaylist decides whether service events may touch this screen. onStop saves the
 * playlist, unbinds both services, unregisters the receivers and drops cached views.
 */
package com.mivorio.dev349673.app607991;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio149658 extends MivorioActivity implements 
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * getEventName lowercases this and appends a suffix, giving "audio_event".
	 */
	private static final String EVENT_NAME = "Audio";

	/**
	 * Receives the playback service's local broadcasts. onStart registers it for five actions and
	 * onStop unregisters it, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Any broadcast is ignored unless the service currently holds this screen's playlist;
			// otherwise events about another list would overwrite these controls.
			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = 
					intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
				intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState constant and NullPointerException when the extra is missing, so
				// the sender must always supply a valid state name.
				final AudioService.PlaybackState playerState =
					AudioService.PlaybackState.valueOf(stateName);

				switch (playerState) {
				// Paused shows the play button and starts blinking the elapsed time; the blink
				// runs until another state calls stopTimeBlink.
				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;
					
				// Preparing means a new track is loading, so the title is taken from the service
				// and the position is reset to zero before any POSITION_CHANGED arrives.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
					
				// A stopped player keeps the no-track message but blanks any other title, so a
				// finished track's name does not stay on screen.
				case Stopped:
					resetPlaybackDisplay();
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && 
							(!statusText.equals(getString(R.string.no_track)))) {
						setTitleText("");
					}
					break;
					
				// updatePlayerUi reads duration and position again and, while playing, schedules
				// progressUpdater to tick every second.
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
					
				default:
					break;
				}
				// The list is redrawn after every state change so that rows bind again against the
				// service's new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next updatePlayerUi, and position updates
				// arriving then are dropped.
				if (seekBar != null) {
					int seekPos = 
						intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}

			} else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
												
				// An empty or missing text becomes the no-track message; a non-empty text is
				// blanked only when the player is stopped and the title currently shows something
				// other than no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && 
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
						statusText != null &&
						(!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
				
			} else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				final String message = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}			
		}
	}

	/**
	 * Receives results from the playlist manager service. LOADED adopts and saves the loaded list,
	 * NOT_LOADED asks for an expansion instead, EXPANDED adopts the list and hides the refresh
	 * spinner, and ERROR hides the spinner only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {				
				// wasPlaying must be computed before the playlist field is replaced, because
				// isSameAs compares the service's list with the old local list; it is also true
				// when the service has no list at all.
				final boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Modes are resolved before the swap so that the current preferences, not whatever
				// the loaded file holds, are applied to the new list.
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();				
				// The loaded playlist is passed through a static slot on the manager class; when
				// that slot is null the broadcast changes nothing.
				final Playlist loadedPlaylist = Audio149658_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					
					// Saving right after adoption writes the list back with the shuffle and repeat
					// modes just applied.
					savePlaylist();
					
					// The service only receives the new list when it held this list or none; a
					// service playing some other list is left alone.
					if (wasPlaying && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlayerUi();
					// After a reload while paused the time blink is restarted, since
					// updatePlayerUi does not start it.
					if (audioService != null && isPlayingThisPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list exists, so the list is rebuilt from the resource arrays
				// through the expand service.
				expandPlaylist();
			} else if ("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as LOADED, except the list is not saved here; expandPlaylist
				// asks the manager to save after expanding.
				final boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				final Playlist loadedPlaylist = Audio149658_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {				
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					
					if (wasPlaying && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the slot was empty, so a failed expansion cannot
				// leave it spinning.
				hideRefreshAction();
			} else if ("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = 
					intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws for a name that is not one of its constants;
					// only ERROR_EXPANDING has any effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}					
				}				
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the ringtone service's result broadcasts into long toasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// A missing type extra counts as a ringtone; any type other than ringtone,
				// notification or alarm makes getRingtoneTypeName throw.
				int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}			
		}		
	}
	
	/**
	 * Reconciles cache entries with the playlist on a background thread: it unpins entries whose
	 * files are gone, pins downloaded entries whose files exist, queues downloads and marks which
	 * entry is playing. It runs once each time the cache service connects and onStop cancels it;
	 * it reads the activity's fields directly from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio149658 activity;
		
		@Override
		protected final Boolean doInBackground(Object... params) {
			// Set whenever any cache entry is changed, so onPostExecute redraws the list only when
			// needed.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			
			if (playlist != null && activity.audioCacheService != null) {
				final boolean autoCache = CacheSettings.isCacheEnabled();
				final boolean downloadAll = CacheSettings.isAutoDownload();
				
				if (audioService != null) {
					// curAudioItem is only meaningful when the service holds this list; otherwise
					// the AudioItem.empty() placeholder is used so the comparisons below need no
					// null handling.
					boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem curAudioItem = (wasPlaying ? audioService.getCurrentItem() : AudioItem.empty());
						
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// The cancellation check runs once per item, so cancel(true) from onStop
						// stops the loop at the next item.
						if (isCancelled()) break;
						
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentTrack = audioItem.isSameAs(curAudioItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry stays pinned only if caching is enabled, it has a
								// non-empty file name and that file exists at getItemPath;
								// otherwise it is unpinned.
								if (cacheItem.pinned) {
									boolean cacheValid = autoCache && (activity.audioCacheService != null && 
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 && 
											(new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());											
									if (!cacheValid) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = autoCache && (activity.audioCacheService != null && 
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 && 
											(new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
									if (cacheValid) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
																
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued entries start downloading, but
								// only for downloadable items that are not live sources.
								if (downloadAll && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.audioCacheService.downloadIfAbsent(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || 
										state == CacheItem.CacheState.STREAMING) {
									if (!wasPlaying || !isCurrentTrack) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}								
								}
							} 

							// This runs whether or not the item has a cache entry, so the current
							// track always gets its state: STREAMING or PLAYING while playing,
							// PAUSED while paused; in any other state continue skips it unchanged.
							if (wasPlaying && isCurrentTrack) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemState(uri, state);								
								changed = true;
							}
						}
					}
				} else {
					// Without a bound playback service only the pin checks run; continue skips the
					// changed flag for entries that are still valid or in other states.
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean cacheValid = autoCache && (activity.audioCacheService != null && 
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 && 
											(new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());											
									if (cacheValid) {
										continue;
									} else {
										activity.audioCacheService.setItemPinned(uri, false);
									}									
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
									boolean cacheValid = autoCache && (activity.audioCacheService != null && 
											cacheItem.fileName != null && 
											cacheItem.fileName.length() > 0 && 
											(new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
									if (cacheValid) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								changed = true;							
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onPostExecute(final Boolean result) {
			// A cancelled task must not touch the views, since onStop has already run.
			if (!isCancelled() && result.booleanValue()) {
				if (activity.recyclerView != null) {					
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {}	
	}
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static MivorioActivity.ParentChecker parentChecker;

	static {
		parentChecker = new MivorioActivity.ParentChecker();
	}

	private static boolean isFirstLoad = true;

    /**
     * Together with pendingItemPosition this holds a ringtone request (group 1 ringtone, 2
     * notification, 3 alarm, plus the row) across the system settings screen or the permission
     * dialog; -1 means nothing is pending, and every outcome resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager = null;
	/**
	 * Can be replaced by the service's own Playlist instance in onServiceConnected, so the local
	 * screen and the service then share one object.
	 */
	private Playlist playlist;
	
	private CacheApi cacheHandle;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The bound and requested flags come in pairs; the requested flag is set before bindService so
	 * a second onStart does not bind twice, and onStop unbinds if either flag is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private boolean serviceBound = false;	
	private boolean bindRequested = false;
	
	/**
	 * These flags gate the context menu entries; with the values here every entry is offered.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;
    private boolean showShareAction = true;
    
	/**
	 * True when the resource arrays describe a list that the manager service must expand; it
	 * selects the load path in onCreate and controls onRestart reloading and onStop saving.
	 */
	private boolean playlistExpandable;
	private boolean retaining;
	boolean showingTrackInfo;
	private boolean needsReload;
	/**
	 * Track to start once both the list and the service are ready, read from the launch intent; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
		
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	
	private TextView titleView;	
	/**
	 * Mirrors the last title text even while titleView is null, so it can be saved and compared
	 * against the no-track string.
	 */
	private String statusText;
	private boolean timeBlinkOn =  false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Track info dialog state; pendingItem is the row whose metadata is being fetched, and the
	 * strings and scroll offset are saved so the dialog survives recreation.
	 */
	AudioItem pendingItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	
	private View trackInfoView;	
	private MenuItem refreshMenuItem; 
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;

	private CacheSyncTask cacheTask;

    private Toast toast = null;
    
	private int swatchColor;
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int lastRotation = -1;
	
	/**
	 * Builds the menu: share is forced into the action bar or removed entirely, and refresh is
	 * kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}			
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept in a field so showRefreshAction and hideRefreshAction can
		// expand and collapse its action view later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the current modes; for example ALL_TRACKS checks
	 * repeat_mode_all, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches clicks from the control strip; every button is wired to this method in onCreate.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
		case R.id.play:
			if (audioService == null) return;
			
			// Play always gives this screen's list to the service first, so playing from here
			// replaces whatever list the service held, and starts at the list's current index, or
			// 0 without a list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			playIntent.putExtra(
				"com.mivorio.dev349673.app607991.extra.TRACK_INDEX", 
				playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra(
				"com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 
				0);			
			startService(playIntent);
			
			getEventName();
			getActivityTitleForAnalytics();
            break;
			
		// Pause and stop only send the matching action to the service and rely on its
		// STATE_CHANGED broadcast to update the buttons.
		case R.id.pause:
			if (audioService == null) return;
			
			Intent pauseIntent = new Intent(
				audioService.getPauseAction(),
				null,
				this,
				audioService.getClass());
			startService(pauseIntent);
			break;
			
		case R.id.stop:
			if (audioService == null) return;
			
			Intent stopIntent = new Intent(
				audioService.getStopAction(),
				null,
				this,
				audioService.getClass());
			startService(stopIntent);
			break;
			
		case R.id.prev:			
			// When the service holds this list it moves to the previous track itself; otherwise
			// only the local selection moves and the list is redrawn, with no playback started.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());
				startService(prevIntent);					
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}			
			break;
			
		case R.id.next:
			// Same split as previous: the service advances when it holds this list, otherwise the
			// local list advances with a MANUAL reason.
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(nextIntent);	
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		// Toggles between the two shuffle modes and shows a toast naming the new one.
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, 
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, 
					getString(R.string.audio_shuffle_is_off));
			}
			break;
			
		case R.id.indicator_repeat:
			// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = resolveRepeatMode();			
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK, 
					getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS, 
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF, 					 
					getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}			
			break;
		}		
	}
			
	/**
	 * The item id carries the row position, as set in onCreateContextMenu, and the group id
	 * selects the action. Groups 1 to 3 set a sound, 4 shares, 6 shows track info and 11 to 19 are
	 * handled in the inner switch; unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {			
			switch (item.getGroupId()) {			
			case 1:
				if (ringtoneAllowed) {
					// Writing system settings needs the special permission on API 23+; without it
					// the user is sent to the settings screen and the request resumes in
					// onActivityResult.
					if (canWriteSettings()) {
						setWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
				
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
				
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item without title or uri gives empty text, which falls back to a
							// message naming the app.
							String text = buildListeningText(audioItem);					
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {					
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}					
				
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// pendingItem must be set before showDialog(3), since onPrepareDialog
						// reads it to start the metadata fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			
			default:
				switch (item.getGroupId()) {	
				// Download-then-play: a play intent for this row is wrapped in a PendingIntent and
				// handed over with the download, so that playback can start from outside this
				// screen; a second PendingIntent that reloads the playlist file travels in the
				// play intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Each PendingIntent gets its own request code from IdGenerator,
							// because PendingIntents that differ only in extras would otherwise
							// match and reuse one another.
							final int requestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;
							Intent playIntent = new Intent(
									"com.mivorio.dev349673.app607991.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
									Audio149658_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
							}
							Intent loadIntent = Audio149658_PlaylistManager.createLoadIntent(this, "Audio149658_playlist.json");
							playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent to the cache service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);		
						// Live sources and items that are not downloadable are skipped without any
						// message.
						if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLive()) break;
						
						if (audioCacheService != null) {
							audioCacheService.downloadIfAbsent(audioItem.uri);								
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
									null,	
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
					
				case 13:
					// Cancelling is only possible through a bound cache service; without one
					// nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);								
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
					
				// Both groups start the selected row through playTrack.
				case 14:
				case 15:					
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 16:
					// Pause applies only when the row is the current track of the list the service
					// holds; autostart is switched off so the service does not resume by itself.
					if ((audioService != null ) &&
							playlist != null && 
							(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
					
				case 17:
					if ((audioService != null ) &&
							playlist != null && 
							(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
					break;
					
				case 18:
					// For the current track the service seeks to zero; for both cases the cache
					// entry's size is reset to 0, and the list is redrawn only when something was
					// changed.
					if ((audioService != null ) &&
							playlist != null) {
						boolean refreshAdapter = false;
						if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);									
							}
							refreshAdapter = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);									
								refreshAdapter = true;									
							}								
						}
						
						if (refreshAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);								
						if (audioItem != null) {
							// Deleting the cached copy goes straight to a bound cache service or,
							// failing that, through a DELETE intent.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
										null,	
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
				break;
			}		

			// Every handled group returns true here, including ones that did nothing because a
			// precondition failed.
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores saved state and picks how the playlist is obtained;
	 * the services are bound later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio149658_activity_title);
		
		// The control strip is inflated from a stub; setInflatedId(-1) leaves the inflated root
		// with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(R.layout.music_controls);
		    stub.setInflatedId(-1);
		    View inflated = stub.inflate();
		    if (inflated == null) {
		    	stub.setVisibility(View.GONE);
		    }
		}
		
		// Buttons already cached are not looked up again.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}	
		// recyclerView must exist in the layout; refreshList, playTrack and the receivers
		// dereference it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                
        // themeId is resolved once and reused for share texts.
        if (themeId == -1) {
        	themeId = AppInfo.getThemeId(this);
        }

		boolean needsProgress = false;
		
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = 
                savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was cut off by recreation, so the
            // playlist is then loaded with a zero maximum age.
            if (pendingItem != null) {
            	needsProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");      
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTitleText(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");            
        }

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsReload = false;		
		// When the manager is idle, a list that needs no expansion is built synchronously from
		// resource arrays and shown at once, while an expandable list is requested from the
		// manager.
		if (!Audio149658_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,   R.array.Audio149658_track_types,  R.array.Audio149658_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = 
						new Playlist.PlaylistExpander(this);
				expander.key = 
						"Audio149658/playlist_11";
				Playlist.PlaylistExpander tracks = expander.withResources(
						this,
						 R.array.Audio149658_track_files,
						 R.array.Audio149658_track_titles,
						 R.array.Audio149658_track_descriptions,
						 R.array.Audio149658_track_types);
				tracks.expandMode = 
						Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = 
						resolveShuffleMode();
				tracks.repeatMode = 
						resolveRepeatMode();
				tracks.className = 
						getClass().getName();				
				playlist = tracks.build();
				refreshList();
			} else {
				// The maximum age is 0 while track info is involved, which forces a fresh load;
				// otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved list up to one day old
				// is reused.
				long maxAge = 0;
				if (showingTrackInfo || needsProgress) {
					maxAge = 0;
				} else {
					maxAge = 1000 * 60 * 60 * 24;
				}
				needRefreshAction = true;				
				loadPlaylistService(maxAge);
			}
		} else {
			// The manager is already loading, as after a rotation, so nothing new is requested; a
			// fresh start only recomputes the flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,  
					R.array.Audio149658_track_types,  R.array.Audio149658_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio149658_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
	
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout footer =
			(LinearLayout)findViewById(R.id.contentAdLayout);		
		AdManager.loadContentAd(this, footer);
        
		final WindowManager wm = 
				(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarColors to derive the accent from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause clears the flag
		// again.
		retaining = true;		
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background an expandable list is refreshed: an EXPANDED status
		// triggers a new expansion and a SAVED status reloads a list up to one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = 
					Audio149658_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(1000 * 60 * 60 * 24);							
			}			
		}		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);    
	
        // The item is saved as a Parcelable so onCreate can tell a fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only saved while the info dialog is showing; otherwise onCreate
        // restores the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();     
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);        
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);        
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services and registers the three receivers, each only once
	 * thanks to the flags and null checks, then refreshes the controls.
	 */
	@Override
	public void onStart() {		
		super.onStart();      
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev349673.app607991.audio.action.START", 
				null,
				this,
				AudioService.class);
			intent.putExtra(
				"com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 
				0);
			// Binding is asynchronous, so the updatePlayerUi call at the end of this method
			// usually still sees no service and shows the no-track state until onServiceConnected
			// runs.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			final IntentFilter filter = 
				new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {		
				broadcastManager.registerReceiver(audioServiceReceiver, filter);	
			}
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter filter = 
				new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {	
				broadcastManager.registerReceiver(ringtoneReceiver, filter);		
			}
		}
		
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();		
		
		// Expandable lists are saved on every stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio149658_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}		
		
		// Unbinding also when only requested matches bindService having been called, even if the
		// connection has not arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	
		// Cached views are dropped so the next start looks them up again; with seekBar null the
		// receivers and progressUpdater stop touching it.
		titleView = null;
		
		seekBar = null;
		
		// The blink restarts from onServiceConnected when the screen starts again while paused.
		stopTimeBlink();
		
		hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// An unfinished metadata task is cancelled so it does not open a dialog on a destroyed
		// screen.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Scroll position is stored on every pause so refreshList can restore it later.
		saveListPosition();		
		retaining = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio149658_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Returns true for handled items; the shuffle choices leave result false and are also passed
	 * to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:				
			// The scroll position is stored before expanding, since refreshList restores it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();

			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		case R.id.share:
			String text = "";
			
			// Share text prefers the service's now-playing title plus the uri of a remote item;
			// without a service track it uses the local current item, and finally the app name.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
				} 
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);			
			result = true;
			break;	
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);		
	}
    
    @Override
	public final void onItemClick(int position) {
    	// Negative positions from the adapter are ignored.
    	if (position < 0) return;
    	
    	playTrack(position);
    	
		getEventName();
		getActivityTitleForAnalytics();
	}     
	
    /**
     * Every entry uses the row position as its item id and an action code as its group id, which
     * onContextItemSelected decodes; the ringtone entry is only offered on devices with telephony.
     */
    @Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {		        
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);		
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
						
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareAllowed) {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
		}
	}
		
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.
	 */
	int themeId = -1;

	/**
	 * Derives two colors and applies them: the accent goes to the transport buttons and time and
	 * title texts, the tint to the shuffle and repeat indicators. Passing -1 takes the toolbar
	 * theme's primary color; if no toolbar theme is found, accentColor keeps its previous value.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			final int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}

		// The tint starts equal to the accent and is replaced by the theme's secondary color when
		// a toolbar theme exists.
		tintColor = accentColor;
		final int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(accentColor);
		}

		final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(accentColor);
		}

		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(accentColor);
		}
	}
		
	@Override
	protected boolean isToolbarEnabled() {return true;}
	
	/**
	 * A swatch of -1 leaves the control strip background unchanged, while the color is always
	 * applied.
	 */
	@Override
    protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			swatchColor = swatch;

			final LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(color);
	}	

    /**
     * Dialog 2 fills the info view from the trackInfo fields; dialog 3 starts fetching metadata
     * for pendingItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
    	case 2:
    		// Each section's heading, divider and text are shown only when that field is non-empty
    		// and hidden otherwise, so the dialog never shows empty sections.
    		if (showingTrackInfo && trackInfoView != null) {
		        final TextView titleTextView = 
		                (TextView)trackInfoView.findViewById(R.id.title_text);
		        if (titleTextView != null) {
		        	final String text = (trackInfoTitle != null &&
		        			trackInfoTitle.length() > 0) ? 
		        				trackInfoTitle :
		        				getString(R.string.track_has_no_title);
		        				
		        	titleTextView.setText(text);
		        }
		        
		        View heading = trackInfoView.findViewById(R.id.artist_heading);
		        View divider = trackInfoView.findViewById(R.id.artist_line);
		        TextView textView = 
		        		(TextView)trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (divider != null) divider.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoArtist);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (divider != null) divider.setVisibility(View.GONE);
		        	if (textView != null) textView.setVisibility(View.GONE);
		        }
		        		        		        
		        heading = trackInfoView.findViewById(R.id.album_heading);
		        divider = trackInfoView.findViewById(R.id.album_line);
		        textView = 
		        		(TextView)trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (divider != null) divider.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoAlbum);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (divider != null) divider.setVisibility(View.GONE);
		        	if (textView != null) textView.setVisibility(View.GONE);
		        }
		        		        		        		        
		        heading = trackInfoView.findViewById(R.id.year_heading);
		        divider = trackInfoView.findViewById(R.id.year_line);
		        textView = 
		        		(TextView)trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (divider != null) divider.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoYear);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (divider != null) divider.setVisibility(View.GONE);
		        	if (textView != null) textView.setVisibility(View.GONE);		        	
		        }
		        		        
		        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        divider = trackInfoView.findViewById(R.id.shoutcast_line);
		        textView = 
		        		(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (divider != null) divider.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoShoutcast);
		        		textView.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (divider != null) divider.setVisibility(View.GONE);
		        	if (textView != null) textView.setVisibility(View.GONE);		        	
		        }
		        		        		        
		        heading = trackInfoView.findViewById(R.id.description_heading);
		        divider = trackInfoView.findViewById(R.id.description_line);
		        textView = 
		        		(TextView)trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (divider != null) divider.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoDescription);
		        		textView.setVisibility(View.VISIBLE);
		        		
		        		// restore the scroll position once the dialog is laid out
		        		final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (sv != null) {
		        			sv.post(new Runnable() {
		        				@Override
		        				public void run() {
		        					sv.scrollTo(0, trackInfoScrollY);
		        				}
		        			});
		        		}
		        	}
		        } else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (divider != null) divider.setVisibility(View.GONE);
		        	if (textView != null) textView.setVisibility(View.GONE);		        	
		        }
		    }
    		break;
    		
    	// The fetch depends on the item: live sources ask for stream metadata, packaged assets are
    	// read from an asset file descriptor, and anything else goes to FileMetadataTask; every
    	// path ends by closing dialog 3 and showing dialog 2.
    	case 3:
    		final AudioItem item = pendingItem;
    		if (item != null) {
    			if (item.source.isLive()) {
    				// A uri whose metadata request failed before is stored in lastBadHtml, so
    				// asking again shows empty stream info straight away instead of repeating the
    				// request.
    				if (differsFromLastHtml(item.uri)) {
    					pendingItem = item;    					
    					StreamMetadataTask task = new StreamMetadataTask(
    							new StreamMetadataListener() {
    								@Override
    								public void onResult(ShoutcastInfo info) {
    									if (info == null) lastBadHtml = item.uri;
    									showTrackInfo(item, info);
    								}
    							});
    					infoTask = task;    					
    					task.execute(item.uri);
    				} else {
    					showTrackInfo(item, ShoutcastInfo.empty());
    				}
    			} else {
    				pendingItem = item;    					
    				final TrackInfoTask.Listener taskHolder = new TrackInfoTask.Listener() {
    					@Override
    					public void onTrackInfo(final FileInfo info) {
    						// The listener may be called off the main thread, so all dialog and
    						// field changes are posted to the UI thread.
    						runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								removeDialog(3);
    								infoTask = null;
    								pendingItem = null;
    								// A missing or empty metadata title falls back to the item's
    								// own title; missing metadata leaves artist, album and year
    								// empty.
    								trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
    								trackInfoArtist = info != null ? info.artist : "";
    								trackInfoAlbum = info != null ? info.album : "";
    								trackInfoYear = info != null ? info.year : "";
    								trackInfoShoutcast = "";
    								trackInfoDescription = item.description;
    								trackInfoScrollY = 0;
    								showingTrackInfo = true;
    								showDialog(2);
    							}
    						});
    					}
    				};
    				if (item.isAsset()) {
    					AssetInfoTask task = new AssetInfoTask(taskHolder);
    					infoTask = task;
    					try {    						
    			            String fileName = item.uri;
    			            // Assets live under the playlist's folder, or "Audio149658" without a
    			            // playlist; for example folder "music" and uri "track1" give
    			            // "music/track1", while an empty folder leaves the uri unchanged.
    			            String folder = (playlist != null) ? playlist.folder : "Audio149658";
    			            if (folder != null && 
    			            		!"".equals(folder)) {
    			            	fileName = folder + "/" + fileName;
    			            }
    			            task.execute(getAssets().openFd(fileName));
    					} catch (IOException e) {
    						e.printStackTrace();
    						infoTask = null;
    						pendingItem = null;
    				        if (handler != null) {
    				        	handler.post(new Runnable() {
    				        		@Override
    				        		public void run() {
    				        			removeDialog(3);
    			    					trackInfoTitle = item.title;
    			    					trackInfoArtist = "";
    			    					trackInfoAlbum = "";
    			    					trackInfoYear = "";
    			    					trackInfoShoutcast = "";      
    			    					trackInfoDescription = item.description;
    			    					showingTrackInfo = true;
    			    					showDialog(2);			        			
    				        		}
    				        	});
    				        }
    					}
    					return;
    				}
    				
    	            FileMetadataTask task = new FileMetadataTask(taskHolder);
    				infoTask = task;
    				task.execute(item.uri);
    			}    			
    		} else {
    	        // Without a pending item, such as after recreation, a placeholder info dialog
    	        // replaces the progress dialog.
    	        if (handler != null) {
    	        	handler.post(new Runnable() {
    	        		@Override
    	        		public void run() {	        			
    						trackInfoTitle = getString(R.string.getting_track_info);
    						trackInfoArtist = "";
    						trackInfoAlbum = "";
    						trackInfoYear = "";
    						trackInfoShoutcast = "";      
    						trackInfoDescription = "";
    				    	removeDialog(3);		    
    				    	showingTrackInfo = true;
    				    	showDialog(2);		        			
    	        		}
    	        	});
    	        }    			 
    		}		
    		break;
    	}
    }
    
    /**
     * Dialog 2 is an info box whose view is kept in trackInfoView for onPrepareDialog to fill;
     * closing or cancelling it clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
        switch (id) {
        case 2:        		
        	trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		dialog = 
	    		new AlertDialog.Builder(this)
		    		.setTitle(R.string.audio_context_menu_track_info)
		    		.setView(trackInfoView)
		    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;					
						}    			
		    		})
		    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;					
						}
		    		})
		    		.create();
        	break;
        case 3:        	
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;        	
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
            	new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    					// Cancelling the progress dialog stops the fetch and removes the dialog,
    					// so a later showDialog(3) builds it anew.
    					if (infoTask != null) {
    						infoTask.cancel(true);
    						infoTask = null;
    						pendingItem = null;
    						removeDialog(3);
    					}
    				}            	
            	}
            );		
        	break;
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
        }
        return dialog;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 50 is the request code used when opening the write-settings screen; if the permission is
        // now granted the stored ringtone request continues, otherwise it is dropped.
        case 50:
        	if (canWriteSettings()) {        		
        		if (permissionRequestCode != -1 && pendingItemPosition != -1) {
        			setWithPermission(permissionRequestCode, pendingItemPosition);
        		}
        	} else {
                permissionRequestCode = -1;
                pendingItemPosition = -1;        		
        	}
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request codes are the ringtone group codes, because setWithPermission passes its
        // group as the request code; each grant continues with the matching sound type, and the
        // pending request is cleared whatever the result.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
        	if (grantResults.length > 0 
        			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        	}
        	break;
        case 3:
        	if (grantResults.length > 0 
        			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        		setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);        		
        	}
        	break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {			
			// The service instance comes from the binder's reference; the checks below tolerate it
			// being null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;			
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist() && 
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			
			// Syncs lists: an empty service receives this list, a service holding the same list
			// has its instance adopted here and by the adapter, and a service on a different list
			// is left as it is.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = 
					audioService.getPlaylist();
				if (servicePlaylist == null || 
						servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;										
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = 
						(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}	
				
				// autoPlayTrack takes precedence over needsReload, and both are cleared here. The
				// track starts unless the player already holds this list and is not stopped.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					needsReload = false;
				} else if (needsReload) {
					playTrack(0);
					needsReload = false;
				}				
			} 
			
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}		
	};
	
	/**
	 * After connecting, the cache service loads its data files and one CacheSyncTask is started;
	 * onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio149658_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio149658.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}		
	};
	
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and elapsed time and posts itself again after 1000 ms while the
	 * service is playing; it stops once playback stops or seekBar is cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			
			if (seekBar != null) {
				int seekPos = audioService.getPosition();
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));					
				} else {
					// A position of -1 shows "0:00"; the seek bar itself clamps the negative
					// progress to zero.
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}			
		}
	};
	
	/**
	 * Builds the share text: a titled item gives, for example, title "Song", artist "Band" and
	 * album "Live" as "Song (Band, Live)", followed by a space and the uri for remote items. An
	 * untitled item uses its uri alone without metadata, and an item with neither gives an empty
	 * string rather than a message.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title == null || title.length() <= 0) {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					title = audioItem.uri;
				} else {						
					title = "";
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}				
		}
		
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
	
	private static String getEventName() {
		return EVENT_NAME.toLowerCase() + "_event";
	}
	
	/**
	 * Only the three sound types used by this screen are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId;
		
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;		
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;		
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState());
	}
	
	/**
	 * Asks the manager to load the saved JSON list if it is no older than the given age; the
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(final long maxAgeMilliSecs) {		
		final Intent intent = new Intent(
			"com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.LOAD",
			null,
			this,
			Audio149658_PlaylistManager.class);
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", 
			"Audio149658_playlist.json");
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", 
			maxAgeMilliSecs);
		startService(intent);	
	}
	
	/**
	 * Selects the row in the local list and, only if the adapter has an item there and the service
	 * is bound, gives the list to the service and sends a play intent for that index. If the
	 * binding has been lost meanwhile, it binds again with the same intent.
	 */
	private void playTrack(final int position) {		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;			
			audioService.setAutoStart(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra(
				"com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
			startService(intent);	
			// Dropping the cached title view makes the next setTitleText look it up again.
			titleView = null;
			
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Gives a newly loaded list to the service while keeping the service's current track selected
	 * in it. If the service holds a list that neither matches the old local list nor is the same
	 * as the new one, the service is left untouched.
	 */
	private void setCurrentPlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verifyState();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new list
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state so rows show the right state
				// straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Starts a full rebuild of the list: a template carrying the key, modes and class name is put
	 * in the manager's static slot, and the resource array ids tell the service what to expand.
	 * The service saves the result and replies with PLAYLIST_EXPANDED, and the refresh spinner
	 * runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio149658_PlaylistManager.class);

		Playlist.PlaylistExpander expander = 
			new Playlist.PlaylistExpander(this);
		expander.key = 
			"Audio149658/playlist_11";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.className = getClass().getName();

		Audio149658_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio149658_track_files);
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
			 R.array.Audio149658_track_titles);
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio149658_track_descriptions);
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio149658_track_types);

		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", 
			"Audio149658_playlist.json");
		intent.putExtra(
			"com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
				
		startService(intent);				
		showRefreshAction();
	}

	private boolean differsFromLastHtml(String html) {
		// A null uri counts as not different, so the live-source branch then shows empty info
		// without fetching.
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Written from the metadata listener, which may not run on the main thread, and read on the
	 * main thread.
	 */
	volatile String lastBadHtml;
	TrackInfoTask infoTask;
	
	/**
	 * Clears the pending fetch at once and posts the dialog switch to the main thread; a null or
	 * empty info shows only the item's own title and description.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		
        if (handler != null) {
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			removeDialog(3);

        			// The comparison is by identity, so only the exact ShoutcastInfo.empty()
        			// instance counts as having no info.
        			if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
	        			trackInfoShoutcast = "";
        			} else {
        				final String lineSeparator = System.getProperty("line.separator");
        				
						// A current song title is added below the item title, separated by two
						// line breaks.
						trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
							(audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()) :
							audioItem.title;

						// The stream block lists status, current and unique listeners, peak,
						// maximum and bitrate on separate lines; online equal to 0 reads as
						// offline.
						trackInfoShoutcast =
							(getString(shoutcastInfo.online == 0 ? 
								R.string.metadata_status_offline :
								R.string.metadata_status_online) +
							lineSeparator + 
							getString(
								R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + 
							getString(
								R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners) + lineSeparator + 
							getString(
								R.string.metadata_max_listeners, 
								shoutcastInfo.maxListeners) + lineSeparator + 
							getString(
								R.string.metadata_bitrate, shoutcastInfo.bitrate));
        			}
				
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
    			
					trackInfoDescription = audioItem.description;
	
					trackInfoScrollY = 0;
    			
					showingTrackInfo = true;
					showDialog(2);
				
					differsFromLastHtml(audioItem.uri);
        		}
        	});
        }
	}

	/**
	 * Checks that external storage is mounted, that a playlist and a valid row exist, that the
	 * source is not live and, for ringtones, that the device has telephony, then hands the item,
	 * folder and type to SetRingtoneService; the outcome returns through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(final int position, final int ringtoneType) {                
		if (!isExternalStorageMounted()) {
			String message = getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;         	
		}

		AudioItem audioItem = null;

		if (playlist != null) {
			audioItem = playlist.isValidIndex(position) ?
				playlist.getItem(position) : 
				null;
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem != null) { 								
			if (audioItem.source.isLive()) {
				String message = getString(
					R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();	   						       						
			} else {
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
						this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}         
	}
	
	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent goes out, so the
	 * service finds it when it handles the request.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev349673.app607991.Audio149658.PlaylistManager.action.SAVE", 
				   null,
				   this, 
				   Audio149658_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", 
			"Audio149658_playlist.json");
		Audio149658_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);		
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = 
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;		
	}
			
	/**
	 * Looks the seek bar up again on every call and then shows either the live state of this list
	 * in the service or a disabled no-track state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					// The service's title replaces the shown text only when no title view is
					// cached yet or the text is null or no-track, so an error message set by a
					// broadcast stays visible.
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					
					int seekPos = audioService.getPosition();			
					String time;
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						time = TimeFormatter.format(seekPos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					
					int totalTime = audioService.getDuration();
					time = totalTime != -1 ? 
						TimeFormatter.format(totalTime) : 
						"0:00";
					setTotalTimeText(time);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
	            // A new listener is set on each call; only user drags seek, and only when the
	            // service holds this list, though the elapsed time text follows the drag either
	            // way.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            	
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {	         
				    	if (fromTouch && audioService != null) {
				    		if (isPlayingThisPlaylist()) {
				    			audioService.seekTo(progress);
				    		}
				    		setCurrentTimeText(TimeFormatter.format(progress));
				    	}
	                }

	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar) {
	                }

	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) {
	                }
	            });
 				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service or another list playing, every control is reset and the rows are
				// redrawn to drop playing marks.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
			}
		}		
	}

	/**
	 * Does nothing until setCurrentTimeText has cached currentTimeView; when it does run, the time
	 * is left visible so a stopped blink never hides it.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * While paused, each tick toggles the current-time text; stopTimeBlink leaves it visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after each tick; it starts false, so the first tick hides the
				// time.
				timeBlinkOn = !timeBlinkOn;
			}			
		}		
	});
	
	/**
	 * statusText is updated even when the title view cannot be found, so saved state and title
	 * comparisons stay current.
	 */
	private void setTitleText(final String text) {
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}					
		
		if (titleView != null) {
			titleView.setText(text);
		}		
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}		
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}		
	}

	/**
	 * One Toast is reused so rapid mode changes replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
    		if (toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null) {
		        toast.setText(text);             
		        toast.show();
    		}
		}
	}

	/**
	 * A request to show playing is downgraded unless the service holds this list; exactly one of
	 * the play and pause buttons ends up visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}					
		
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);				
			}
		}
	}

	/**
	 * The saved preference wins; because readSavedShuffleMode returns SEQUENTIAL when nothing is
	 * stored, the playlist and service fallbacks only apply when getPrefs returns null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private Playlist.RepeatMode resolveRepeatMode() {		
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;	
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", 
				Context.MODE_PRIVATE);		
	}
	
	/**
	 * valueOf throws if the stored name is not a ShuffleMode constant; the same holds for the
	 * repeat mode read below.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? 
			Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : 
				null;
	}
	
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? 
			Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : 
				null;
	}
	
	/**
	 * Scrolls back to the first fully visible row recorded by saveListPosition, defaulting to the
	 * top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		
		int index = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * A first visible position of -1, as for an empty list, is stored as 0; commit writes
	 * synchronously so the values are there before the activity goes away.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;
		
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its list, then restores the scroll
	 * position and handles a pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		
        if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(
    			new PlaylistAdapter(this, this, this, 
    				playlist, R.layout.audio_list_row_audio149658));        	
        } else {
        	PlaylistAdapter adapter = 
        		(PlaylistAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
		
        restoreListPosition(); 
        
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
        		final boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
        		final boolean playerActive = audioService.isStopped();
	            // The track starts when the service is stopped, or when it is paused on a
	            // different list; for example, a service paused on this very list is not
	            // restarted. autoPlayTrack is cleared either way.
	            if (playerActive || (audioService.isPaused() && !wasPlaying)) {
		        	playTrack(autoPlayTrack);
	            }
        		autoPlayTrack = -1;
        	} else if (needsReload) {
        		final boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
        		final boolean playerActive = audioService.isStopped();
        		if (playerActive || (audioService.isPaused() && !wasPlaying)) {
        			playTrack(0);
        		}		        		
        	} else {
        		// With no autoplay and no reload pending, the method returns before clearing
        		// needsReload.
        		return;
        	}
        	needsReload = false;
        }       
	}

	/**
	 * True whenever the service holds this list, in any playback state, not only while audio is
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so this counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		} 
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; the result returns to onActivityResult under request code 50, and any other
	 * answer drops the request.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode,
            final int itemPosition) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingItemPosition = itemPosition;		
		
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:			
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
                        Audio149658.this.permissionRequestCode = -1;
                        pendingItemPosition = -1;	
						break;
					default:
				        Audio149658.this.permissionRequestCode = -1;
				        pendingItemPosition = -1;	
						break;
					}					
				}			
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    Audio149658.this.permissionRequestCode = -1;
                    pendingItemPosition = -1;						
				}				
			}
		);		
	}

	/**
	 * Also needs the storage permission: when it is missing, the request is shown with or without
	 * a rationale dialog and resumes in onRequestPermissionsResult; when granted, the sound is set
	 * at once and the pending request cleared.
	 */
	private void setWithPermission(final int permissionRequestCode,
            final int itemPosition) {
           this.permissionRequestCode = permissionRequestCode;
           pendingItemPosition = itemPosition;
           
           if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
        		   PackageManager.PERMISSION_GRANTED) {
               if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                   showConfirmDialog(getString(
                	   R.string.file_save_permission_request),

                		new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio149658.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										Audio149658.this.permissionRequestCode);									
									break;
								case DialogInterface.BUTTON_NEGATIVE:
		                            Audio149658.this.permissionRequestCode = -1;
		                            pendingItemPosition = -1;										
									break;
								default:
		                            Audio149658.this.permissionRequestCode = -1;
		                            pendingItemPosition = -1;
									break;
								}								
							}
							
						},
                		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
	                            Audio149658.this.permissionRequestCode = -1;
	                            pendingItemPosition = -1;
							}                			
                		});
               } else {
                   ActivityCompat.requestPermissions(this,
                       new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                       permissionRequestCode);
               }  
           } else {                      	   
        	   switch (permissionRequestCode) {
        	   case 1:
        		   setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        		   break;
        	   case 2:
        		   setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        		   break;
        	   case 3:
        		   setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        		   break;
        	   default:
        		   break;
        	   }	                    
               this.permissionRequestCode = -1;
               pendingItemPosition = -1;
           }            
       }

	/**
	 * Applies the mode to the local list and to the service's list, stores it in preferences and
	 * optionally shows a toast. A service list with the same tracks as the local one is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String displayText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {					
				playlist.shuffle();
			}
		}
		
		Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !otherPlaylist.hasSameTracks(playlist) : true) {
					otherPlaylist.shuffle();
				}
			}							
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);	
		}
	}

	/**
	 * Shuffle on tints the icon with the accent; off restores the plain shuffle icon with the
	 * secondary tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:				
				shuffleImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);										
				break;
				
			case SEQUENTIAL:
			default:
				shuffleImageButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));						
				shuffleImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);										
				break;
			}
		}
	}
	
	/**
	 * The mode goes to the service, the local list, the indicator and the preferences, so
	 * resolveRepeatMode returns it from now on.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String displayText) {		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
				
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		
		if (displayText != null && displayText.length() > 0) {
			showToast(displayText);	
		}
	}	

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * color; OFF uses the plain icon in the tint color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatImageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
			switch (repeatMode) {
			case ONE_TRACK:				
				repeatImageButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));						
				repeatImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);														
				break;
				
			case ALL_TRACKS:
				repeatImageButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);										
				break;
				
			case OFF:				
			default:
				repeatImageButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));						
				repeatImageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);										
				break;
			}		
		}
	}

	/**
	 * Resets only the position display; duration, title and buttons are left to the caller.
	 */
	private void resetPlaybackDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}

	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the footer once the delayed load fires.
		super.onDelayedAdLoad();

		final LinearLayout footer =
				(LinearLayout)findViewById(R.id.contentAdLayout);		
			AdManager.loadContentAd(this, footer);
	}

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }
    
    /**
     * Collapses the refresh item if present and cancels any pending request, so a later menu
     * creation shows no spinner.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
	        MenuItemCompat.collapseActionView(refreshMenuItem);
		}		
        startProgressWhenReady = false;
    }
}
