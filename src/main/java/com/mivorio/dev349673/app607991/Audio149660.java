/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * drives playback through a bound AudioService, and keeps each row's download state in step with a
 * bound AudioCacheService. onCreate either builds the playlist from resource arrays or asks a
 * playlist manager service to load or expand it. onStart binds both services and registers local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters. The playlist field,
 * the service reference, autoPlayIndex and reloadPending are shared by refreshPlaylistView,
 * onServiceConnected and the receivers; because the service connection and the playlist broadcasts
 * can arrive in either order, each of them checks the other's state before acting. Row context
 * menus set system sounds after a permission round trip, share text, fetch track metadata into
 * dialogs and control downloads, while shuffle and repeat modes persist in shared preferences and
 * are pushed to both the local and the service playlist.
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

/**
 * onCreate registers this as the click listener for the transport buttons, and refreshPlaylistView
 * passes it as both row listeners to PlaylistAdapter. Row taps and long presses therefore come
 * back through onItemClick and onCreateContextMenu.
 */
public class Audio149660 extends MivorioActivity
                       implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                  PlaylistAdapter.ContextMenuListener{

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether a parent
     * screen can be reached, passing this activity and the string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getThemeId. It is later passed to
     * AppInfo.getAppName when share text has to fall back to the app name.
     */
    int themeColor = -1;  // Theme color

    /**
     * ARGB white with partial alpha as a starting value. applyThemeColors overwrites it and tints
     * play, pause, previous, next and the time and title texts with it, and the shuffle and repeat
     * indicators use it to show an active mode.
     */
    private int primaryColor = 0xDFFFFFFF;      // Primary text color
    /**
     * Starts equal to primaryColor. applyThemeColors derives it from the toolbar theme's secondary
     * color, and the indicators use it for the inactive state, e.g. repeat OFF or shuffle
     * SEQUENTIAL.
     */
    private int accentColor = 0xDFFFFFFF;       // Control/highlight color
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed in only
     * one of the two places silently loses that value on recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key for the parcelled trackInfoItem. It is written only while a metadata lookup is pending,
     * so finding it on restore tells onCreate that a lookup was interrupted and makes it reload
     * the playlist with a maximum age of zero.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Key under which lastBadHtml survives recreation, so a stream whose metadata lookup failed is
     * not queried again after a rotation.
     */
    private static final String LAST_BAD_HTML_PAGE = "LastBad7Html";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is passed to the playlist manager as the
     * maximum age when the saved playlist is loaded in onCreate and onRestart.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MSECS = 86400000L;

    /**
     * Codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult. When the
     * permission is already held, checkRingtonePermission also switches on them to choose
     * ringtone, notification or alarm.
     */
    private static final int REQUEST_PERMISSIONS_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It must
     * differ from the three permission codes, because the results are told apart only by this
     * number.
     */
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;
    /**
     * Pending request code and the playlist index it applies to, kept across the asynchronous
     * permission dialogs. -1 in both means nothing is pending, and every outcome path resets them
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionAction = -1;

    /**
     * Ids for the managed dialogs. showDialog creates them through onCreateDialog and fills them
     * in onPrepareDialog, and removeDialog discards them so that the next showDialog builds them
     * again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused toast, so a new message replaces the text of one still showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int lastRotation = -1;          // Display rotation
    /**
     * Uri of the last stream whose metadata lookup came back null; isDifferentFromLast compares
     * against it to skip repeating that lookup. volatile because the lookup callback writes it,
     * and volatile makes a write from any thread visible to later reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so between onStop and the next
     * connection it can still hold the previous instance. Nearly every user checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once connected. serviceBinding is true from the bindService call
     * until onStop, and together the two keep onStart and playTrack from binding a second time
     * while a bind is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The cache service fields mirror the audio ones. cacheBindRequested stops onStart from
     * binding twice before the connection arrives, and onStop unbinds if either flag is set.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi cacheHandler;

    /**
     * Track info shown in TRACK_INFO_DIALOG. showTrackInfo fills it for streams and gotMetadata
     * for files, onPrepareDialog renders it, and onSaveInstanceState saves it so the dialog comes
     * back with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Non-null only while a metadata lookup for this item is pending. GET_TRACK_INFO_DIALOG reads
     * it to start the lookup, and every completion, failure or cancel path clears it.
     */
    AudioItem trackInfoItem;

    /**
     * True from when new info is shown until the user presses OK or cancels the dialog;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Switches that decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the playlist comes from the playlist manager. onCreate decides it from the track
     * type and file arrays, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true the share item is pinned to the toolbar with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    // Layout controls
    protected LinearLayoutManager layoutManager;
    /**
     * Views are looked up lazily and cached. onStop and playTrack set titleView and seekBar to
     * null so that a recreated layout is found again rather than written to through old views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private View trackInfoView;

    /**
     * The activity's working playlist. onServiceConnected may swap it for the service's instance
     * when both hold the same list, so that both sides then share one current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Background cache reconciliation, started on each cache service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Copy of the last text given to setTitleText. It is kept even when the view is missing so
     * that it can be saved, and it is compared with the no_track string to decide whether a title
     * may be overwritten.
     */
    private String statusText;
    /**
     * Refresh menu item, non-null only while needRefresh is set; showRefreshSpinner expands its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item is offered at all; onCreate sets it from the expandable check.
     */
    private boolean needRefresh;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * When set, the first track is started once a playlist and the service are both available;
     * refreshPlaylistView and onServiceConnected each clear it after acting.
     */
    private boolean reloadPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Created on the UI thread along with the activity, so Runnables posted to it run on the UI
     * thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, by whichever of refreshPlaylistView and onServiceConnected first has both a
     * playlist and the service.
     */
    private int autoPlayIndex = -1;         // Index of track to play automatically

    /**
     * Each tick flips the current time label between visible and invisible, starting with
     * invisible because blinkVisible begins false. The blink starts when the player pauses and
     * stops in resetTimeBlink.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer= new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null){
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second and reposts itself only while the service reports
     * playing, so the loop ends on its own after a pause or stop; updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null){
                if(seekBar != null){
                    int pos = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the label shows 0:00.
                    if(pos != -1){
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else{
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. With title T, artist A, album B and year Y the result is "T (A, B,
     * Y)". With only album and year it is "T (B, Y)", and with none of the three it is "T". A
     * linkable item appends its URI after a space. With no title the URI alone is used, and with
     * neither an empty string is returned.
     */
    private String formatNowPlaying(AudioItem ai){
        String urlString = "";
        if(ai != null){
            String title = ai.title;
            String infoString = "";
            if(title != null && title.length() > 0){
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear){
                    infoString = title + " ("; // Only add info if present
                    if(hasArtist){
                        infoString += artist;
                        if(hasAlbum){
                            infoString += ", " + album;
                        }
                        if(hasYear){
                            infoString += ", " + year;
                        }
                    }
                    else if(hasAlbum){
                        infoString += album;
                        if(hasYear){
                            infoString += ", " + year;
                        }
                    }
                    else if(hasYear){
                        infoString += year;
                    }
                    infoString += ")";
                }
                else{
                    infoString = title;
                }

                // A remote item gets its uri after the info; for example, title T, artist A and
                // uri U give "T (A) U".
                if(ai.isRemote()){
                    if(infoString.length() > 0){
                        infoString += " ";
                    }
                    infoString += ai.uri;
                }

                urlString = infoString;
            }
            else if(ai.uri != null && ai.uri.length() > 0){
                urlString = ai.uri;
            }
        }

        // Wrapped in the listening_to format string. An empty return lets callers substitute the
        // app name.
        return urlString.length() > 0 ? getString(R.string.listening_to, urlString) : "";
    }

    /**
     * Stores a finished stream lookup for the info dialog. Clearing trackInfoTask and
     * trackInfoItem first marks the lookup as done, and the rest is posted to the handler so the
     * dialog work runs on the UI thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo si){
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null){
            // Runs on UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String metainfo;
                    // null and the empty() sentinel, compared by identity, both mean there is no
                    // stream data. Only the title is then shown, and the metadata section stays
                    // hidden because metainfo is empty.
                    if(si != null && si != ShoutcastInfo.empty()){
                        String lineSeparator = System.getProperty("line.separator");
                        // The current song is added below the station title after a blank line,
                        // e.g. "Station", a blank line, then "Song".
                        if(si.getSongTitle().length() > 0){
                            trackInfoTitle = ai.title + lineSeparator + lineSeparator +
                                             si.getSongTitle();
                        }
                        else{
                            trackInfoTitle = ai.title;
                        }

                        // Any non-zero online value counts as online.
                        if(si.online != 0){
                            metainfo = getString(R.string.metadata_status_online);
                        }
                        else{
                            metainfo = getString(R.string.metadata_status_offline);
                        }
                        metainfo = metainfo + lineSeparator;

                        metainfo = metainfo + getString(R.string.metadata_current_listeners,
                                                        si.currentListeners, si.uniqueListeners) + lineSeparator;
                        metainfo = metainfo + getString(R.string.metadata_peak_listeners,
                                si.peakListeners) + lineSeparator;
                        metainfo = metainfo + getString(R.string.metadata_max_listeners,
                                si.maxListeners) + lineSeparator;
                        metainfo = metainfo + getString(R.string.metadata_bitrate,
                                si.bitrate);
                    }
                    else{
                        trackInfoTitle = ai.title;
                        metainfo = "";
                    }

                    trackInfoShoutcast = metainfo;
                    // Artist, album and year are emptied so that onPrepareDialog hides their rows
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLast(ai.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows msg when it is non-empty. The menu passes null to stay
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg){
        if(playlist != null){
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if(pl != null){
            pl.shuffleMode  = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE){
                if(playlist != null){
                    // The activity playlist was already shuffled above. The service's list is
                    // shuffled only when hasSameTracks reports different tracks; otherwise it
                    // keeps its order.
                    if (!pl.hasSameTracks(playlist)){
                        pl.shuffle();
                    }
                }
                else{
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null){
                // Stored as the enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes loadSavedShuffleMode throw on values saved earlier.
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to storage before returning, so the mode is saved before the toast
                // and any later read.
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0){
            showToast(msg);
        }
    }

    /**
     * Only SHUFFLE is highlighted with primaryColor, and it keeps whatever icon is set. The other
     * modes reset the shuffle icon and use accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode){
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null){
            switch(mode){
                case SEQUENTIAL:{
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:{
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity playlist, then updates the indicator,
     * saves the enum name under REPEAT_MODE and toasts msg when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg){
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }

        if(playlist != null){
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor prefEditor = prefs.edit();
            if(prefEditor != null){
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0){
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS keeps the plain icon highlighted, and
     * OFF or any other value shows the plain icon in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode){
        ImageView repeatOnce = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatOnce != null){
            switch(mode){
                case ALL_TRACKS:{
                    repeatOnce.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatOnce.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatOnce.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:{
                    repeatOnce.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatOnce.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:{
                    repeatOnce.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatOnce.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    repeatOnce.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatOnce.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String msg){
        if(msg != null && msg.length() > 0){
            if(toast == null){
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null){
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button id. The cancel
     * listener covers back or an outside tap, which press no button.
     */
    private void showConfirmDialog(String msgText, DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener){
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setMessage(msgText);
        // Set actionListener for both OK and Cancel buttons
        dlgBuilder.setPositiveButton(android.R.string.ok, actionListener);
        dlgBuilder.setNegativeButton(android.R.string.cancel, actionListener);
        dlgBuilder.setOnCancelListener(cancelListener);
        dlgBuilder.create().show();
    }

    private void updatePlayPauseButtons(boolean playing){
        // A playing service counts only when it holds this activity's playlist, so another list
        // playing in the background leaves the play button showing.
        playing = playing && isPlayingCurrentPlaylist();
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Exactly one of play and pause is visible when both views exist.
        if(playButton != null){
            if(playing){
                playButton.setVisibility(View.GONE);
            }
            else{
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(playing){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else{
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        // Lower case version of activity type, e.g. audio_event
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * expander fixes the key, the current shuffle and repeat modes and this class name, and the
     * built shell is handed to the manager through a static setter before startService. The result
     * arrives later as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio149660_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio149660/playlist_13";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Playlist plist = pe.build();
        // Must come before startService, because the intent carries only the resource ids and the
        // file name.
        Audio149660_PlaylistManager.setCurrentPlaylist(plist);

        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio149660_track_files);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio149660_track_titles);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio149660_track_descriptions);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio149660_track_types);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149660_playlist.json");
        // Asks the manager to save the result to the same file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shown now; the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    /**
     * Requests the saved playlist file, forwarding maxAge as the maximum age in milliseconds;
     * onCreate passes 0 to force a fresh result. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge){
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.LOAD",
                                   null, this, Audio149660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149660_playlist.json");
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and the callers pass only the three constants.
     */
    private String getSoundTypeName(int type){
        int resId;
        switch(type){
            case RingtoneManager.TYPE_RINGTONE:{
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:{
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:{
                resId = R.string.alarm_sound;
                break;
            }
            default:{
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * From API 23, changing system sounds needs the write-settings access that the user grants;
     * earlier versions grant it at install time.
     */
    private boolean canWriteSettings(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        }
        return true; // Always allowed before API 23
    }

    /**
     * Remembers what was asked, explains why, and on OK opens the system write-settings screen for
     * this package. The answer comes back in onActivityResult under
     * REQUEST_PERMISSIONS_WRITE_SETTINGS, which continues with checkRingtonePermission using the
     * stored codes; refusing or cancelling clears them.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int action){
        permissionRequestCode = requestCode;
        permissionAction = action;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch(which){
                                      case DialogInterface.BUTTON_POSITIVE:{
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package uri makes the settings screen open on this
                                          // app's own entry.
                                          intent.setData(Uri.parse("package:com.mivorio.dev349673.app607991"));
                                          startActivityForResult(intent, REQUEST_PERMISSIONS_WRITE_SETTINGS);
                                          break;
                                      }
                                      default:{
                                          permissionRequestCode = -1;
                                          permissionAction = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  permissionRequestCode = -1;
                                  permissionAction = -1;
                              }
                          });
    }

    /**
     * Second step before setting a sound: the storage permission. If it is missing, the user may
     * first see an explanation, and the request result returns to onRequestPermissionsResult,
     * which reads the stored index. If it is already held, the sound is set at once. action is the
     * playlist index of the chosen track.
     */
    private void checkRingtonePermission(final int requestCode, final int action) {
        permissionRequestCode = requestCode;
        permissionAction = action;
        if (ContextCompat.checkSelfPermission(this,
                                         Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                         != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio149660.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionAction = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionAction = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else{
            // Permission has already been granted
            switch(requestCode){
                // The request code selects the type; for example, code 2 with action 5 sets track
                // 5 as the notification sound.
                case REQUEST_PERMISSIONS_SET_RINGTONE:{
                    setAsSound(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSIONS_SET_NOTIFICATION:{
                    setAsSound(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSIONS_SET_ALARM:{
                    setAsSound(action, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because no asynchronous answer follows on this path.
            permissionRequestCode = -1;
            permissionAction = -1;
        }
    }

    /**
     * Ringtone entries need a phone. When no TelephonyManager is available the device is treated
     * as having one, so the option stays.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true; // No telephony information
        } else return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        // Has telephony
    }

    private static boolean isExternalStorageMounted(){
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that a phone is present; each failure shows
     * its own toast. On success SetRingtoneService gets the item, its folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, final int type){
        if(isExternalStorageMounted()){
            if(playlist != null){
                AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(ai != null){
                    if(!ai.source.isLive()){
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on devices without a phone too.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else{
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the activity playlist to index, then hands the playlist to the service and sends a
     * play intent carrying the index. The item is looked up through the adapter, so nothing is
     * sent when the adapter is missing or returns null. If the service is not bound yet, it is
     * bound with the same intent and onServiceConnected updates the UI.
     */
    private void playTrack(int index){
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(ai != null && audioService != null){
            // The service receives this list before the play intent, so TRACK_INDEX refers to a
            // position in it.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again in case the layout was replaced.
            titleView = null; // in case view no longer exists
            if(!serviceBound){
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE); // Update UI once service bound
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text){
        if(currentTimeView == null){
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null){
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if(titleView == null){
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null){
            titleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. With a playlist and the service present, it consumes a pending auto-play or
     * reload. The track starts only if the service is stopped, or paused on a different list; for
     * example, autoPlayIndex 3 with the service paused on this same list starts nothing but still
     * clears the index.
     */
    private void refreshPlaylistView(){
        if(recyclerView == null){
            return;
        }

        if(recyclerView.getAdapter() == null){
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                          R.layout.audio_list_row_audio149660);
            recyclerView.setAdapter(adapter);
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null){
            if(autoPlayIndex >= 0){
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                   (audioService.isPaused() && !samePlaylist)){
                    playTrack(autoPlayIndex);
                }
                // Cleared even when nothing was started, so the auto-play is tried only once.
                autoPlayIndex = -1;
            }
            else if(reloadPending){
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                   (audioService.isPaused() && !samePlaylist)){
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist, so without a service the
            // request waits for onServiceConnected.
            reloadPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list scroll position is
     * kept separately, in getPreferences.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.mivorio.dev349673.app607991.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins. loadSavedRepeatMode returns OFF when nothing was saved, so the
     * playlist and service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if(mode == null){
            if(playlist != null){
                mode = playlist.repeatMode;
            }
            else if(audioService != null){
                mode = audioService.getRepeatMode();
            }
            else{
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if(mode == null){
            if(playlist != null){
                mode = playlist.shuffleMode;
            }
            else if(audioService != null){
                mode = audioService.getShuffleMode();
            }
            else{
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode(){
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())):
                null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode(){
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())):
                null;
    }

    /**
     * Uses getPreferences, which is private to this activity class, and falls back to position 0
     * when nothing was saved.
     */
    private void restoreListPosition(){
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null){
            int posIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(posIndex);
            }
        }
    }

    private void saveListPosition(){
        if(layoutManager != null){
            // NO_POSITION, e.g. when no row is fully visible or the list is empty, is saved as 0.
            int posIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(posIndex == RecyclerView.NO_POSITION){
                posIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putInt("listIndex", posIndex);

                    // The playback state name and the current index are stored alongside the
                    // scroll position.
                    if(playlist != null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing. It gates the playback UI updates
     * and every service broadcast.
     */
    private boolean isPlayingCurrentPlaylist(){
        boolean isCurrent = false;
        if(audioService != null && playlist != null){
            isCurrent = playlist.isSameAs(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Checks for the cache file on disk at the path the service gives for it; CacheSyncTask calls
     * this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName){
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings the controls in line with the service. When the service holds this playlist, the seek
     * bar is enabled with the track duration as its maximum, position and total time are filled
     * in, the one-second updater is scheduled while playing, seeking is enabled, and play or pause
     * is shown. Otherwise everything resets to 0:00 with the no_track title, and the rows are
     * redrawn to drop the play marker.
     */
    private void updatePlaybackUi(){
        boolean haveService = audioService != null;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null){
            if(haveService && isPlayingCurrentPlaylist()){
                seekBar.setEnabled(true);
                if(audioService.hasTrack()){
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is set only when no view is cached, no text is held or the
                    // placeholder is showing, so a title or error message from a broadcast is not
                    // overwritten.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
                        // Need to set up title view
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if(pos != -1){
                        seekBar.setProgress(pos);
                        String progressString = TimeFormatter.format(pos);
                        setCurrentTimeText(progressString);
                    }
                    else{
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    totalTime = audioService.getDuration();
                    String totalTimeString;
                    // -1 means the duration is unknown, and it is shown as 0:00.
                    if(totalTime != -1){
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    else{
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else{
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while the
                // service still holds this playlist, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null){
                            // User initiated seek
                            if(isPlayingCurrentPlaylist()){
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

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else{
                // Not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTimeBlink();

                // Reset any current list current play indicator
                RecyclerView.Adapter adapter;
                // Redrawing all rows removes any now-playing marker from the list.
                adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs when the bind completes: it stores the service, refreshes the UI, resumes the blink if
     * paused, and reconciles the playlists. A non-empty service list that isSameAs this one
     * replaces the activity's instance, an empty or missing one is replaced by the activity's
     * list, and a different non-empty list is left playing. It then consumes any pending auto-play
     * or reload and redraws the indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service whose get() may return null, which the
            // checks that follow allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // Update activity/view with service state
            updatePlaybackUi();

            if(audioService != null && isPlayingCurrentPlaylist()){
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if(blinkTimer != null){
                        blinkTimer.start();
                    }
                }
            }

            if(playlist != null && audioService != null){
                Playlist pl = audioService.getPlaylist();
                // The adopt branch runs only for a non-empty service list; otherwise the service
                // receives the activity playlist below.
                if(pl != null && pl.size() != 0){

                    // Check we're on the working playlist
                    boolean samePlaylist = playlist.isSameAs(pl);
                    if(samePlaylist){
                        // From here on the activity and the service work on the same Playlist
                        // object.
                        playlist = pl;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update changed playlist in adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else{
                    // Only update service with new content if list empty or null
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play or reload is used up here and both flags are cleared, so
                // refreshPlaylistView will not start the track a second time. The auto-play track
                // starts unless the player already holds this list and is not stopped.
                if(autoPlayIndex >= 0){
                    // For example, autoPlayIndex 2 with the service paused on another list plays
                    // track 2, while the service playing or paused on this list starts nothing.
                    if(audioService.isStopped() || !playlist.isSameAs(audioService.getPlaylist())){
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    reloadPending = false;
                }
                else if(reloadPending){
                    // Unlike refreshPlaylistView, this path starts track 0 without testing the
                    // service state.
                    playTrack(0); // Replay from first track
                    reloadPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps the old reference until the next
        // connection or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0){
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its data files and a CacheSyncTask is started,
     * so the rows' cache states are brought up to date each time the activity starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio149660_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio149660.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0){
            cacheBound = false;
            // The handler is dropped along with the connection.
            cacheHandler = null;
        }
    };

    /**
     * Background pass that reconciles each playlist item's cache entry with the caching settings,
     * the file on disk and the player's state. It returns whether anything changed so that
     * onPostExecute can redraw the rows. Because it is a raw AsyncTask, its parameters and result
     * are plain Objects.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio149660 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both references are read once at the start, since the activity can change its own
            // fields while the loop runs.
            Playlist pl = activity.playlist;
            AudioService audioService = activity.audioService;
            // Nothing happens without both a playlist and a cache service.
            if(pl != null && activity.cacheService != null){
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean autoDownloadOnWiFi = CacheSettings.isAutoDownload();
                if(audioService != null){
                    // Sync cache with audio service state
                    boolean playing = pl.isSameAs(audioService.getPlaylist());
                    // When the service plays another list the empty item stands in, and the
                    // playing flag stops any item from counting as current.
                    AudioItem currentTrack = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = pl.size();
                    for(int i = 0; i < count; i++){
                        // onStop cancels with interruption. Checking before each item ends the
                        // loop early and keeps the changes already made.
                        if(isCancelled()){
                            break;
                        }

                        AudioItem ai = pl.getItem(i);
                        if(ai != null){
                            String uri = ai.uri;
                            boolean isCurrentTrack = ai.isSameAs(currentTrack);
                            if(activity.cacheService.hasItem(uri)){
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise it is unpinned.
                                if(ci.pinned){
                                    boolean shouldCache = allowCaching && activity.isCachedFileAvailable(ci.fileName);
                                    if(!shouldCache){
                                        activity.cacheService.setItemPinned(uri, false); // Remove cache status
                                        changed = true;
                                    }
                                }
                                else if(ci.state == CacheItem.CacheState.DOWNLOADED){
                                    // A downloaded but unpinned entry is pinned when caching is
                                    // allowed and the file exists, and is otherwise reset to NONE;
                                    // either way it counts as a change.
                                    boolean shouldCache = allowCaching && activity.isCachedFileAvailable(ci.fileName);
                                    if(shouldCache){
                                        activity.cacheService.setItemPinned(uri, true); // Change to locked
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the entry fetched before the updates
                                // above.
                                CacheItem.CacheState cs = ci.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live item is downloaded if it is absent.
                                if(autoDownloadOnWiFi && cs == CacheItem.CacheState.QUEUED){
                                    if(ai.isDownloadable() && !ai.source.isLive()){
                                        activity.cacheService.downloadIfAbsent(ai.uri);
                                    }
                                }
                                else if((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrentTrack)){
                                    // Not playing, set to stopped
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the service's list is marked STOPPED, which clears a
                                    // leftover marker.
                                    changed = true;
                                }
                            }

                            // The current track's state comes straight from the service, even if
                            // it had no cache entry before: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if(playing && isCurrentTrack){
                                if(audioService.isPlaying()){
                                    if(audioService.isStreaming()){
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else{
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(audioService.isPaused()){
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else{
                    // Sync cache with expected playlist state
                    int count = pl.size();
                    // Without a service only the pin rules run, and no play states are touched.
                    for(int i = 0; i < count; i++){
                        if(isCancelled()){
                            break;
                        }
                        AudioItem ai = pl.getItem(i);
                        if(ai != null){
                            String uri = ai.uri;
                            if(activity.cacheService.hasItem(uri)){
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if(ci.pinned){
                                    boolean shouldCache = allowCaching && activity.isCachedFileAvailable(ci.fileName);
                                    if(!shouldCache){
                                        activity.cacheService.setItemPinned(uri, false); // Remove cache status
                                        changed = true;
                                    }
                                }
                                else{
                                    if(ci.state == CacheItem.CacheState.DOWNLOADED){
                                        boolean shouldCache = allowCaching && activity.isCachedFileAvailable(ci.fileName);
                                        if(shouldCache){
                                            activity.cacheService.setItemPinned(uri, true); // Change to cache locked state
                                        }
                                        else{
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                            }
                        }
                    }
                }
            }
            else if(pl != null){
                // Have playlist but no cache service
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {            // Result is changed flag
            // Rows are redrawn only after a completed pass that changed something.
            if(!isCancelled() && (Boolean)result){
                if(activity.recyclerView != null){
                    // Update rows
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Define internal broadcast receiver for messages from service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the player's local broadcasts. Every message is ignored unless the service holds
         * this activity's playlist, so a different list playing elsewhere does not touch these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()){
                return;
            }
            if("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED".equals(action)){
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name,
                // so the service must send a constant name.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // While preparing, pause is shown as if playing and the time resets to 0:00.
                    case Preparing: {
                        boolean playing = true;
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(playing);

                        resetTimeBlink();
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if(seekBar == null){
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // On stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // updatePlaybackUi also schedules the one-second progress updater, which stops
                    // on its own at the next pause or stop.
                    case Playing: {
                        updatePlaybackUi(); // Sets state according to service playing state
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }
                    // Pausing starts the time label blinking until the next Preparing, Stopped or
                    // Playing state resets it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null){
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so that the playing marker follows the
                // service.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED".equals(action)){
                //  Update current position
                if(seekBar != null){
                    int position = intent.getIntExtra("com.mivorio.dev349673.app607991.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String text = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text is
                // blanked while the service is stopped unless the title already shows the
                // placeholder, so a late text update does not bring back a title after a stop.
                if (text != null && text.length() != 0)
                {
                    // Keep the title cleared while stopped
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))){
                        text = "";
                    }
                }
                else{
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            }
            else if("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED".equals(action)){
                // Do nothing
            }
            else if("com.mivorio.dev349673.app607991.broadcast.ERROR".equals(action)){
                // The message replaces the title until the next title update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE");
                if(errorMessage != null){
                    setTitleText(errorMessage); // Show actual error in title bar
                }
            }
        }
    }

    // Define internal broadcast receiver for messages from Cache Service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Define internal broadcast receiver for messages from Ringtone Service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Shows the result from SetRingtoneService. RINGTONE_SET names the sound type, defaulting
         * to ringtone when the extra is absent, and ERROR shows the service's message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET".equals(action)){
                int type = intent.getIntExtra("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            else if("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR".equals(action)){
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev349673.app607991.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    // Define internal broadcast receiver for messages from Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
         * apply the saved modes, merge it into the service and redraw. NOT_LOADED falls back to
         * expandPlaylist, and ERROR with ERROR_EXPANDING hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Decided before the playlist field is replaced: true when the service has no list
                // or holds the old activity list. With no service it stays false, so the
                // setPlaylist call below is never reached with a null service.
                boolean playlistSelected = false;
                if(audioService != null){
                    Playlist pl = audioService.getPlaylist();
                    playlistSelected = pl == null || pl.isSameAs(playlist);
                }

                // The saved modes are read before the playlist is replaced, so the manager's list
                // takes on the user's choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio149660_PlaylistManager.getCurrentPlaylist();
                if(pl != null){
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The field itself is passed, so mergePlaylist compares the service list with
                    // the new one.
                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving writes the merged state back to the playlist file.
                    savePlaylist();

                    if(playlistSelected){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // Restart playlist
                    }

                    updatePlaybackUi();

                    // Stays Stopped unless the service is playing this list, so the blink starts
                    // only when this list is paused.
                    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
                    if(audioService != null && isPlayingCurrentPlaylist()){
                        state = audioService.getPlaybackState();
                    }

                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null){
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved playlist came back, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean playlistSelected = false;
                if(audioService != null){
                    Playlist pl = audioService.getPlaylist();
                    playlistSelected = pl == null || pl.isSameAs(playlist);
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist pl = Audio149660_PlaylistManager.getCurrentPlaylist();
                if(pl != null){
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playlistSelected){
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0; // Restart playlist
                    }
                }

                // Hidden whether or not a playlist came back.
                hideRefreshSpinner();
            }
            else if("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
                // Do nothing
            }
            else if("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.ERROR".equals(action)){
                String status = intent.getStringExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.STATUS");
                if(status != null){
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs any
                    // action.
                    PlaylistStatus ec = PlaylistStatus.valueOf(status);
                    switch(ec){
                        case ERROR_EXPANDING:{
                            hideRefreshSpinner();
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track position
    private void mergePlaylist(Playlist newPlaylist){
        // When the service already has a list that does not match the new one, the new list is
        // handed over only if isSameAs shows it is the same playlist; otherwise the service keeps
        // its list. For the same list the current index is carried over: it is kept if it still
        // points at the service's current item, and otherwise the item is searched for in the new
        // list, first as an item and then by uri. For example, if the service's list has no
        // current index and its item sits at position 6 in the new list, the new list's current
        // index becomes 6.
        if(audioService != null && newPlaylist != null){
            Playlist pl = audioService.getPlaylist();
            if(pl != null){
                Playlist.verifyState();
                if(!pl.matches(playlist)){
                    if(!pl.isSameAs(newPlaylist)){
                        return;
                    }
                    int newIndex = pl.getCurrentIndex();
                    if(newIndex == -1 || !AudioItem.areSame(pl.getItem(newIndex), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null){
                            // Try to find the item in the new playlist
                            newIndex = newPlaylist.indexOf(currentItem);
                            if(newIndex == -1){
                                // Match on URI
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else{
                            newIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if(newPlaylist.isValidIndex(newIndex)){
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a list, whether
                // or not it matched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list gets the new one without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves through the manager, handing over the playlist through the static setter before
     * startService, as expandPlaylist does.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.action.SAVE",
                                   null, this, Audio149660_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev349673.app607991.PlaylistManager.extra.FILENAME", "Audio149660_playlist.json");

        // Pass in current playlist
        Audio149660_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshSpinner(){
        if(refreshItem != null){
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else{
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner(){
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stops the blink and leaves the label visible; this needs the label to have been looked up
     * already.
     */
    private void resetTimeBlink(){
        if(blinkTimer != null && currentTimeView != null){
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles the transport and indicator buttons. Play hands the activity playlist to the service
     * and plays its current index, while pause and stop go straight to the service. Previous and
     * next go to the service only when it holds this list; otherwise they move the local cursor
     * and redraw the rows. Shuffle toggles, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0; // Restart playlist

                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // Index 0 when there is no playlist; otherwise the playlist's current
                        // index.
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When isPlayingCurrentPlaylist is true, audioService is also non-null for the
                // calls below.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode, which getShuffleMode reads first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS returns to
                // OFF, each with its own toast.
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that could not be resolved, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {

        // Add the menu entries for this item
        if (playlist != null && playlist.isValidIndex(index)) {
            // Each entry's group id names the action and its item id carries the playlist index,
            // which onContextItemSelected decodes: 6 is info, 1 ringtone, 2 notification, 3 alarm
            // and 4 share.
            AudioItem ai = playlist.getItem(index);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The item id is the playlist index set when the menu was built; -1 goes to the
        // superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch(item.getGroupId()) {
                case 1: {
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // On API 23 and up, write-settings access is checked first; once it is
                        // held, or below API 23, the storage check follows.
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_PERMISSIONS_SET_RINGTONE, index);
                        } else {
                            checkWriteSettingsPermission(REQUEST_PERMISSIONS_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_PERMISSIONS_SET_NOTIFICATION, index);
                        } else {
                            checkWriteSettingsPermission(REQUEST_PERMISSIONS_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(REQUEST_PERMISSIONS_SET_ALARM, index);
                        } else {
                            checkWriteSettingsPermission(REQUEST_PERMISSIONS_SET_ALARM, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share to other apps
                    if (shareEnabled) {
                        Playlist pl = playlist;
                        AudioItem ai = pl != null ? playlist.getItem(index) : null;
                        if (ai != null) {
                            String nowPlaying = formatNowPlaying(ai);
                            // With no title and no uri, the share text falls back to the
                            // listening_to string around the app name.
                            if (nowPlaying.length() == 0) {
                                // Haven't got title yet
                                String appName = AppInfo.getAppName(this, themeColor);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else if (pl == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    AudioItem ai = playlist != null ? playlist.getItem(index) : null;
                    // Only stores the item and shows the progress dialog; onPrepareDialog for
                    // GET_TRACK_INFO_DIALOG starts the lookup.
                    if (ai != null) {
                        trackInfoItem = ai;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                    break;
                }
                case 11: {
                    // Download, then play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded here.
                        if (ai != null && ai.isDownloadable() && !ai.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // new one does not match, and reuse, an older one with an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev349673.app607991.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio149660_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev349673.app607991.extra.TITLE", title);
                            }
                            // The playlist load intent is nested in the play intent as a
                            // PendingIntent, so whatever fires the play can also reload this
                            // playlist file.
                            Intent loadIntent = Audio149660_PlaylistManager.createLoadIntent(this,
                                    "Audio149660_playlist.json");
                            playIntent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service takes the PendingIntent directly.
                                // Otherwise the cache service is started with a DOWNLOAD intent
                                // that asks it to autoplay through the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.source.isLive()) {
                            // Without a bound cache service, the download is requested by intent
                            // with autoplay off.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev349673.app607991.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadIfAbsent(ai.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without one the entry does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                }
                // Both groups start the track at index.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause acts only when the row is the service's current track on this same
                        // playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Rewind to start
                    if (audioService != null && playlist != null) {
                        // For the current track of this list, the player seeks to 0 and the cache
                        // size is reset. For any other row only the cache size is reset, and only
                        // if the cache is bound. The rows are redrawn when either of these
                        // happened.
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        // Deletion goes through the bound service or, when it is unbound, through
                        // a DELETE intent.
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev349673.app607991.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev349673.app607991.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(ai.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports true; unknown groups reach the superclass through the
            // default case.
            return true; // Found, and handled
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * -1 leaves the control bar's background alone. The accent parameter shadows the accentColor
     * field and goes to applyThemeColors as the primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor){
        if(color != -1){
            toolbarColor = color;
            LinearLayout mc = (LinearLayout)findViewById(R.id.music_controls);
            if(mc != null){
                mc.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio149660_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void applyThemeColors(int color){
        // -1 asks for the toolbar theme's primary color. If there is no toolbar theme,
        // primaryColor keeps its previous value.
        if(color == -1){
            // Take the color from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0){
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else{
            primaryColor = color;
        }

        // The accent defaults to the primary color. When a toolbar theme exists it is replaced by
        // the theme's secondary color, with primaryColor passed to that lookup as the fallback.
        accentColor = primaryColor; // Control highlighting

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeId != 0){
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView;

        // Play, pause, previous, next, the title and both times take primaryColor; shuffle and
        // repeat take accentColor until their update methods redraw them by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the screen, restores saved dialog and status state, reads the auto-play index and
     * chooses the playlist source. If the playlist manager is idle, an expandable playlist is
     * requested from its saved file and a fixed one is built from resources at once. If the
     * manager is busy, only the flags are set, and the result arrives by broadcast once onStart
     * registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio149660_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout instead of giving the view the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null){
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null){
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }

        // The recycler view is required, since later methods use it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is read only the first time.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;
        if(savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_PAGE);

            // A non-null item means a lookup was running when the previous instance was destroyed.
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title is shown right away, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            // Restored so that a spinner asked for before recreation still appears once the menu
            // is built.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if(intent != null){
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // No reload is pending at creation.
        reloadPending = false;

        // While the manager is loading or expanding, no new request is sent.
        if(!Audio149660_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this,
                                             R.array.Audio149660_track_types, R.array.Audio149660_track_files);
            if(playlistExpandable){
                needRefresh = true;
                long maxCacheAgeMSecs;
                // 0 forces a fresh playlist when track info was showing or being fetched at
                // recreation; otherwise a saved file up to one day old is accepted.
                if(showingTrackInfo || gettingTrackInfo){
                    maxCacheAgeMSecs = 0;    // Force refresh
                }
                else{
                    maxCacheAgeMSecs = DEFAULT_MAX_PLAYLIST_AGE_MSECS;
                }
                loadPlaylist(maxCacheAgeMSecs);
            }
            else{
                // A fixed playlist is built synchronously from the same four resource arrays with
                // the saved modes, under the same key that expandPlaylist uses.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio149660/playlist_13";
                pe = pe.withResources(this,
                           R.array.Audio149660_track_files,
                           R.array.Audio149660_track_titles,
                           R.array.Audio149660_track_descriptions,
                           R.array.Audio149660_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();
                // The service is not bound yet, so any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else{
            // Loading or expanding
            if(savedInstanceState == null){
                // Initialise playlist expandable flag
                playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio149660_track_types,
                                                 R.array.Audio149660_track_files);
                // On first creation the flag follows expandability; after recreation it keeps the
                // saved value.
                needRefresh = playlistExpandable;
            }
            // If expansion is in progress, the spinner is shown now, or queued until the menu
            // exists.
            if(Audio149660_PlaylistManager.isExpanding(this)){
                showRefreshSpinner(); // Already expanding, show progress
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation recorded at creation.
        Display currentDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(currentDisplay != null){
            lastRotation = currentDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio and cache services unless a bind is already in place or pending, and
     * registers each of the three local receivers once. It then draws the playback UI with
     * whatever service reference is held; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Get service (which hosts the player)
        if(!serviceBound && !serviceBinding){
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev349673.app607991.audio.action.START", null,
                                       this, AudioService.class);
            // Player type 0 is sent here, as with the play intents from this screen.
            intent.putExtra("com.mivorio.dev349673.app607991.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE); // Update UI once service bound
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev349673.app607991.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent. onStop unregisters them and sets the fields to
        // null, so the next onStart registers them again.
        if(audioReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev349673.app607991.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null){
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.mivorio.dev349673.app607991.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev349673.app607991.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null){
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev349673.app607991.Audio149660.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is cleared only in onDestroy, so after a restart this draws from the
        // previous service instance until onServiceConnected runs.
        updatePlaybackUi();
    }

    /**
     * Ticks the submenu item that matches the saved shuffle mode, and the one that matches the
     * repeat mode, with the repeat-off item also used for any unexpected value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null){
            subMenu = item.getSubMenu();
            if(subMenu != null){
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null){
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null){
            subMenu = item.getSubMenu();
            if(subMenu != null){
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                switch(mode)
                {
                    case ALL_TRACKS:{
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:{
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default:{
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(itemId);
                if(item != null){
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The shuffle items leave consumed false, so the superclass sees them as well.
            case R.id.shuffle_mode_on:{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:{
                // The repeat items act only when a playlist exists, and only then are they
                // consumed.
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:{
                if(playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh:{
                // The list position is saved before rebuilding so that restoreListPosition can
                // return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            // This menu item only shows the no_current_track toast.
            case R.id.goto_current_track:{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.stop:{
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            // When the service has a track, the share text is its now-playing text, unless that is
            // empty or the placeholder, plus the uri for a remote item. Otherwise the playlist's
            // current item is formatted, and if nothing is found the app name is used.
            case R.id.share:{
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() == 0 ||
                            nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + ai.uri;
                    }
                }
                else if (playlist != null)
                {
                    AudioItem ai;
                    // -1 means there is no current track, which leaves the text empty.
                    if (playlist.getCurrentIndex() != -1) {
                        ai = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(ai);
                    }
                }
                if (nowPlaying.length() == 0) {
                    // Haven't got title yet
                    String appName = AppInfo.getAppName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                consumed = true;
                break;
            }
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Only for expandable playlists, and depending on the manager's last status: an expanded
     * playlist is expanded again, and a saved one is reloaded with a one-day maximum age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        if(playlistExpandable){
            AdManager.refresh();
            PlaylistStatus lastStatus = Audio149660_PlaylistManager.getStatus(this);
            if(lastStatus == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if(lastStatus == PlaylistStatus.SAVED){
                loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE_MSECS);
            }
        }
    }

    /**
     * For TRACK_INFO_DIALOG, writes the stored info into the view. For GET_TRACK_INFO_DIALOG,
     * starts the lookup for trackInfoItem, choosing a stream, asset or file task by the item's
     * source. Each path ends by removing the progress dialog and showing either the info dialog or
     * a toast.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id){
            case TRACK_INFO_DIALOG: {
                // Skipped unless new info is ready and onCreateDialog has inflated the view.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title string instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, rule and text are shown together only when its value is
                    // non-empty, and are hidden together otherwise. The same pattern repeats for
                    // album, year, stream data and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View audioHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View audioLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (audioHeadingView != null) {
                            audioHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (audioLineView != null) {
                            audioLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (audioHeadingView != null) {
                            audioHeadingView.setVisibility(View.GONE);
                        }
                        if (audioLineView != null) {
                            audioLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after layout; before layout the
                                // content has no height to scroll into.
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG:{
                if(trackInfoItem != null){
                    final AudioItem ai = trackInfoItem;
                    // Live streams query stream metadata, unless the same uri failed last time.
                    if(ai.source.isLive()){
                        // Stream
                        if(isDifferentFromLast(ai.uri)){
                            trackInfoItem = ai;
                            StreamMetadataListener callback = new StreamMetadataListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    if(info == null){
                                        // A null result records the uri, so the next request for
                                        // it skips the query.
                                        lastBadHtml = ai.uri;
                                    }
                                    showTrackInfo(ai, info);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoTask = streamTask;
                            String[] parms = { ai.uri };
                            streamTask.execute(parms);
                        }
                        else{
                            // Page failed before; show basic info only
                            showTrackInfo(ai, ShoutcastInfo.empty());
                        }
                    }
                    else{
                        trackInfoItem = ai;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(FileInfo i) {
                                // A null result is replaced by FileInfo.empty() so that the fields
                                // can still be read.
                                FileInfo f = i != null ? i : FileInfo.empty();
                                gotMetadata(f.artist, f.title, f.album, f.year);
                            }
                            
                            // Closes the progress dialog, clears the pending lookup and stores the
                            // results, using the item's own title when none came back.
                            public void gotMetadata(String artist, String title, String album, String year) {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                trackInfoTask = null;
                                trackInfoItem = null; // Task complete
                                trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = ai.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };
                        if(ai.isAsset()){
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Execute the task
                                String fileName = ai.uri;
                                // Assets live under the playlist's folder, or under "Audio149660"
                                // when there is no playlist. A null or empty folder uses the bare
                                // uri; for example, folder F and uri a.mp3 give F/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : "Audio149660";
                                if(folder != null && !"".equals(folder)){
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed, and the catch below gives up with a toast.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                AssetFileDescriptor[] parms = {assetFileDescriptor};
                                assetTask.execute(parms);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The lookup is abandoned, and the dialog removal and the toast
                                // are posted to the UI thread.
                                trackInfoTask = null;
                                trackInfoItem = null; // Give up

                                // Runs on UI thread
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            String showTitle = (ai.title != null) ? ai.title : "";
                                            Toast.makeText(Audio149660.this, getString(R.string.error_could_not_get_track_info,
                                                                                      showTitle), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else{
                            // Local file
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            // Anything that is neither live nor an asset is read as a file by its
                            // uri.
                            trackInfoTask = fileTask;
                            String[] parms = { ai.uri };
                            fileTask.execute(parms);
                        }
                    }
                }
                else{
                    // Runs on UI thread
                    if(handler != null) {
                        // With no pending item there is nothing to look up, so the progress dialog
                        // is removed and a generic error is shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                Toast.makeText(Audio149660.this, R.string.error_could_not_get_track_info_unknown, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A null uri counts as not different, so it gets basic info without a query.
     */
    private boolean isDifferentFromLast(String html){
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and OK or cancel clears showingTrackInfo. The progress dialog's cancel aborts the running
     * task and removes the dialog, so the next lookup starts from scratch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id){
            case TRACK_INFO_DIALOG:{
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder
                        = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                alertDialogBuilder.setView(trackInfoView);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                );
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                );
                // create alert dialog
                dialog = alertDialogBuilder.create();
                break;
            }
            case GET_TRACK_INFO_DIALOG:{
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing happens when no task is running.
                        if (trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }
            default:{
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * A granted permission sets the track at the stored index as the matching sound, and a denial
     * does nothing. The pending codes are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(this.permissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSIONS_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(this.permissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSIONS_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSound(this.permissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        this.permissionAction = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_WRITE_SETTINGS: {
                // Back from the settings screen: if access is now granted and a request is stored,
                // continue to the storage check; otherwise forget the request.
                if(canWriteSettings()){
                    // Check we have stored the codes for the restart operation
                    if(permissionRequestCode != -1 && permissionAction != -1){
                        checkRingtonePermission(permissionRequestCode, permissionAction);
                    }
                }
                else{
                    permissionRequestCode = -1;
                    permissionAction = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so that restoreListPosition can bring it
        // back.
        saveListPosition();
        retainingInstance = false;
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
    protected void onUserLeaveHint(){
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only during a lookup; its presence on restore signals the interrupted lookup.
        if(trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML_PAGE, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the info dialog, so the dialog reopens at the same
        // place.
        if(showingTrackInfo && trackInfoView != null){
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null){
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu, pins or removes share, keeps refresh only when needRefresh is
     * set, and replays a spinner queued before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean consumed = false;

        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareAsAction){
            MenuItem item = menu.findItem(R.id.share);
            if(item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else{
            menu.removeItem(R.id.share);
        }

        if(needRefresh){
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady){
                showRefreshSpinner();
            }
        }
        else{
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, consumed);
    }

    /**
     * Stops a running lookup and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, and unbinds both services. It also unregisters the receivers and resets the
     * cached views, the blink and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio149660_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }

        if(cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a bind still in flight as well as a completed one, so the next onStart
        // binds again.
        if(serviceBound || serviceBinding){
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if(audioReceiver != null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;   // In case no longer exists on restart
        seekBar = null;
        // The blink restarts from onServiceConnected when the screen starts again while paused.
        resetTimeBlink();
        hideRefreshSpinner();
    }
}
