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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio145355 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Context-menu group IDs pick the action, and the menu item ID carries the playlist position.
	 * The ringtone, notification and alarm values (1, 2, 3) also serve as runtime permission
	 * request codes, so onRequestPermissionsResult can tell which action to resume; they must stay
	 * distinct from other request codes the activity uses.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAYLIST_PLAY = 15;
	private static final int MENU_GROUP_PLAYLIST_PAUSE = 16;
	private static final int MENU_GROUP_PLAYLIST_STOP = 17;
	private static final int MENU_GROUP_PLAYLIST_REWIND = 18;
	private static final int MENU_GROUP_PLAYLIST_UNDOWNLOAD = 19;
	/**
	 * Compared against the menu item ID, which holds a position; -1 means the item is not tied to
	 * a track and is passed to the superclass.
	 */
	private static final int NO_POSITION = -1;
	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog. The progress dialog (3) is
	 * removed before the information dialog (2) is shown.
	 */
	private static final int DIALOG_TRACK_INFORMATION = 2;
	private static final int TASK_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen started in requestSettingsPermission and
	 * checked in onActivityResult.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Both keys hold enum constant names in getPrefs(). They are read back with valueOf, so
	 * renaming a constant would make a stored value throw IllegalArgumentException.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Filled in onServiceConnected and set to null in onDestroy; most callers check it for null
	 * before use. serviceBindRequested stops onStart from binding twice and lets onStop unbind
	 * even when the connection has not completed yet.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Both are set up in onCreate; the layout manager also serves saveScrollPosition and
	 * restoreScrollPosition.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * progressNeeded records that showRefreshAction ran before the refresh menu item existed, so
	 * onCreateOptionsMenu expands it later. refreshNeeded decides whether the refresh item is kept
	 * in the menu at all. Both are saved in the instance state.
	 */
	private boolean progressNeeded;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Every one of these starts as true; together they gate the context-menu entries and the share
	 * action.
	 */
	private boolean showAlarmOption = true;
	private boolean showNotificationOption = true;
	private boolean showRingtoneOption = true;
	private boolean showShareAction = true;
	private boolean showShareOption = true;

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation and compared
	 * with the no_track string to decide whether the title needs refreshing from the service.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	/**
	 * Each tick of the blink timer shows or hides the current-time label and then flips this flag.
	 * Starting from false, the first tick hides the label and the second shows it again.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * May be replaced by the service's own instance in onServiceConnected, so that the adapter and
	 * the player then share one object.
	 */
	private Playlist playlist;

	/**
	 * True when the track list comes through the playlist manager (load, expand, save) instead of
	 * being built directly; onStop and onRestart act only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * used once the service and the playlist are both present, in onServiceConnected or
	 * refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object. Its get() result is
			// null-checked below before the playlist is reconciled.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Refreshes the controls from the service before the playlist is reconciled. Any blink
			// for a paused track is then restarted, because onStop stopped it.
			updatePlaybackUi();
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If possible, get the latest version of the playlist that the player has.
			if (playlist != null && audioService != null) {
				// Three cases. If the player has no tracks, it is given this screen's playlist. If
				// it holds the same playlist, this screen adopts the player's instance so index
				// changes are shared. If it holds a different playlist, the player's list is left
				// alone.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					// Player doesn't have anything loaded yet. Load our version.
					audioService.setPlaylist(playlist);
					// Resets the service's start index and turns off auto start, as is done each
					// time this activity hands the service a playlist.
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(p)) {
					// Take over the player's version of this playlist.
					playlist = p;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// A pending track from the intent starts only when the player is stopped or holds
				// another playlist. For example, with autoPlayTrack 3 and the service paused on
				// this same playlist, nothing starts, but the request is still cleared so it is
				// not repeated.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Auto play the first track in the playlist.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs after audioService is set, because getShuffleMode and getRepeatModeInternal can
			// fall back to the service's modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each connection points the cache service at its files and starts a new CacheSyncTask
			// that reconciles cache entries with the playlist; onStop cancels that task.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio145355_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio145355.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clears the listener together with the cache binding flag.
			playbackListener = null;
		}
	};
	private AudioCacheService audioCacheService;

	private CacheApi playbackListener;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and it is
	 * passed to AppInfo.getAppName when a fallback share text is built.
	 */
	int themeColor = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean firstRun = true;

	/**
	 * Remember which action (menu group) and which track position were asked for while the
	 * permission dialogs and the settings screen run asynchronously; -1 means nothing is pending.
	 * They are cleared on denial, on cancel and after each permission result.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * A single Toast reused by showToast, so quick repeated mode taps replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	private TextView totalTimeView;

	/**
	 * Content of the track-information dialog. These fields are saved in and restored from the
	 * instance state so the dialog can be filled again after recreation; trackInfoScrollY restores
	 * the scroll offset of the dialog's description.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being loaded. It is set before showDialog(TASK_TRACK_INFO) and
	 * read in onPrepareDialog, and it is stored in the saved state so a reload starts again after
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * The running background loader. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * URI of the last live stream whose metadata came back null; isNewHtml then skips the network
	 * load for that URI. It is volatile because the loader listener writes it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the information dialog is meant to be on screen. OK and cancel clear it;
	 * onPrepareDialog, onSaveInstanceState and onCreate read it.
	 */
	boolean showingTrackInfo;
	private TextView trackTitleView;
	private CacheSyncTask cacheTask;
	private int swatchColor;
	/**
	 * Starting colors, replaced in applyThemeColors during onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;

	@Override
	public void onItemClick(int position) {
		// Main RecyclerView item click listener.
		if (position < 0) return;
		// A tapped row starts that track directly; negative positions are ignored above.
		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Main RecyclerView item long click listener.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		// Each entry's item ID is the position, which onContextItemSelected reads back with
		// getItemId. The information entry is added only for an existing item, and the ringtone
		// entry only on devices with telephony.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption && isTelephonyAvailable()) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen. If access was granted, the remembered action
		// continues with the storage permission step; otherwise the pending action is dropped.
		if (requestCode == PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
					// Now check the storage permission again.
					requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Hands this playlist to the service and starts it at the playlist's current index, or at
		// 0 without a playlist; for example, current index 4 sends TRACK_INDEX 4. Nothing happens
		// until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next are sent to the player.
			// Otherwise only the local selection moves and the list is redrawn, so a later play
			// starts from the new track.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Change current selection.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Update display.
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Change current selection.
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// Update display.
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap always switches between
			// exactly these two modes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			} else {
				String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode currentMode = getRepeatModeInternal();
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the playlist position that was set when the menu was built.
		final int position = item.getItemId();
		Intent intent;
		PendingIntent pendingIntent;
		if (position == NO_POSITION) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					// The flag is checked again at selection time. When system settings can
					// already be written, the flow goes straight to the storage permission;
					// otherwise the user is asked for settings access first, and onActivityResult
					// resumes the flow.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestStoragePermission(MENU_GROUP_RINGTONE, position);
						} else {
							requestSettingsPermission(MENU_GROUP_RINGTONE, position);
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
						} else {
							requestSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
						}
					}
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestStoragePermission(MENU_GROUP_ALARM_SOUND, position);
						} else {
							requestSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
						}
					}
					break;
				case MENU_GROUP_SHARE: {
					if (showShareOption) {
						intent = null;
						// Shares the item's formatted text. An item with neither a title nor a URI
						// yields an empty string, which is then replaced by listening_to with the
						// app name.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String listeningText = formatListeningText(audioItem);
								if (listeningText.length() == 0) {
									int resId = R.string.listening_to;
									String what = AppInfo.getAppName(this, themeColor); // App name.
									listeningText = getString(resId, what);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								int msgId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
							}
						} else {
							int msgId = R.string.error_no_playlist;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				} break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// showDialog(TASK_TRACK_INFO) leads to onPrepareDialog, which reads
							// pendingTrackItem and starts the loader.
							pendingTrackItem = audioItem;
							showDialog(TASK_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams and items that cannot be downloaded are skipped without any
						// message.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Builds a PLAY intent for this track and playlist and wraps it in a
							// PendingIntent with a fresh request code. Because PendingIntents that
							// differ only in extras are treated as the same, fresh codes keep
							// earlier pending intents from being reused or overwritten. A second
							// PendingIntent, which loads the saved playlist file through the
							// playlist manager, travels inside the play intent.
							int requestCode = IdGenerator.next();
							Playlist p = playlist;
							String title = audioItem.title;
							intent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
							if (p != null) {
								intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", p.id);
							}
							intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
									Audio145355_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
							}
							Intent pmIntent = Audio145355_PlaylistManager.createLoadIntent(this, "Audio145355_playlist.json");
							pendingIntent = PendingIntent.getService(this, IdGenerator.next(), pmIntent, 0);
							intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// Uses the bound cache service directly when available. Otherwise
								// it starts the cache service with a DOWNLOAD intent that carries
								// the same play PendingIntent as AUTOPLAY_INTENT.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventAction();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// When the cache service is not bound, a DOWNLOAD intent with AUTOPLAY
							// false is sent instead of calling downloadIfAbsent.
							if (audioCacheService == null) {
								intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadIfAbsent(audioItem.uri);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENU_GROUP_PLAY:
				case MENU_GROUP_PLAYLIST_PLAY:
					playTrack(position);
					getEventAction();
					getActivityTitleForAnalytics();
					break;
				case MENU_GROUP_PLAYLIST_PAUSE:
					if (audioService != null) {
						// Pause and stop act only when the selected row is the current track of
						// the playlist the service holds, so a row from another playlist cannot
						// stop the player.
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_GROUP_PLAYLIST_STOP:
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case MENU_GROUP_PLAYLIST_REWIND: {
					// For the current track, playback seeks to 0 and the cached size is reset. For
					// any other row, only the cache entry's size is set to 0, which needs a bound
					// cache service. The list is redrawn only if one of these ran.
					boolean doIt = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Playlist is currently playing.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							doIt = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							doIt = true;
						}
						if (doIt) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				case MENU_GROUP_PLAYLIST_UNDOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletes through the bound cache service, or else by starting the
							// cache service with a DELETE intent.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		// Every handled group reports the event as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean loadedTrackInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio145355_activity_title);
		// Inflates the playback controls into the stub. With the inflated ID set to NO_ID, the
		// inflated view keeps the ID from its own layout, which onToolbarSwatchReady later finds
		// as music_controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// This activity is the click listener for every control, and onClick dispatches on the
		// view ID.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeId(this);
		}
		// Restores the track-information state, the title and the menu flags. A restored
		// pendingTrackItem means a load was in progress, and that changes the playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				loadedTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			progressNeeded = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Process input parameters.
		Intent intent = getIntent();
		if (intent != null) {
			// A track index to start automatically; -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is made and the playlist
		// arrives through PlaylistManagerReceiver. The expandable flag is computed again only on a
		// fresh start, because otherwise the saved state already restored it.
		if (Audio145355_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio145355_track_types, R.array.Audio145355_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio145355_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio145355_track_types, R.array.Audio145355_track_files);
			// An expandable list is loaded from its saved file with a maximum age of one day, or
			// with 0 when track information was loading or showing. A fixed list is built right
			// away from the resource arrays and attached to the adapter.
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(loadedTrackInfo || showingTrackInfo ? 0 : 86400000L);// 1 day
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio145355/playlist_0";
				expander = expander.withResources(this, R.array.Audio145355_track_files, R.array.Audio145355_track_titles,
						R.array.Audio145355_track_descriptions, R.array.Audio145355_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatModeInternal();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take the accent from the toolbar theme instead of a
		// saved color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TASK_TRACK_INFO:
				// Indeterminate progress dialog shown while track information loads. Cancelling it
				// cancels the loader and removes the dialog, so the next showDialog builds a new
				// one.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(TASK_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFORMATION:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view. OK and cancel both
				// clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced to always appear as an action with its icon; if share is
		// disabled it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded. If progress was requested before the
		// menu existed, the item is expanded now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressNeeded) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}

	@Override
	public void onDestroy() {
		// Stops any running info load and drops the references to the item and the service.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String message = "";
				// With no track in the service, the text comes from the playlist's current item.
				// Otherwise it uses the service's now-playing text, unless that equals no_track,
				// and appends a space and the URI for remote items. Any empty result falls back to
				// listening_to with the app name.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = formatListeningText(playlist.getCurrentItem());
					}
				} else {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + item1.uri;
					}
				}
				if (message.length() == 0) {
					int resId = R.string.listening_to;
					String what = AppInfo.getAppName(this, themeColor); // App name.
					message = getString(resId, what);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				handled = true;
				// This entry always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshAdapter restores it when the
				// expanded list arrives by broadcast.
				saveScrollPosition();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// handled stays false for the shuffle entries, so they are also passed to the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				// The repeat entries count as handled only when a playlist is loaded.
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();

		// Stores the first visible row so restoreScrollPosition can return there.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the information dialog from the trackInfo fields. Each section's heading, divider
		// and text are shown or hidden together depending on whether its value is non-empty, and
		// the title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFORMATION) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View view = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				view = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				view = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				view = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				view = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Allow the scrollview to scroll to where it was when rotated.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TASK_TRACK_INFO) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams load stream metadata unless this URI already produced bad data. A
				// null result records the URI in lastBadHtml and shows the dialog without
				// metadata.
				if (audioItem.source.isLive()) {
					// Get Shoutcast information.
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						final StreamMetadataListener listener = new StreamMetadataListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								if (info != null) {
									onInfoLoaded(info);
								} else {
									onInfoFailed(true);
								}
							}
							
							public void onInfoLoaded(ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}

							
							public void onInfoFailed(boolean badData) {
								if (badData) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, ShoutcastInfo.empty());
							}
						};
						StreamMetadataTask loader = new StreamMetadataTask(listener);
						trackInfoLoader = loader;
						loader.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					// Shows the track info that the item itself carries.
					final Runnable showBasicInfo = new Runnable() {
						@Override
						public void run() {
							removeDialog(TASK_TRACK_INFO);
							setTrackInfo(audioItem, ShoutcastInfo.empty());
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFORMATION);
						}
					};
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(FileInfo info) {
							if (info == null) {
								onTrackInfoFailed();
							} else {
								onTrackInfoLoaded(info.title, info.artist, info.album, info.year);
							}
						}
						
						// Clears the loader state at once, while the dialog work is posted to the
						// handler. An empty title falls back to the item's title, and the
						// description always comes from the item.
						public void onTrackInfoLoaded(final String title, final String artist, final String album,
								final String year) {
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(TASK_TRACK_INFO);
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFORMATION);
									}
								});
							}
						}

						
						public void onTrackInfoFailed() {
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(showBasicInfo);
							}
						}
					};
					// Asset tracks are opened relative to the playlist folder, or a fixed folder
					// without a playlist; for example, folder "Audio145355" and uri "a.mp3" open
					// "Audio145355/a.mp3". If opening fails, the basic information is shown
					// instead.
					if (audioItem.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask(listener);
						trackInfoLoader = loader;
						AssetFileDescriptor fd = null;
						try {
							String fileUri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : "Audio145355";
							if (folder != null && !"".equals(folder)) {
								fileUri = folder + '/' + fileUri;
							}
							fd = getAssets().openFd(fileUri);
							loader.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(showBasicInfo);
							}
						}
					} else {
						// Other tracks are read from their URI by a file metadata task that
						// reports to the same listener.
						FileMetadataTask loader = new FileMetadataTask(listener);
						trackInfoLoader = loader;
						loader.execute(audioItem.uri);
					}
				}
			} else if (handler != null) {
				// Without a pending item, the progress dialog is removed and an error toast is
				// shown.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TASK_TRACK_INFO);
						String message = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(Audio145355.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode.
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if(modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selected = submenu.findItem(id);
				if(selected != null) selected.setChecked(true);
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if(modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if(submenu != null) {
				// Defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// off.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatModeInternal();
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selected = submenu.findItem(id);
				if(selected != null) selected.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group, so the granted permission resumes that action for
		// the remembered position.
		switch (requestCode) {
			case MENU_GROUP_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case MENU_GROUP_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case MENU_GROUP_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the outcome, so a later unrelated result cannot reuse
		// it.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, an EXPANDED status expands it again and a SAVED status
		// reloads the file with a one-day maximum age; any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio145355_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L; // One day.
				loadPlaylist(maxAge);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving pendingTrackItem lets onCreate detect an unfinished load. The dialog's scroll
		// offset is read from the view at save time. The key strings here must match the ones read
		// in onCreate.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressNeeded);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the connection callbacks
		// then fill audioService or audioCacheService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Prepare player receiver.
		if (audioReceiver == null) {
			// Receivers are registered through LocalBroadcastManager, so only broadcasts sent in
			// this process reach them. Each one is created once per start, and onStop unregisters
			// it and sets it back to null.
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Prepare ringtone receiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Prepare playlist manager receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date right away; it shows the idle state until the service
		// connects.
		updatePlaybackUi();
	}


	@Override
	public void onStop() {
		super.onStop();
		// Save the playlist to the file system.
		if (playlistExpandable && !Audio145355_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling makes the task's loop stop at its next isCancelled check and skip the list
		// refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only the request was made, since bindService registers the connection
		// at once.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the cached views makes later updates look them up again and refresh the title
		// from the service.
		trackTitleView = null;
		seekBar = null;
		// The blink restarts from onServiceConnected when the screen starts again while paused.
		stopBlinking();
		hideRefreshAction();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		boolean parentReachable = navigationHelper.isReachable(this, "material");
		return parentReachable;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int lastSavedColor) {
		// -1 means no swatch; the controls bar keeps its background and only the theme colors are
		// applied again.
		if (color != -1) {
			swatchColor = color;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(lastSavedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	private void applyThemeColors(int lastSavedColor) {
		// With -1 the accent is the primary color of the toolbar theme; otherwise it is the saved
		// color. The indicator color is the theme's secondary color, taking the accent as a second
		// argument, or the accent itself when there is no toolbar theme.
		if (lastSavedColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			accentColor = lastSavedColor;
		}

		indicatorColor = accentColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
					accentColor);
		}

		// Playback buttons and time labels use the accent, and the shuffle and repeat indicators
		// use the indicator color until their update methods recolor the active mode.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private void expandPlaylist() {
		// Sets an empty expander-built playlist with the current modes as the manager's current
		// playlist, then asks the manager to expand it from the resource arrays and save it to the
		// playlist file. The result arrives as PLAYLIST_EXPANDED, which hides the progress.
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio145355_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio145355/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatModeInternal();
		expander.className = getClass().getName();
		Audio145355_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio145355_track_files);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio145355_track_titles);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio145355_track_descriptions);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio145355_track_types);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio145355_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void hideRefreshAction() {
		// Also clears progressNeeded, so a menu created later does not show progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressNeeded = false;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.LOAD", null, this,
				Audio145355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio145355_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private boolean isNewHtml(String html) {
		// True for a non-null URI other than the last one with bad metadata; a null URI gives
		// false.
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	private void refreshAdapter() {
		// The first call creates the adapter with this activity as its listeners; later calls only
		// swap the playlist. The saved scroll position is restored either way.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio145355));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Here a pending track starts when the player is stopped, or paused on a different
		// playlist, so a player that is already playing is not interrupted. For example, a service
		// playing another list keeps playing, and the request is still cleared.
		if (playlist != null && audioService != null) {
			// Start the pending track if the player is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void restoreScrollPosition() {
		// Restore scroll position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Reads the row saved by saveScrollPosition, or 0 if nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible (-1). It also
			// records the playlist's playback state and current index. commit() writes
			// synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			// Save state before pausing.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int trackNumber = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackNumber);
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences that hold the shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Because the stored value falls back to SEQUENTIAL, the playlist or service value is used
		// only when the preferences object is null.
		Playlist.ShuffleMode mode = loadShuffleMode();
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


	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a constant name.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		int color;
		// SEQUENTIAL resets the icon and uses the indicator color; SHUFFLE only recolors the
		// current icon with the accent to mark it active.
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				color = accentColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private Playlist.RepeatMode getRepeatModeInternal() {
		// Same order of precedence as getShuffleMode: the stored value defaults to OFF, so the
		// fallbacks are reached only without preferences.
		Playlist.RepeatMode mode = loadRepeatMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(
				prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) return;
		int color;
		// OFF uses the plain icon in the indicator color; ONE_TRACK uses the repeat-one icon and
		// ALL_TRACKS the plain icon, both in the accent color.
		switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateModeIndicators() {
		// Refreshes both indicators from the effective modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatModeInternal());
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// Applies the mode to the service, this playlist, the indicator and the preferences. The
		// menu entries pass null, so they show no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		// This playlist is shuffled when shuffle is turned on. The service's playlist is shuffled
		// too unless it holds the same tracks, so a list shared with this screen is not shuffled
		// twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if(p != null) {
			p.shuffleMode = mode;
			// Don't shuffle p if it is current playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameTracks(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void showToast(String toastMsg) {
		// Empty messages are ignored, and the one Toast is reused for each message.
		if (toastMsg == null || toastMsg.length() == 0) return;

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastMsg);
			toast.show();
		}
	}

	private boolean isTelephonyAvailable() {
		// Without a TelephonyManager the device is treated as having telephony; otherwise a phone
		// type of NONE means no telephony.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean installed = true;
		if(tm != null) {
			installed = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return installed;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime check for writing system settings, so it is
		// treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestSettingsPermission(int groupId, final int pos) {
		// Remembers the action and the position, then explains why access is needed. OK opens the
		// system write-settings screen for this package, with the result handled in
		// onActivityResult; cancel or back clears the pending state.
		pendingPermissionGroup = groupId;
		pendingPermissionItem = pos;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	private void requestStoragePermission(int groupId, final int pos) {
		pendingPermissionGroup = groupId;
		pendingPermissionItem = pos;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// Three paths: show a rationale and then ask, ask at once, or, when the permission is
		// already granted, perform the action now and clear the pending state. The request code is
		// the menu group, which onRequestPermissionsResult maps back to a sound type.
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				// Show an explanation first; the permission is requested when the user agrees.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio145355.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
						}
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
		} else {
			switch (groupId) {
				case MENU_GROUP_RINGTONE:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_GROUP_ALARM_SOUND:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setAsRingtoneOrSound(int position, int type) {
		// Checks in order that external storage is mounted, that a playlist exists, that the
		// position is valid, that the item is not a live stream, and that a ringtone is wanted
		// only on a device with telephony. Success or failure is reported back through
		// SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			String str = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		} else {
			if (audioItem.source.isLive()) {
				// Live streams can't be set as a sound.
				String str = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type));
				Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			} else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
				// Can't set ringtone
				String str = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		// Any type other than the three RingtoneManager types throws, including an unexpected type
		// in a broadcast from the ringtone service.
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void showRefreshAction() {
		// Expands the refresh item into its progress view when the menu exists; otherwise it
		// records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressNeeded = false;
		} else {
			progressNeeded = true;
		}
	}

	private static String getEventAction() {
		// Evaluates to "audio_event".
		String action = "Audio".toLowerCase() + "_event";
		return action;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static current playlist, not through the
		// intent, so it must be set before the service starts.
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.action.SAVE", null, this,
				Audio145355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio145355_playlist.json");
		Audio145355_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setPlaylistExpanded(Playlist newList) {
		// Hands a new or expanded playlist to the service. If the service's list differs from this
		// screen's list but isSameAs the new one, the current track is carried over. The service's
		// index is kept when it still points at the item being played; otherwise the item is
		// looked up in the new list, first by item and then by URI. A completely different service
		// list is left untouched.
		if(audioService != null && newList != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.verifyState();
				if (!p.matches(playlist)) {
					if (p.isSameAs(newList)) {
						// Same playlist, but maybe expanded now.
						int position = p.getCurrentIndex();
						if (position == -1 || !AudioItem.areSame(p.getItem(position), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							position = -1;
							if (audioItem != null) {
								position = newList.indexOf(audioItem);
								if (position == -1) {
									// Last played track may have been removed from list.
									position = newList.indexOfUri(audioItem.uri);
								}
							}
						}
						if (newList.isValidIndex(position)) {
							newList.setCurrentIndex(position);
						}
					} else {
						// Wrong list.
						return;
					}
				}
				// The new list takes over the service's playback state before it is handed to the
				// service.
				AudioService.PlaybackState state = audioService.getPlaybackState();
				newList.playbackState = state;
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and album "B" give "Song (A,
	 * B)". Remote items get " " and their URI appended. Without a title the URI alone is used. A
	 * non-empty result is wrapped in listening_to; otherwise an empty string is returned.
	 */
	private String formatListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Artist, album and year appear in that order, joined by ", "; for example, only
				// album "B" and year "1999" give "Song (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder(title).append(" (");
					if (hasArtist) {
						builder.append(artist);
					}
					if (hasAlbum) {
						if (hasArtist) {
							builder.append(", ");
						}
						builder.append(album);
					}
					if (hasYear) {
						if (hasArtist || hasAlbum) {
							builder.append(", ");
						}
						builder.append(year);
					}
					title = builder.append(")").toString();
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// Real stream metadata is told apart from the shared empty instance by reference. The song
		// title is then appended after a blank line, and status, listener counts and bitrate are
		// written one per line. Artist, album and year are always cleared, because stream metadata
		// does not fill them.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Clears the loader state at once; the dialog change is posted to the handler.
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TASK_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFORMATION);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isFileCached(String fileName) {
		// True only when the cache service is bound and the cached file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio145355_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private void startBlinking() {
		// The blink ticks toggle the current-time label until stopBlinking runs.
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void stopBlinking() {
		// Makes the label visible again after stopping, so it is not left hidden in the middle of
		// a blink; nothing happens before the label has been looked up.
		if(blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(int position) {
		// Sets the current index first, so the adapter and the service see the new selection.
		// Nothing starts without an adapter item or a service. If the service is not bound, the
		// same play intent is also used to bind it; otherwise the controls are refreshed right
		// away.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the view makes updatePlaybackUi fetch the now-playing title again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this playlist, whether it is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only while playing this playlist; in every other case the play
		// button is shown.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlaybackUi() {
		// Without this playlist in the service, the controls go to an idle state. Otherwise the
		// seek bar's maximum is the duration, a position of -1 shows 0:00, and progress is polled
		// every second while playing. Each call installs a new seek listener, and user drags seek
		// only while the service holds this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						String totalTime = TimeFormatter.format(duration);
						setTotalTimeText(totalTime);
					} else {
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(value);
							}
							String currentTime = TimeFormatter.format(value);
							setCurrentTimeText(currentTime);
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
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private Runnable progressRunnable = new Runnable() {
		// Reschedules itself every second while the service is playing. The chain stops when
		// playback stops or when onStop clears seekBar.
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						String currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is not present yet.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
	 * with the stored modes, reconcile it with the service, and redraw the list; LOADED also saves
	 * it. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// same is true when the service exists and either has no playlist or holds one
				// that isSameAs this screen's, in which case the service also receives the new
				// playlist. For example, a service with no playlist yet gets it here.
				boolean same = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rmode = getRepeatModeInternal();
				Playlist.ShuffleMode smode = getShuffleMode();
				Playlist p = Audio145355_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					setPlaylistExpanded(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean same = !(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rmode = getRepeatModeInternal();
				Playlist.ShuffleMode smode = getShuffleMode();
				Playlist p = Audio145355_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;
					setPlaylistExpanded(playlist);
					refreshAdapter();
					updateModeIndicators();
					if(same) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Progress ends whether or not the manager returned a playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev349673.app607991.Audio145355.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Shows which sound type was set, taking the type from the broadcast and
				// defaulting to ringtone.
				int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every player broadcast is ignored unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isCurrentPlaylistPlaying()) return;
			if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
				intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown. Preparing shows the
				// title and zeroes the position, Playing refreshes everything, Paused starts the
				// time label blinking, and Stopped clears the title unless it already reads
				// no_track. The list is redrawn for every state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// Jumps the bar and the current-time label to the position sent by the
					// service.
					int seekPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the player is stopped, any other text is
				// blanked unless the title already reads no_track.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the settings and current playback,
	 * using the playlist and services read from the activity at start. Pinned entries are unpinned
	 * when caching is off or their file is gone. Downloaded entries are pinned when caching is on
	 * and the file exists, and are otherwise reset to NONE. Queued entries are downloaded when
	 * auto-download is on.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio145355 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			int max;
			int i;
			AudioItem item;
			String uri;
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepPinned = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownload();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds another playlist, the empty item stands in as the
					// current item, so no track in this list is treated as playing.
					AudioItem currentAudioItem = (samePlaylist)
							? audioService.getCurrentItem() : AudioItem.empty();
					max = playlist.size();
					for(i = 0;i < max; i++) {
						// Checked on every item, so onStop's cancel ends the pass early.
						if (isCancelled()) break;
						item = playlist.getItem(i);
						if(item != null) {
							uri = item.uri;
							boolean audioItemEquals = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!keepPinned || !activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepPinned && activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// PLAYING or STREAMING entries that are not the service's current
								// item are reset to STOPPED. The current item then gets STREAMING,
								// PLAYING or PAUSED from the live player state.
								if (download && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										// Queue this item for download.
										activity.audioCacheService.downloadIfAbsent(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
											&& (!samePlaylist || !audioItemEquals)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && audioItemEquals) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the pinning rules are applied.
					max = playlist.size();
					for(i = 0;i < max; i++) {
						if (isCancelled()) break;
						item = playlist.getItem(i);
						if(item != null) {
							uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (!keepPinned || !activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepPinned && activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The Boolean result tells onPostExecute whether anything changed.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean flag = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && flag && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
