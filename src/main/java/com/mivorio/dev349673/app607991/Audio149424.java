/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, with
 * per-track caching through a bound AudioCacheService. The list is built straight from resource
 * arrays or, when those need expanding, is loaded, expanded and saved by the
 * Audio149424_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver turns into a
 * new list and a service hand-over. onStart binds both services and registers three receivers, and
 * onStop undoes each. Shuffle and repeat modes live in shared preferences and are pushed onto both
 * the local and the service's playlist. Ringtone actions pass a write-settings step, then a
 * storage permission step, before reaching SetRingtoneService.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev349673.app607991.Playlist.RepeatMode;
import com.mivorio.dev349673.app607991.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio149424 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Codes 1 to 3 serve twice: they are the runtime permission request codes, and
	 * onRequestPermissionsResult maps each back to a RingtoneManager type. Code 50 is the
	 * startActivityForResult code for the system write-settings screen, handled in
	 * onActivityResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1, NOTIFICATION_REQUEST_CODE = 2, ALARM_REQUEST_CODE = 3, WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Ids for the managed showDialog/onCreateDialog dialogs: 3 is the progress dialog shown while
	 * metadata is fetched, and 2 is the finished info dialog that replaces it.
	 */
	private static final int AUDIO_TRACK_INFO_DIALOG = 2;
	private static final int AUDIO_GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, and every item's own id
	 * is the track's position in the playlist, so together they name both the action and the
	 * track.
	 */
	private static final int TRACK_REF_MENU_GROUP = 6;
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int CACHE_MENU_GROUP = 11;
	private static final int DOWNLOAD_MENU_GROUP = 12;
	private static final int CANCEL_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_NOW_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int REWIND_MENU_GROUP = 18;
	private static final int DELETE_MENU_GROUP = 19;

	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set only when playerConnection connects and cleared in onDestroy. Binding completes some
	 * time after onStart, so nearly every use first checks it for null.
	 */
	private AudioService audioService;
	/**
	 * The text last passed to setTrackTitle. It is saved across recreation, and several paths
	 * compare it with the no_track string to decide whether a real title may be overwritten.
	 */
	private String statusText;
	/**
	 * The four view fields are looked up lazily by their setters and then reused; onStop nulls
	 * trackTitleView and seekBar so the next start looks them up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * cacheService is filled in by cacheConnection. The two flags pair each bindService with an
	 * unbindService in onStop, and syncTask is the reconciliation task started on each cache
	 * connection.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheSyncTask syncTask;

	/**
	 * Track-info dialog state. showingTrackInfo is true while the info dialog should be up,
	 * pendingTrackItem is the item whose metadata is being fetched, and the trackInfo strings fill
	 * the dialog; all of them survive recreation through the saved bundle.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Holds the uri of the last live stream whose metadata lookup returned nothing, so a repeat
	 * request for it skips the network task. Volatile because the metadata listener writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * One Toast is reused by showToast, so a quick series of messages replaces the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * refreshItem is the refresh menu entry while the menu shows it, else null. needRefresh
	 * decides whether that entry is kept, and progressRunning records a spinner that is running or
	 * waiting for the menu to exist.
	 */
	private MenuItem refreshItem;
	private boolean needRefresh;
	private boolean progressRunning;
	/**
	 * restartPending asks refreshList or the service connection to play track 0. autoPlayTrack
	 * comes from the launching intent; -1 means none, and it is reset to -1 once used.
	 */
	private boolean restartPending;
	private int autoPlayTrack = -1;

	/**
	 * True when the track resource arrays need expanding through the manager service. It then
	 * decides whether the list is loaded, refreshed and saved through that service or built
	 * directly from resources.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * These starting values are used until applyTheme resolves real colors from the toolbar theme
	 * or from the toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound turns true once the connection arrives; bindRequested turns true as soon as
	 * bindService is called. onStop unbinds when either is set, so a bind still waiting for its
	 * connection is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private Playlist playlist;
	/**
	 * These flags gate which context menu entries are added and whether share is a toolbar action
	 * or is removed from the menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Each tick flips the current-time view between visible and invisible, which makes the time
	 * blink while playback is paused. stopTimeBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) return;
			currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
			blinkState = !blinkState;
		}
	});
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Polls the service for its position and reposts itself every 1000 ms, but only while the
	 * service reports playing; once paused or stopped, the chain ends until updateControls posts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, so the time text falls back to
				// 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	int themeId = -1;
	private CacheApi pendingCacheTask;

	private int pendingRequestCode = -1;
	private int pendingSettingType = -1;
	private int displayRotation = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Gives "audio_event": the lowercased screen type plus a fixed suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio149424_activity_title);
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts. Any type other than the three
	 * handled throws IllegalArgumentException, so callers pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Reports the outcome of SetRingtoneService as a long toast. When the type extra is missing,
	 * the success message names the ringtone type.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)) {
				int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Toast.makeText(context, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Reacts only while the service plays this screen's playlist, so broadcasts about another
	 * playlist leave these controls as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,	Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
					intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
					// The state extra must hold an exact PlaybackState name; Enum.valueOf throws
					// for null or unknown text.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Playing refreshes every control from the service, shows the pause button and
					// stops any blink.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// The seek bar field may have been cleared by onStop, so it is looked up again
					// before being reset to zero.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is blanked unless it already reads no_track, which keeps that
						// placeholder in view after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button at once,
					// with the position back at 0:00 until playback reports progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
					}
					// Every state change redraws the whole list so each row's playback indicator
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				} else if ("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
					// A null or empty text shows no_track. A real text that arrives while the
					// service is stopped blanks the title instead, unless no_track is already
					// shown.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState state = audioService.getPlaybackState();
							if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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
	 * True only when a service is bound, both playlists exist and Playlist.isSameAs matches them;
	 * most service-driven UI updates are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Receives answers from the playlist manager service: a loaded or expanded list replaces the
	 * current one, a missing saved list starts an expansion, and an expansion error ends the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,	Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service takes the new list only when it
				// has none or holds one that matches the old local list, so another screen's
				// playback is not taken over.
				boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read before the field changes, so when no preference is stored
				// they fall back to the old list's modes rather than the loaded one's.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistLocal = Audio149424_PlaylistManager.getLoadedPlaylist();
				if (playlistLocal != null) {
					playlist = playlistLocal;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Also hands the new list to the service and carries over its current track
					// and playback state.
					applyRandomPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back here, whereas the expanded branch below
					// skips this because the expand request already sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is rebuilt by expansion, which also starts
				// the spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistLocal = Audio149424_PlaylistManager.getLoadedPlaylist();
				if (playlistLocal != null) {
					playlist = playlistLocal;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyRandomPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager had no list to hand over.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the statusText field. The status extra must be an
				// exact PlaylistStatus name, and only ERROR_EXPANDING changes anything here.
				String statusText = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Sets up the controls and list, restores dialog and spinner state from a saved bundle, then
	 * either asks the manager service for the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio149424_activity_title);
		// The controls layout is inflated into the stub; with View.NO_ID the inflated root keeps
		// the id from its own layout, which onToolbarSwatchReady later looks up.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons go into fields so updatePlayPauseButtons can reuse them; this
		// activity is the click listener for every control, and onClick dispatches on the view id.
		final ImageButton play = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
		playButton = play;
		if (play != null) {
			play.setOnClickListener(this); 
		}
		final ImageButton pause = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
		pauseButton = pause;
		if (pause != null) {
			pause.setOnClickListener(this);
		}
		final ImageButton prev = (ImageButton) findViewById(R.id.prev); 
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton) findViewById(R.id.next); 
		if (next != null) {
			next.setOnClickListener(this);
		}
    	final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		shuffleIndicator.setOnClickListener(this);
    	}
    	final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		repeatIndicator.setOnClickListener(this);
    	}
		// The recycler is taken as present in audio_main; several later paths call getAdapter on
		// it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// A theme id already set is kept; otherwise it is read once from AppInfo.
		if (themeId == -1) {
			themeId = AppInfo.getThemeId(this);
		}
		boolean gettingTrackInfo = false;
		// A non-null saved pendingTrackItem means a metadata fetch was in flight, and
		// gettingTrackInfo then changes the playlist load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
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

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The track to auto-play comes from the launching intent, -1 when absent; it is used when
		// the service connects or when the list is refreshed.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		restartPending = false;
		// When the manager is not already loading, the expandable check decides the path; while it
		// is loading, its result arrives later through the receiver.
		if (!Audio149424_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio149424_track_types, R.array.Audio149424_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Example: a fresh launch passes DAY_IN_MILLIS (86,400,000 ms) as the maximum age,
				// while a recreation with the info dialog open or its fetch pending passes 0.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built here straight from the four resource arrays, with
				// the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio149424/playlist_9";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio149424_track_files, R.array.Audio149424_track_titles, R.array.Audio149424_track_descriptions, R.array.Audio149424_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// Expandable is recomputed only on a fresh start; after recreation the saved flags are
			// kept. An expansion in progress shows the spinner, which waits for the menu if
			// needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio149424_track_types, R.array.Audio149424_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio149424_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyTheme resolve the colors from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Asks the manager service to save the current playlist to Audio149424_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.action.SAVE", null, this, Audio149424_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149424_playlist.json");
		// The list is put into the manager's static slot before startService, so it is already in
		// place when the save intent is handled.
		Audio149424_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the manager service to load Audio149424_playlist.json with the given maximum age;
	 * PlaylistManagerReceiver handles the loaded or not-loaded answer.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.action.LOAD", null, this, Audio149424_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149424_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Requests a rebuild of the playlist from the resource arrays by the manager service, with the
	 * file saved afterwards, and starts the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio149424_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio149424/playlist_9";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The slot is seeded with a list built from the key and modes alone; the resource ids
		// travel in the intent extras instead.
		Audio149424_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID", R.array.Audio149424_track_files);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio149424_track_titles);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio149424_track_descriptions);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio149424_track_types);
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149424_playlist.json");
		intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Builds the options menu: share becomes an always-shown action or is removed, refresh is kept
	 * only for lists that need refreshing, and a spinner requested before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		// refreshItem is captured here because startRefreshSpinner can only expand an item that
		// exists; without it the pending flag is kept for the next menu build.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Shows the progress on the refresh item, or remembers to do so once the menu exists.
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressRunning = pending;
	}

	/**
	 * Collapses the refresh action if present and clears the pending flag, so a later
	 * onCreateOptionsMenu does not restart it.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * Handles toolbar and overflow items; an item is passed to the superclass only when it was not
	 * handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This entry always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Share text: the service's now-playing text inside listening_to, then a space and the uri
		// when the item is remote. Example: "Song" on a remote uri u gives listening_to("Song")
		// followed by " u".
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, currentTrack);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no track loaded in the service, the playlist's selected item is described
				// instead.
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			// When nothing could be described, the text names the app itself.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}
		// The scroll position is saved first so refreshList can restore it once the expanded list
		// arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs before each display of the menu, checking the radio items that match the stored shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subItem = modeItem.getSubMenu();
			if (subItem != null) {
				ShuffleMode mode = getShuffleMode();
				int resId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = subItem.findItem(resId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subItem = repeatItem.getSubMenu();
			if (subItem != null) {
				RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem checkItem = subItem.findItem(resId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		} 
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, stores it under
	 * PLAYLIST_MODE and shows the message when it is non-empty; menu callers pass null, so they
	 * show no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled on its own only when it is not holding the same
				// tracks as the local list.
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so the mode is stored before getShuffleMode reads it again.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local list, updates the indicator and stores the
	 * mode under REPEAT_MODE; a toast follows only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Tints the shuffle button: primary color when shuffling, accent color otherwise. The shuffle
     * case keeps whatever drawable is already set, while the other cases set the shuffle icon
     * first.
     */
    private void updateShuffleIndicator(ShuffleMode shuffle) {
    	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		int resId = R.drawable.ic_shuffle_black_24dp;
			switch (shuffle) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(resId));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(resId));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
    	}

    }

    /**
     * Chooses the repeat icon and tint: the repeat-one icon for ONE_TRACK, the plain repeat icon
     * otherwise, with primary color when repeating and accent color when off.
     */
    private void updateRepeatIndicator(RepeatMode repeat) {
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		int resId;
			switch (repeat) {
			case OFF:
				resId = R.drawable.ic_repeat_black_24dp;
				repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				resId = R.drawable.ic_repeat_one_black_24dp;
				repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				resId = R.drawable.ic_repeat_black_24dp;
				repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				resId = R.drawable.ic_repeat_black_24dp;
				repeatIndicator.setImageDrawable(getResources().getDrawable(resId));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
    	}

    }

	/**
	 * Resolves primary and accent colors and tints every control with them.
	 */
	private void applyTheme(int newPrimaryColor) {
    	// -1 means take the primary color from the toolbar theme; if that theme attribute resolves
    	// to 0, the previous primaryColor is kept.
    	if (newPrimaryColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				newPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = newPrimaryColor;
			}
    	} else {
    		primaryColor = newPrimaryColor;
    	}
		// The accent color starts equal to the primary color and is replaced by the themed
		// secondary color whenever a toolbar theme exists.
		accentColor = primaryColor;
		final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
    	// Buttons, title and time texts take the primary color; the two mode indicators take the
    	// accent color until their own update methods retint them.
    	final ImageView play = (ImageView) findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView pause = (ImageView) findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	final TextView titleView = (TextView) findViewById(R.id.track_title);
    	if (titleView != null) {
    		titleView.setTextColor(primaryColor);
    	}
    	final TextView currentTime = (TextView) findViewById(R.id.time_current);
    	if (currentTime != null) {
    		currentTime.setTextColor(primaryColor);
    	}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
    	final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
    		shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
    		repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	final TextView totalTime = (TextView) findViewById(R.id.time_total);
    	if (totalTime != null) {
    		totalTime.setTextColor(primaryColor);
    	}
    }

    /**
     * Keeps exactly one of play and pause visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	// A playing flag is ignored unless the service plays this screen's list, so playback of
    	// another list still shows the play button here.
    	playing = playing && isPlayingCurrentPlaylist();
		final ImageButton play = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
    	playButton = play;
    	if (play != null) {
    		if (playing) {
    			play.setVisibility(View.GONE);
    		} else {
    			play.setVisibility(View.VISIBLE);
    		}
    	}
		final ImageButton pause = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
    	pauseButton = pause;
    	if (pause != null) {
    		if (playing) {
    			pause.setVisibility(View.VISIBLE);
    		} else {
    			pause.setVisibility(View.GONE);
    		}
    	}
	}

	/**
	 * Example: title "Song", artist "A", year "1999", a playable URL u: the result is "Song (A,
	 * 1999) u" inside the listening_to text. Without a title only the URL is used, and a null item
	 * returns an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String nowPlaying = audioItem.title;
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: with only album "B" and year "2001" the suffix is " (B, 2001)"; with
				// none of artist, album or year no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", ";
							nowPlaying += album;
						}
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", ";
							nowPlaying += year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Only remote items get their uri appended; local items stay title-only.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
				result = nowPlaying;
			} else {
				// With no title, the uri alone is used when it is non-empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		// An empty result stays empty rather than becoming an empty listening_to sentence, so
		// callers can test its length.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Before Android M no runtime grant is needed to change system settings; from M on,
     * Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

    /**
     * First step of the ringtone chain. The request code and track are stored in fields so
     * onActivityResult can resume after the system settings screen returns; declining or
     * cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNum) {
    	pendingRequestCode = requestCode;
    	pendingSettingType = trackNum;
		final DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
                	// The system screen opens for this package, and its return is handled with
                	// WRITE_SETTINGS_REQUEST_CODE.
                	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
            		break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	        default:
    	        	pendingRequestCode = -1;
    	        	pendingSettingType = -1;
    				break;
    			}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
        		pendingRequestCode = -1;
        		pendingSettingType = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), rationaleListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart through the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String rationale, final DialogInterface.OnClickListener rationaleListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * After the settings screen closes, the grant is checked directly with canWriteSettings rather
     * than from resultCode, and on success the chain moves on to the storage permission step with
     * the stored values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case WRITE_SETTINGS_REQUEST_CODE:
    		if (canWriteSettings()) {
        		if (pendingRequestCode != -1 && pendingSettingType != -1) {
		    		requestRingtonePermission(pendingRequestCode, pendingSettingType);
        		}
    		} else {
	        	pendingRequestCode = -1;
	        	pendingSettingType = -1;
    		}
    		break;
    	default:
    		break;
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	/**
	 * Second step of the ringtone chain: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
	 * setRingtone. When the permission is missing, the answer arrives in
	 * onRequestPermissionsResult under requestCode.
	 */
	private void requestRingtonePermission(int requestCode, int trackNum) {
    	pendingRequestCode = requestCode;
    	pendingSettingType = trackNum;
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the dialog explains first and asks
			// only after the user taps OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        final DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
		        	@Override
	    			public void onClick(DialogInterface dialog, int which) {
	        			switch (which) {
	        			case DialogInterface.BUTTON_POSITIVE:
	        				// The stored field is read here because the listener runs later, when
	        				// the dialog is answered.
	        				ActivityCompat.requestPermissions(Audio149424.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
	        				break;
	        	        case DialogInterface.BUTTON_NEGATIVE:
	        	        default:
	        	        	pendingRequestCode = -1;
	        	        	pendingSettingType = -1;
	        				break;
	        			}
	    			}
	    		};
	    		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
		        		pendingRequestCode = -1;
		        		pendingSettingType = -1;
	    			}
	    		};
	    		showPermissionDialog(getString(R.string.file_save_permission_request), rationaleListener, cancelListener);
		    } else {
		        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		    }
		} else {
			// Already granted: the request code picks the ringtone type directly, and the pending
			// values are cleared since no callback will follow.
			switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				setRingtone(trackNum, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setRingtone(trackNum, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setRingtone(trackNum, RingtoneManager.TYPE_ALARM);
				break;
			}
        	pendingRequestCode = -1;
        	pendingSettingType = -1;
		}
	}

    /**
     * Finishes a storage permission request: a grant sets the sound for the track stored in
     * pendingSettingType.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch(requestCode) {
    	case RINGTONE_REQUEST_CODE: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(pendingSettingType, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
    	}
    	case NOTIFICATION_REQUEST_CODE: {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(pendingSettingType, RingtoneManager.TYPE_NOTIFICATION);
	        }
	        break;
    	}
    	case ALARM_REQUEST_CODE: {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setRingtone(pendingSettingType, RingtoneManager.TYPE_ALARM);
	        }
	        break;
    	}
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		break;
    	}
        // The pending values are cleared on every path, including codes handled by the superclass.
        pendingRequestCode = -1;
    	pendingSettingType = -1;
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound once
     * storage is mounted; the outcome comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackNum, int ringtoneType) {
    	if (isStorageMounted()) {
    		AudioItem audioItem = null;
			if (playlist != null) {
				// An invalid index leaves the item null and leads to the could-not-get-item toast
				// below.
				if (playlist.isValidIndex(trackNum)) {
					audioItem = playlist.getItem(trackNum);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem != null) {
				// Live streams cannot become ringtones, so they are refused with a toast.
				if (audioItem.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					boolean hasTel = hasTelephony();
					// Without telephony only the ringtone type is refused; notification and alarm
					// sounds are still allowed.
					if (!hasTel && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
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
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Carries out a context menu action on the track whose position is the item id. Every group
	 * handled here returns true, even when a guard stopped the action; unknown groups and an id of
	 * -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneMenuEnabled) {
					// With write-settings already allowed the chain goes straight to the storage
					// step; otherwise it starts with the settings screen.
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_REQUEST_CODE, menuId);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, menuId);
					}
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_REQUEST_CODE, menuId);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, menuId);
					}
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_REQUEST_CODE, menuId);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, menuId);
					}
				}
				break;
			case SHARE_MENU_GROUP:
			    if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(menuId);
						if (item1 != null) {
							String title = buildNowPlayingText(item1);
							// When the item has neither title nor uri, the shared text names the
							// app instead.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
                }
				break;
			// Downloads the track and arranges for it to play once the download ends, by giving
			// the cache service a PendingIntent that starts AudioService with this track and
			// playlist.
			case CACHE_MENU_GROUP: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(menuId);
					if (item1 != null && item1.isDownloadable()) {
						if (!item1.source.isLive()) {
							// Distinct request codes keep each PendingIntent separate, because
							// PendingIntents that differ only in extras are treated as the same
							// one.
							int downloadRequestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = item1.title;

							Intent autoPlayIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", menuId);
							autoPlayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								autoPlayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX", Audio149424_PlaylistManager.getKeyPrefix());
							if (itemTitle != null && !itemTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", itemTitle);
							}
							// A second PendingIntent that reloads the saved playlist file travels
							// with the play intent.
							Intent loadIntent = Audio149424_PlaylistManager.createLoadIntent(this, "Audio149424_playlist.json");
							autoPlayIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent downloadIntent = PendingIntent.getService(this, downloadRequestCode, autoPlayIntent, 0);
							if (downloadIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY set carries the same data.
								if (cacheService != null) {
									cacheService.download(item1.uri, false, true, downloadIntent);
								} else {
									Intent serviceIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item1.uri);
									serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT", downloadIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;	
			}
			// Plain download without autoplay; live sources and items that are not downloadable
			// are ignored.
			case DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(menuId);
					if (item1 != null && item1.isDownloadable()) {
						if (!item1.source.isLive()) {
							if (cacheService != null) {
								cacheService.downloadIfAbsent(item1.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item1.uri);
								serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback.
			case CANCEL_MENU_GROUP:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem item1 = playlist.getItem(menuId);
						if (item1 != null) {
							cacheService.cancelDownload(item1.uri);
						}
					}
				}
				break;
			case DELETE_MENU_GROUP:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(menuId);
					if (item1 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item1.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", item1.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Both play entries start the chosen track immediately.
			case PLAY_MENU_GROUP:
			case PLAY_NOW_MENU_GROUP:
				playTrack(menuId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this row is the current track of the list the service
			// is playing; auto start is turned off first.
			case PAUSE_MENU_GROUP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_MENU_GROUP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Rewind seeks the current track to 0; every rewound row also has its cached size
			// reset to 0 when the cache service is bound. The list is redrawn only if something
			// changed.
			case REWIND_MENU_GROUP:
				if (audioService != null && playlist != null) {
					boolean rewind = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(menuId), 0);
						}
						rewind = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(menuId), 0);
						rewind = true;
					}
					if (rewind) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The item is stored first, because onPrepareDialog reads pendingTrackItem to start
			// the metadata fetch.
			case TRACK_REF_MENU_GROUP: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(menuId);
					if (item1 != null) {
						pendingTrackItem = item1;
						showDialog(AUDIO_GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Builds the two managed dialogs; the system keeps each instance until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
        case AUDIO_GET_TRACK_INFO_DIALOG:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts the fetch and removes the dialog so the next request builds a
            // fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
	    				trackInfoTask.cancel(true);
	    				trackInfoTask = null;
	    				pendingTrackItem = null;
	    				removeDialog(AUDIO_GET_TRACK_INFO_DIALOG);
	    			}
				}
			});
            break;
        case AUDIO_TRACK_INFO_DIALOG:
        	// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        	// read its scroll position.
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

	/**
	 * Runs before each showing of a managed dialog, including restores after recreation: it fills
	 * the info dialog, or starts the fetch behind the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case AUDIO_TRACK_INFO_DIALOG:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleHeading = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleHeading != null) {
						// A missing or empty title shows the track_has_no_title text.
						titleHeading.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text are shown or hidden together,
					// depending on whether its string is non-empty.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout, once the restored
							// description has a height to scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() { 
									@Override
									public void run() { 
										scrollView.scrollTo(0, trackInfoScrollY); 
									} 
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Starts the metadata lookup for pendingTrackItem; every outcome removes the progress
		// dialog and then either shows the info dialog or a failure toast.
		case AUDIO_GET_TRACK_INFO_DIALOG:
			if (pendingTrackItem != null) {
				if (pendingTrackItem.source.isLive()) {
					// A live uri equal to lastBadHtml skips the network task and shows the dialog
					// at once with an empty stream section.
					if (isDifferentFromLastBad(pendingTrackItem.uri)) {
						final StreamMetadataListener callback = new StreamMetadataListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
								if (info != null) {
									onTrackInfo(null, info);
								} else {
									// A null result records this uri, so the next request for it
									// does not repeat the lookup.
									lastBadHtml = audioItem.uri;
									onError(null, null);
								}
							}

							// The item is captured when the listener is built, since
							// pendingTrackItem is cleared before the result is used.
							private AudioItem audioItem = pendingTrackItem;
							
							public void onTrackInfo(final String html, final ShoutcastInfo info) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, info);
										}
									});
								}
							}

							
							public void onError(String message, final Exception e) {
								pendingTrackItem = null;
					        	trackInfoTask = null;
					        	if (e != null) {
					        		e.printStackTrace();
					        	}
								if (handler != null) {
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											removeDialog(AUDIO_GET_TRACK_INFO_DIALOG);
											showToast(getString(R.string.unable_to_get_track_info));
										}
									});
								}
							}
						};
						trackInfoTask = new StreamMetadataTask(callback);
						trackInfoTask.execute(pendingTrackItem.uri);
					} else {
						showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
					}
				} else {
					// For files and assets only whether metadata arrived matters; the dialog is
					// then filled from the playlist item with an empty stream section.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(FileInfo info) {
							if (info != null) {
								onTrackInfo(null, ShoutcastInfo.empty());
							} else {
								onError(null, null);
							}
						}

						private AudioItem audioItem = pendingTrackItem;
						
						public void onTrackInfo(final String html, final ShoutcastInfo info) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, info);
									}
								});
							}
						}

						
						public void onError(String message, final Exception e) {
							pendingTrackItem = null;
				        	trackInfoTask = null;
				        	if (e != null) {
				        		e.printStackTrace();
				        	}
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										removeDialog(AUDIO_GET_TRACK_INFO_DIALOG);
										showToast(getString(R.string.unable_to_get_track_info));
									}
								});
							}
						}
					};
					// Assets are opened as folder/uri, with the folder defaulting to "Audio149424"
					// when there is no playlist; an IOException from openFd is reported like any
					// other failure.
					if (pendingTrackItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(callback);
						try {
							String filename = pendingTrackItem.uri;
							String folder = (playlist != null) ? playlist.folder : "Audio149424";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(AUDIO_GET_TRACK_INFO_DIALOG);
										showToast(getString(R.string.unable_to_get_track_info));
									}
								});
							}
						}
					} else {
						// Other non-live items are read by a file metadata task.
						trackInfoTask = new FileMetadataTask(callback);
						((FileMetadataTask) trackInfoTask).execute(pendingTrackItem.uri);
					}
				}
			} else {
				// With no pending item, for example after a recreation that lost it, the dialog is
				// dropped with the failure toast.
				if (handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							removeDialog(AUDIO_GET_TRACK_INFO_DIALOG);
							showToast(getString(R.string.unable_to_get_track_info));
						}
					});
				}
			}
			break;
		}
	}
    
    /**
     * True only for a non-null url that differs from the last stream that returned no metadata.
     */
    private boolean isDifferentFromLastBad(String url) {
    	boolean different = false;
    	different = url != null && !url.equals(lastBadHtml);
    	return different;
    }
    
    /**
     * Turns a finished lookup into the info dialog, clearing the fetch state first so a cancel
     * does nothing further.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    	trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(AUDIO_GET_TRACK_INFO_DIALOG);
					String title;
					String shoutcast;
					// ShoutcastInfo.empty() is compared by reference; only a different object adds
					// the stream lines.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						title = audioItem.title;
						shoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// Example: item "Station" with song "Tune" gives "Station", two line
						// separators, then "Tune"; an empty song title leaves just "Station".
						title = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
						StringBuilder sb = new StringBuilder();
						// Stream lines: online or offline status, then current and unique
						// listeners, peak, maximum and bitrate, separated by line separators.
						sb.append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newline);
						sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
						sb.append(newline);
						sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
						shoutcast = sb.toString();
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blank here; the description comes from the
					// playlist item and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_TRACK_INFO_DIALOG);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
    }
    
    /**
     * Ignores null or empty text and reuses one Toast, creating it on first use.
     */
    private void showToast(String text) {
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
	 * Saves the dialog and status state under the same keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when a fetch is in progress, so onCreate sees null
		// otherwise.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Stops an unfinished metadata fetch and drops the service reference; the unbinding itself
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * On return to this screen an expandable list is brought up to date: EXPANDED status expands
	 * again, SAVED reloads a copy at most one day old, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio149424_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so restoreListPosition can return to it
		// later.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds both services and registers the three local receivers, each guarded so a second
	 * onStart without onStop does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is asynchronous: audioService stays null until playerConnection fires, so
		// updateControls at the end shows the idle state first.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// The filter also lists TRACK_CHANGED, which AudioServiceReceiver has no branch for.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev349673.app607991.Audio149424.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the controls as they stand before the service connects; the connection callback
		// calls this again.
		updateControls();
	}

	/**
	 * External storage counts as usable only in the MEDIA_MOUNTED state.
	 */
	private static boolean isStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Syncs the seek bar, times, title and buttons with the service.
     */
    private void updateControls() {
    	// The seek bar is looked up again on every call, which refills the field onStop cleared.
    	final SeekBar seekbar = this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekbar != null) {
    		// With no service, or one playing another list, everything returns to the idle state:
    		// bar disabled, both times 0:00, title no_track.
    		if (audioService == null || !isPlayingCurrentPlaylist()) {
    			seekbar.setEnabled(false);
    			seekbar.setProgress(0);
	    		updatePlayPauseButtons(false);
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));
    			stopTimeBlink();
    			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    			return;
    		} 
    		seekbar.setEnabled(true);
    		if (audioService.hasTrack()) {
    			seekbar.setMax(audioService.getDuration());
    			// The title is taken from the service only when nothing meaningful is shown yet,
    			// so an error message stays visible.
    			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			int position = audioService.getPosition();
    			if (position != -1) {
    				seekbar.setProgress(position);
    				setCurrentTimeText(TimeFormatter.format(position));
    			} else {
    				seekbar.setProgress(0);
    				setCurrentTimeText("0:00");
    			}
    			int duration = audioService.getDuration();
    			setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
    			// Progress polling starts only while playing; progressUpdater keeps itself going
    			// from there.
    			if (audioService.isPlaying()) {
    				seekbar.postDelayed(progressUpdater, 1000);
    			}
    		} else {
    			seekbar.setProgress(0);
    		}
    		// Only drags by the user seek, and only while the service plays this list;
    		// programmatic setProgress calls pass fromUser false and are ignored.
    		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    			@Override 
    			public void onStartTrackingTouch(SeekBar seekBar) {
    			}

    			@Override 
    			public void onStopTrackingTouch(SeekBar seekBar) {
    			}

    			@Override 
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
    				if (fromUser && audioService != null) {
    					if (isPlayingCurrentPlaylist()) {
    						audioService.seekTo(progress);
    					}
    					setCurrentTimeText(TimeFormatter.format(progress));
    				}
    			}

    		});
    		updatePlayPauseButtons(audioService.isPlaying());
    	}

    }

	/**
	 * Saves an expandable list unless a save is already running, cancels the sync task, unbinds
	 * both services and unregisters the receivers registered in onStart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio149424_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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
		// The view fields are dropped so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
		// The blink restarts from onServiceConnected when the screen starts again while paused.
		stopTimeBlink();
		stopRefreshSpinner();
	}

	/**
	 * Colors the controls bar with the toolbar swatch when one is given, then retints controls
	 * with the text color; a text color of -1 makes applyTheme resolve colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	/**
	 * Modes are kept in a named preferences file, while the list position uses this activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Missing keys default to OFF; a stored text that is not a RepeatMode name makes valueOf
	 * throw.
	 */
	private RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

	/**
	 * Missing keys default to SEQUENTIAL; a stored text that is not a ShuffleMode name makes
	 * valueOf throw.
	 */
	private ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
	/**
	 * The stored mode wins; only a null load falls back to the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, ending at OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void applyRandomPlaylist(Playlist playlist1) {
		if (audioService != null && playlist1 != null) {
			Playlist playlist2 = audioService.getPlaylist();
			if (playlist2 != null) {
				Playlist.verifyState();
				// When the service's list already matches the local list, its selection is left
				// alone.
				if (!playlist2.matches(playlist)) {
					// A list unrelated to the new one stops the hand-over, so another playlist
					// keeps playing untouched.
					if (!playlist2.isSameAs(playlist1)) {
						return;
					}
					int selectedIndex = playlist2.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item; otherwise the new list is searched by item, then by uri. Example: an
					// item at index 4 of the old list found at index 2 of the new list selects 2.
					if (selectedIndex == -1 || !AudioItem.areSame(playlist2.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectedIndex = playlist1.indexOf(currentItem);
							if (selectedIndex == -1) {
								selectedIndex = playlist1.indexOfUri(currentItem.uri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					// An index that is not valid leaves the new list's own selection unchanged.
					if (playlist1.isValidIndex(selectedIndex)) {
						playlist1.setCurrentIndex(selectedIndex);
					}
				}
				// The new list takes the service's playback state so the rows show the right
				// indicator.
				playlist1.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist1);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Scrolls to the first row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int start = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(start);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * this activity's preferences.
	 */
	private void saveListPosition() {
		LinearLayoutManager lm = layoutManager;
		if (lm != null) {
			// -1 means no row is fully visible, and it is stored as 0.
			int start = lm.findFirstCompletelyVisibleItemPosition();
			if (start == -1) {
				start = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", start);
					Playlist playlist1 = playlist;
					if (playlist1 != null) {
						editor.putString("playerState", playlist1.playbackState.name());
						editor.putInt("currentTrack", playlist1.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist and the player off the main thread, then redraws
	 * the list when any record changed. owner must be set before execute; each loop checks
	 * isCancelled, so onStop's cancel ends it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio149424 owner;

		@Override
		protected final Object doInBackground(Object... arg0) {
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean changed = false;
			if (playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (audioService != null) {
					// playing tells whether the service holds this list; only then can a row be
					// the service's current item.
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int maxCount = playlist.size();
					for (int i = 0; i < maxCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A pinned entry whose file is gone loses its pin; a downloaded
								// entry with its file is pinned, and without it returns to NONE.
								if (cacheItem.pinned) {
									boolean cacheExists = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!cacheExists) {
										owner.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// The file counts only when caching is enabled and the entry
									// has a non-empty file name that exists on disk.
									boolean cacheExists = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (cacheExists) {
										owner.cacheService.setItemPinned(uri, true);
									} else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto download is on and
								// the source is downloadable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										owner.cacheService.downloadIfAbsent(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// An entry still marked playing or streaming that is not the
									// current item is set to STOPPED.
									if (!playing || !isCurrentItem) {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's entry mirrors the player: STREAMING or PLAYING
							// while it plays, PAUSED when it is paused.
							if (playing && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the pin and downloaded checks run.
					int maxCount = playlist.size();
					for (int i = 0; i < maxCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.pinned) {
									boolean cacheExists = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (!cacheExists) {
										owner.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if (cacheExists) {
										owner.cacheService.setItemPinned(uri, true);
									} else {
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object objResult) {
			Boolean result = (Boolean) objResult;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && result) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Does nothing until the time view is known; otherwise stops the blink and leaves the text
	 * visible so it cannot stay hidden.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The setters reuse the cached view and look it up only when the field is null, for example
	 * after onStop.
	 */
	private void setCurrentTimeText(String time) {
		final TextView timeView = currentTimeView != null ? currentTimeView : (TextView) findViewById(R.id.time_current);
    	currentTimeView = timeView;
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		final TextView timeView = totalTimeView != null ? totalTimeView : (TextView) findViewById(R.id.time_total);
    	totalTimeView = timeView;
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the text still reaches the
		// saved state.
		statusText = title;
		final TextView titleView = trackTitleView != null ? trackTitleView : (TextView) findViewById(R.id.track_title);
    	trackTitleView = titleView;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    /**
     * Receives the bound AudioService, refreshes the controls, resumes the blink when paused, and
     * reconciles the service's playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override 
    	public void onServiceConnected(ComponentName name, IBinder binder) { 
            // The binder holds a reference that can give null, so later steps test the result
            // before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get(); 
            serviceBound = true;
            updateControls();
            if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
            if (playlist != null && audioService != null) {
            	Playlist audioServicePlaylist = audioService.getPlaylist();
            	// A service with no list, or an empty one, simply takes this screen's list without
            	// auto start.
            	if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
            		audioService.startIndex = 0;
            		audioService.setAutoStart(false);
            	} else if (playlist.isSameAs(audioServicePlaylist)) {
					// A service already playing this list keeps its own instance, and the screen
					// and adapter adopt it so both share the selection and state.
					playlist = audioServicePlaylist;
		            audioService.startIndex = 0;
		            audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
            	if (autoPlayTrack >= 0) {
					// Start playback from a specified track, unless the player already holds this
					// list and is not stopped.
					if (audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					restartPending = false;
				} else if (restartPending) {
					// A pending restart plays from the first track.
					playTrack(0);
					restartPending = false;
				}
            }
            // The indicators are refreshed because the fallback modes may now come from the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
    	} 

    	@Override 
    	public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared.
            serviceBound = false;
    	} 
    };

    /**
     * Receives the bound cache service, points it at its data files and starts a sync of the cache
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override 
    	public void onServiceConnected(ComponentName name, IBinder binder) { 
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get(); 
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio149424_cache.dat");
            // A new sync task runs on every cache connection; onStop cancels the previous one.
            syncTask = new CacheSyncTask();
            syncTask.owner = Audio149424.this;
            syncTask.execute();
    	} 

    	@Override 
    	public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
    	} 
    };

    /**
     * Selects a track and asks the service to play it; nothing happens without an adapter item at
     * that index or without a service.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter, not the playlist, supplies the item, so the index must be valid for the
		// list currently shown.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
	        startService(intent);
	        // The cached title view is dropped so the next title update looks it up again.
	        trackTitleView = null;
			// When the connection has gone, the play intent also serves to bind again; otherwise
			// the controls refresh at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		} 
	}

	/**
	 * Handles the control buttons by view id.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view != null) {
			switch (view.getId()) {
			// Play hands this list to the service and plays its selected index, or 0 without a
			// playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
			        int trackIndex;
	        		if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
			        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			        intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        startService(intent);
				}
				break;
			// Previous and next go through the service while it plays this list; otherwise only
			// the local selection moves and the list is redrawn.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			case R.id.indicator_shuffle:
        		final ShuffleMode shuffle = getShuffleMode();
        		final String message;
        		if (shuffle == ShuffleMode.SEQUENTIAL) {
	    			message = getString(R.string.audio_shuffle_is_on);
	    			setShuffleMode(ShuffleMode.SHUFFLE, message);
    			} else {
	    			message = getString(R.string.audio_shuffle_is_off);
	    			setShuffleMode(ShuffleMode.SEQUENTIAL, message);
    			}
				break;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			case R.id.indicator_repeat:
	    		RepeatMode repeat = getRepeatMode();
	    		switch (repeat) {
	    		case OFF:
	    			setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    			break;
	    		case ONE_TRACK:
	    			setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    			break;
	    		case ALL_TRACKS:
	    			setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	    			break;
	    		default:
	    			break;
	    		}
	    		break;
    		default:
    			break;
			}
		}
	}

	/**
	 * Reports telephony unless the device gives PHONE_TYPE_NONE; with no TelephonyManager at all
	 * it reports true.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row; every entry uses the row position as its item id,
	 * which onContextItemSelected reads as the track index.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Track info is offered only when the row holds an item.
					menu.add(TRACK_REF_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs telephony, matching the check in setRingtone.
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * Puts the current playlist into the adapter, restores the scroll position and, with a service
	 * bound, handles a pending auto-play or restart.
	 */
	private void refreshList() {
		final RecyclerView listView = recyclerView;
		if (listView == null) {
			return;
		}
		// The first call creates the adapter; later calls only swap its playlist, which keeps the
		// adapter instance.
		if (listView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio149424));
		} else {
			PlaylistAdapter bindingAdapter = (PlaylistAdapter) listView.getAdapter();
			if (bindingAdapter != null) {
				bindingAdapter.setPlaylist(playlist);
			}			
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Example: autoPlayTrack 3 with the service paused on this same list does not play,
			// but autoPlayTrack is still reset to -1.
			int trackOffset = autoPlayTrack;
			if (trackOffset >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different list.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (restartPending) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// restartPending is cleared only here with a service bound; without one it waits for
			// the service connection.
			restartPending = false;
		}
	}
	
}
