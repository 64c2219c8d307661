/*
 * Shows a list of audio tracks and controls a bound AudioService for that list through play
 * controls, a seek bar and menus for each track. At creation the list is either built at once from
 * the Audio580132 resource arrays or requested from Audio580132_PlaylistManager, whose local
 * broadcasts, handled by PlaylistManagerReceiver, install it. onStart binds the service and
 * registers the receivers, and onStop undoes both. The service connection and the playlist can
 * arrive in either order, so each path syncs the two lists and may start auto-play. Control clicks
 * become action intents to the service, whose broadcasts then update the seek bar, title, buttons
 * and rows; the track menus set sounds through a chain of permission checks, share text, fetch
 * track info into a dialog and drive the audio cache.
 */
package com.valvovel.music_tik_tok.tiktok;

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
import android.support.v7.app.AlertDialog;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, and is passed to PlaylistAdapter as `this`
 * in refreshAdapter, so the adapter reports track taps and context menu creation back to
 * onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio580132
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It differs from codes 1 to 3, which carry the context menu group through the storage
     * permission request, so onActivityResult can tell the two flows apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The scroll
     * position and player state go to the separate per-activity file from getPreferences instead.
     */
    private static final String SHARED_PREFS_NAME = "com.valvovel.music_tik_tok.tiktok.AudioActivity";
    /**
     * Launch extras read in onCreate only when there is no saved bundle. A track index here takes
     * priority over the default auto-play of track 0, and a notification launch turns the default
     * auto-play off.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Extra keys for the resource array ids that expandPlaylist passes to the playlist manager, so
     * the manager can read the track files, titles, descriptions and types itself.
     */
    private static final String EXTRA_FILES_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static boolean visibleByDefault = true;
    /**
     * Shared by all instances. isParentReachable asks it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of track info dialog 2. showTrackInfo or the TrackInfoListener fills them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be rebuilt
     * after recreation; trackInfoScrollY restores the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Group 6 of the context menu sets it before showDialog(3),
     * and onPrepareDialog reads it to start the fetch. It is cleared when a result arrives, on
     * cancel and in onDestroy, and saved as "GettingTrackInfo" so a recreated screen knows a fetch
     * was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task (TrackFetcher, AssetTrackTask or UrlTrackTask). Cancelling progress
     * dialog 3 or destroying the screen cancels it with interruption.
     */
    MetadataTask metadataLoader;
    /**
     * Compared with a track URI by isNewHtml before a stream info fetch. It is volatile, so a
     * write on one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. refreshAdapter or
     * onServiceConnected consumes it, whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when a non-configuration instance is being retained across a configuration
     * change, and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and the flag survives recreation through the bundle.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item in the options menu. It is set only for expandable playlists,
     * which the manager service can rebuild.
     */
    private boolean refreshNeeded;
    /**
     * True while track info dialog 2 should be showing. Its OK and cancel handlers reset it, and
     * it is saved in the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the screen shows. It stays null until the resource build in onCreate or a manager
     * broadcast supplies it, so every user of it checks for null.
     */
    Playlist playlist;
    private AudioCacheController pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate looks up the id through AppInfo. The id is used to name the app in
     * fallback share text.
     */
    int appNameId = -1;
    /**
     * Pending sound request: the context menu group (1 ringtone, 2 notification, 3 alarm) and the
     * track index, kept across the permission dialogs and screens. -1 in either field means no
     * request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the previous one.
     */
    private Toast toast = null;
    /**
     * Default tint until updateColors runs. primaryColor tints the controls and the "on"
     * indicators; secondaryColor tints the "off" indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once onServiceConnected has run. serviceBinding is true from the
     * bindService call until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu and options menu entries. All start true, and
     * onCreateTrackContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blinker tick. It decides whether the current time label is shown or hidden
     * on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Callbacks
     * from the info tasks use it to reach the UI thread before touching dialogs or views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from EXTRA_AUTO_PLAY_TRACK, or -1. It is reset to -1 once refreshAdapter or
     * onServiceConnected has used it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it records the service, refreshes the controls,
     * reconciles the screen's playlist with the service's playlist and handles any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries the running service; the steps below check audioService for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service's state can be
            // read.
            updatePlaybackState();
            // Restarts the time blink when the screen comes back to a service that is paused on
            // this same list.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two lists. If the service holds a non-empty list that matches this
            // one, the screen adopts the service's object so both share the current index and
            // state. If the service holds nothing, it gets this list. A non-empty list that does
            // not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing the resume position and the resume flag keeps the service from
                        // seeking back to an old offset when the next track starts.
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service receives this screen's list, so the play buttons and the
                    // auto-play below act on it.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Auto-play is handled here as well as in refreshAdapter, because whichever of the
                // two runs last is the first to have both a playlist and a service. An explicit
                // track from EXTRA_AUTO_PLAY_TRACK wins over the default of track 0. As there, a
                // service that plays, or is paused on this list, is left alone. The flags are
                // cleared once one of them is used, so a later rebind does not start playback again.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Redraws the indicators, because getShuffleMode and getRepeatMode can fall back to
            // the service's modes now that one is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Clearing serviceBound makes the next playTrack bind again instead of only refreshing
            // the controls.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The cache service backs the download, cancel, delete and
     * progress-reset menu items and cachedFileExists; pendingLoader is dropped when the service
     * goes away.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete, so the merge works with "audio_cache.dat" as
            // the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio580132_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Example: blinkVisible starts false, so the first tick hides the label and sets the
            // flag to true, the next tick shows it again, and so on. stopBlinking forces the label
            // back to VISIBLE.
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
     * Polls the service once a second while it plays. Each run updates the seek bar and the
     * current time, then posts itself again through the seek bar only if playback continues, so
     * the loop ends on its own once the service pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report, so the label falls back to
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gives "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Below API 23 (M) apps may write system settings without asking. From M on, the user must
     * grant it, and Settings.System.canWrite reports whether this has happened.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        else return Settings.System.canWrite(this);
    }

    /**
     * Counts a missing TelephonyManager as capable. Only PHONE_TYPE_NONE, as on devices with no
     * cellular radio, hides the ringtone menu entry and makes setAsSound refuse the ringtone type.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The settings
     * travel in a playlist built here and stored through setCurrentPlaylist before startService,
     * and the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner
     * started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio580132_PlaylistManager.class);
        // Built without withTracks: this object carries the name, source, modes and owner class,
        // while the manager reads the track data from the resource ids put on the intent.
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Audio580132/playlist_1019865_879380_580132";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio580132_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio580132_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio580132_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio580132_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio580132_track_types);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", "Audio580132_playlist.json");
        // Asks the manager to write the expanded list to Audio580132_playlist.json, the same file
        // that loadPlaylist and savePlaylist use.
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR status
        // of ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * maxAgeMillis is sent as MAX_AGE_MILLISECS. A PLAYLIST_NOT_LOADED answer triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.LOAD", null, this, Audio580132_PlaylistManager.class);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", "Audio580132_playlist.json");
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True when url differs from lastBadHtml. A null url is never new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise the answer is
     * whether a file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * group is the context menu group (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * permission request code; trackIndex is the track index. Both are stored first so the
     * rationale dialog and onRequestPermissionsResult can reach them. Every path other than a
     * pending system request resets them to -1.
     */
    private void requestSetSoundPermission(int group, int trackIndex) {
        pendingRequestCode = group;
        pendingRequestTrack = trackIndex;
        // Only the storage permission is checked here. The write-settings permission was checked
        // by the callers, or granted in onActivityResult, before this point.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before without choosing never to be asked
            // again. A confirm dialog then explains the request first; if it returns false, the
            // system request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and Cancel share this listener, so `which` tells them apart. Every
                        // button except OK drops the pending request.
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals the group, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and can pick the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio580132.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // The pending fields stay set until onRequestPermissionsResult, which needs
                // pendingRequestTrack to know which track to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Permission already granted: group 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3
            // TYPE_ALARM, and the sound is set at once.
            switch (group) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Order of precedence: the saved preference, then the screen's playlist, then the service,
     * then OFF.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode playlistrepeatmode = loadSavedRepeatMode();
        // loadSavedRepeatMode returns OFF when nothing is stored, so these fallbacks are reached
        // only when getPrefs yields null.
        if (playlistrepeatmode == null)
            if (playlist != null)
                playlistrepeatmode = playlist.repeatMode;
            else if (audioService != null)
                playlistrepeatmode = audioService.getRepeatMode();
            else
                playlistrepeatmode = Playlist.PlaylistRepeatMode.OFF;
        return playlistrepeatmode;
    }

    /**
     * May be called from a fetch task's callback. It clears the loader fields at once, then does
     * all dialog and view work in a Runnable posted to the UI thread's handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses progress dialog 3 and discards it, so the next info request builds
                    // a fresh one.
                    removeDialog(3);
                    String stats = "";
                    // Compared by reference with StreamInfo.empty(); that object, like null, means
                    // no stream data, and only the item's own title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: an item titled "Radio" whose stream reports the song "Tune"
                        // gives "Radio", two line separators, then "Tune". An empty song title
                        // leaves only "Radio".
                        trackInfoTitle = info.getSongTitle().length() <= 0 ? item.title : item.title + newline + newline + info.getSongTitle();
                        // Builds five lines: online or offline by whether status is non-zero,
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // each from a formatted string resource.
                        stats = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them.
                    trackInfoShoutcast = stats;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the info dialog the first time and reuses it later.
                    // onPrepareDialog refills it from the fields above on every show.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL. With a preferences object present
     * the saved value, or SEQUENTIAL by default, always wins.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode playlistshufflemode = loadSavedShuffleMode();
        if (playlistshufflemode == null)
            if (playlist != null)
                playlistshufflemode = playlist.shuffleMode;
            else if (audioService != null)
                playlistshufflemode = audioService.getShuffleMode();
            else
                playlistshufflemode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        return playlistshufflemode;
    }

    /**
     * Read-only media does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a
     * PlaylistRepeatMode constant.
     */
    private Playlist.PlaylistRepeatMode loadSavedRepeatMode() {
        Playlist.PlaylistRepeatMode playlistrepeatmode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
            playlistrepeatmode = Playlist.PlaylistRepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
        return playlistrepeatmode;
    }

    private Playlist.PlaylistShuffleMode loadSavedShuffleMode() {
        Playlist.PlaylistShuffleMode playlistshufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
            playlistshufflemode = Playlist.PlaylistShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        return playlistshufflemode;
    }

    /**
     * True only when both the service and the list exist and the service's list matches this one.
     * It gates seeking, previous and next through the service, and the receipt of every
     * AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the index locally, pushes this playlist to the service and starts its play action for
     * the track at trackIndex. Nothing happens if the adapter has no item there, or if the service
     * is not connected yet.
     */
    private void playTrack(int trackIndex) {
        // The local index moves even when the service or the item is missing, so the rows still
        // mark the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        // The item is looked up through the adapter, so an index with no row there ends the call
        // without contacting the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            // The play action and the component both come from the service instance. TRACK_INDEX
            // tells the service which track of the playlist installed above to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackState look it up again and write
            // the new track's title, since it rewrites the title only when titleView is null or
            // shows "no track".
            titleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the controls. When bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Reads "listIndex" from the per-activity preferences, written by saveScrollPosition; 0, the
     * top, is used if nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int position = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0, so the
            // next restore starts at the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index next
                        // to the scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the list to the manager through the static setCurrentPlaylist, then asks it to write
     * Audio580132_playlist.json. The static handoff has to come before startService so the manager
     * finds this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.action.SAVE", null, this, Audio580132_PlaylistManager.class);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", "Audio580132_playlist.json");
        Audio580132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service's position and state onto a newly loaded or expanded playlist, then
     * installs that playlist in the service. If the service holds a list that is neither this same
     * object nor a match for newPlaylist, the method returns without touching the service. Callers
     * assign playlist = newPlaylist first, so the equalsPlaylist test compares the service's list with
     * the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index is 2 but its item there is not the track it
                    // is playing, the playing item is searched in the new list, first as an item
                    // and then by URI. A hit at 5 becomes index 5; a miss gives -1, which
                    // isValidIndex rejects, leaving the index unchanged.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The playback state is copied whenever the service has a playlist, including the
                // equalsPlaylist case, so the rows show the right play or pause mark.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached as well when the service has no playlist yet; then the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The view is looked up lazily and cached. A layout without it makes the call do nothing
     * instead of failing.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * statusText is recorded even when no title view exists. It is what other code compares with
     * the "no track" string and what is saved in the bundle.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by `which`. Back or a touch outside
     * fires the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Before onCreateOptionsMenu has stored refreshMenuItem there is nothing to expand, so the
     * request is kept in progressPending for the menu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a spinner stopped before the menu exists is not replayed
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * color == -1 means no swatch color. The primary color then falls back to the toolbar theme's base
     * color, and stays 0xDFFFFFFF if that theme attribute is 0. "On" indicators use primaryColor
     * and "off" indicators use secondaryColor.
     */
    private void updateColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // The secondary color starts as the primary one and, with a toolbar theme present, becomes
        // blendColor of the theme context and the primary color.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeContext(this, toolbarTheme), primaryColor);
        }
        // Each control is tinted only if the inflated controls layout contains it.
        View play = findViewById(R.id.play);
        if (play != null) {
            ((ImageView) play).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        View pause = findViewById(R.id.pause);
        if (pause != null) {
            ((ImageView) pause).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        View title = findViewById(R.id.track_title);
        if (title != null) {
            ((TextView) title).setTextColor(primaryColor);
        }
        View currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            ((TextView) currentTime).setTextColor(primaryColor);
        }
        View prev = findViewById(R.id.prev);
        if (prev != null) {
            ((ImageView) prev).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        View next = findViewById(R.id.next);
        if (next != null) {
            ((ImageView) next).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        View shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            ((ImageView) shuffle).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        View repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            ((ImageView) repeat).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        View totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            ((TextView) totalTime).setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in a fixed order: external storage mounted, a playlist present, a valid index,
     * not a live stream, and for ringtones a phone-capable device. Each failure shows its own
     * toast; passing all of them starts SetRingtoneService with the item, the list folder and the
     * type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream cannot be set as a sound; the toast names the chosen sound
                    // type through getTypeLabel.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have labels. Any other type throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator and saves
     * REPEAT_MODE, so getRepeatMode returns it from then on. s is shown as a toast only when it is
     * non-empty; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode playlistrepeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistrepeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = playlistrepeatmode;
        }
        updateRepeatIndicator(playlistrepeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playlistrepeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The first call creates the adapter and later calls swap in the current list. The scroll
     * position is restored each time. Auto-play is looked at only once both a playlist and a
     * service exist; otherwise the flags wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio580132));
        } else if (recyclerView.getAdapter() != null) {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // An explicit launch track takes priority; autoPlayPending is also cleared further down,
        // so the default track 0 never plays after it.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            // Auto-play starts only while the service is stopped, or when it is paused on a
            // different playlist. A service paused on this same list is left alone, so returning
            // to the screen does not restart the track.
            if (audioService.isStopped() || ((audioService.isPaused()) && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused()) && !sameList)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached after either branch, so one auto-play attempt, successful or not, uses up the
        // default request.
        autoPlayPending = false;
    }

    /**
     * Refreshes every control from the service. The seek bar is looked up again on each call
     * because onStop sets it to null.
     */
    private void updatePlaybackState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another list, the controls fall back to an
            // idle state: disabled seek bar, zeros, "no track" and the play button shown.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a current track only the progress is reset; the times and title keep
                // their previous text.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is "no track". Titles pushed by NOW_PLAYING_TEXT_CHANGED
                    // therefore stay.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTime);
                    // Starts the once-a-second progressUpdater loop, which ends by itself when the
                    // service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. Only user drags act, seeking
                // the service only while it plays this list; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // updatePlayPauseButtons again requires this list to be playing before it shows
                // the pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode playlistshufflemode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only changes the tint to primaryColor and keeps the drawable. Every other
            // mode resets the shuffle icon and uses secondaryColor.
            switch (playlistshufflemode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode playlistrepeatmode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (playlistrepeatmode) {
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS keeps the plain repeat icon, while ONE_TRACK swaps in the repeat-one
                // icon; both end tinted with primaryColor, against secondaryColor for OFF.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and the service's list, shuffling each when SHUFFLE is
     * chosen, then redraws the indicator and saves PLAYLIST_MODE. s is shown as a toast only when
     * it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistShuffleMode playlistshufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = playlistshufflemode;
            if (playlistshufflemode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistshufflemode;
            if (playlistshufflemode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                // The service's list is shuffled again only when hasSameTracks with the local list
                // is false; with no local list it is always shuffled.
                if (playlist != null) {
                    reshuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistshufflemode);
        SharedPreferences sharedpreferences = getPrefs();

        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistshufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Null or empty text shows nothing. The reused Toast is created on first use with empty text
     * and then relabelled.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package, and onActivityResult with code 50 picks the stored group and track up
     * again; any other answer drops them.
     */
    private void requestWriteSettingsPermission(int group, int trackIndex) {
        pendingRequestCode = group;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valvovel.music_tik_tok.tiktok"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Does nothing until the time view has been looked up. Stopping also forces the label visible,
     * since the blinker may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * playing counts only when the service is playing this playlist. Otherwise the play button shows.
     * Exactly one of play and pause is visible after this call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingHere = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                playingHere = true;
            }
        }

        playing = playingHere;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as from a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextmenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextmenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextmenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextmenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this screen's list and asks it to start the list's current
            // index, or 0 without a list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local index moves and the rows are redrawn, so the next Play
                // starts there.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click always toggles between
                // SEQUENTIAL and SHUFFLE, and the toast says which.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatCompleted stays
                // false for any other constant, which leaves the mode unchanged.
                Playlist.PlaylistRepeatMode playlistrepeatmode = getRepeatMode();
                boolean setRepeatCompleted = false;
                String message = null;
                switch (playlistrepeatmode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        playlistrepeatmode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                        setRepeatCompleted = true;
                        break;

                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        playlistrepeatmode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                        setRepeatCompleted = true;
                        break;

                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        playlistrepeatmode = Playlist.PlaylistRepeatMode.OFF;
                        setRepeatCompleted = true;
                        break;
                }
                if (setRepeatCompleted) {
                    setRepeatMode(playlistrepeatmode, message);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings screen's result is handled here. Example: the user grants it for
        // the alarm entry on track 4, so requestSetSoundPermission(3, 4) continues with the
        // storage permission. Without the grant the pending request is dropped.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestSetSoundPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // Item ids carry track indexes. -1 marks an item not built by onCreateTrackContextMenu's
        // scheme and goes to the superclass.
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int group = menuitem.getGroupId();
        Intent intent = null;
        boolean logEvent = false;
        // The group id picks the action: 1 to 3 set a sound, 4 shares, 6 shows info, and 11 to 19
        // drive playback and the audio cache for the track index. Unknown groups go to the
        // superclass.
        switch (group) {
            default:
                return super.onContextItemSelected(menuitem);

            // Records the track and opens progress dialog 3. onPrepareDialog then starts the fetch
            // that later replaces it with info dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        pendingItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    // The write-settings permission is needed first. Only once it is held does the
                    // storage permission step run; otherwise the system settings detour comes
                    // first.
                    if (canWriteSettings())
                        requestSetSoundPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSoundPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestSetSoundPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;

            // Builds plain text for ACTION_SEND from the track's title, artist, album, year and,
            // for remote tracks, the URI. Missing items or lists show a toast instead, and no
            // chooser starts.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            String shareText = buildNowPlayingText(audioitem);
                            // Falls back to a "listening to" line with the app's name when the
                            // built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameId)});
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Groups 14 and 15 both play the track at the index, using playTrack's binding and
            // refresh path.
            case 15:
            case 14:
                playTrack(trackIndex);
                logEvent = true;
                break;

            // Rewind. If the service is playing this list and trackIndex can be played, it seeks to 0 and
            // clears the cached progress for that URL. Otherwise only the cached progress is
            // cleared, and only when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // Seeking to 0 is only sent to the service when this list is playing and
                    // trackIndex is its current track. Either way the stored progress for the URI
                    // is set to 0 if the cache service is bound, and the rows redraw so the
                    // progress marks update.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Stop (17) and pause (16) act only when the service plays this list and trackIndex is
            // current. They clear the resume state and queue the action intent, which is started
            // after the switch.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;

            // Downloads a cacheable, non-live track and plays it afterwards. The PendingIntent
            // holds a PLAY intent for index trackIndex and a second PendingIntent that reloads the playlist
            // JSON.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(). The
                        // system treats PendingIntents with the same request code and an equal
                        // intent as one and, with flags 0, keeps the earlier one's extras.
                        int requestCode = RequestCodes.next();
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_MANAGER_PREFIX", Audio580132_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TITLE", title);
                        }

                        // The playlist load intent is sent inside the play intent as a
                        // PendingIntent, so whoever receives it can have the manager reload
                        // Audio580132_playlist.json.
                        Intent loadIntent = Audio580132_PlaylistManager.createLoadIntent(this, "Audio580132_playlist.json");
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the same PendingIntent starts the cache
                            // service.
                            if (cacheService != null) {
                                cacheService.download(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without auto-play, under the same cacheable and non-live test as group 11.
            // Unbound, the intent is queued for the startService after the switch.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", false);
                        } else {
                            cacheService.downloadDefault(audioitem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; while it is unbound the item does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        cacheService.cancelDownload(audioitem.uri);
                    }
                }
                break;

            // Deletes the cached copy, directly when bound and otherwise through a DELETE intent
            // started after the switch.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(trackIndex);
                    if (audioitem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioitem.uri);
                        } else {
                            cacheService.deleteCachedFile(audioitem.uri);
                        }
                    }
                }
                break;
        }
        // Groups 12, 16, 17 and 19 leave their service intent here rather than starting it inside
        // the switch.
        if (intent != null) {
            startService(intent);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group reports the item as consumed, even when its guards made it do
        // nothing.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareOptionEnabled) {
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

        // The refresh item stays only for expandable playlists. Once refreshMenuItem is stored, a
        // spinner requested earlier through progressPending starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            // Always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position before the list is rebuilt, so refreshAdapter can return
            // to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items count as handled only with a playlist present; without one they go
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text, in order of choice: the service's now-playing text plus the URI of a
            // remote item; else the list's current item; else the app's name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Both shuffle items return false after applying the mode, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Example: title "Song", artist "A", album "B" and no year gives "Song (A, B)"; a remote item
     * adds a space and its URI. An item without a title but with a URI gives just the URI. The
     * result is always wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null && audioitem.title != null && audioitem.title.length() > 0) {
            String artist = audioitem.artist;
            String album = audioitem.album;
            String year = audioitem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            text = audioitem.title;
            if (hasArtist || hasAlbum || hasYear) {
                text = audioitem.title + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            if (audioitem.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioitem.uri;
            }
        } else if (audioitem != null && audioitem.uri != null && audioitem.uri.length() > 0) {
            text = audioitem.uri;
        }
        // Even an empty text is passed through the format, so the returned string is never empty.
        return getString(R.string.listening_to, new Object[]{text});
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio580132_activity_title);
        // Inflates the music controls into their stub with no inflated id of its own, so the
        // controls keep the ids from their layout. The stub is hidden if inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Registers this activity as the click listener for play, pause, previous, next, shuffle
        // and repeat; onClick dispatches on the view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        View view = findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);
        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);
        // Becomes true when the bundle shows the info dialog open or a fetch in progress. It makes
        // the later playlist load use a max age of 0.
        boolean trackInfoInState = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoInState = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoInState = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The refresh flags are restored so the menu and the spinner come back as they were.
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // A recreated screen has used the launch's track already.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Default auto-play of track 0 happens only on a fresh launch that did not come from a
        // notification. Example: after a rotation, bundle is non-null, so the flag is false.
        autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, a list that cannot be expanded is built at once from the
        // resource arrays and shown. An expandable one is requested from the manager and arrives
        // later through PLAYLIST_LOADED or NOT_LOADED.
        if (!Audio580132_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio580132_track_types, R.array.Audio580132_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Audio580132/playlist_1019865_879380_580132";
                Playlist.PlaylistBuilder resourceBuilder = playlistbuilder.withTracks(this, R.array.Audio580132_track_files, R.array.Audio580132_track_titles, R.array.Audio580132_track_descriptions, R.array.Audio580132_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            } else {
                refreshNeeded = true;
                // The max age is 0 when the info dialog was open or being fetched, and otherwise
                // DAY_IN_MILLIS.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoInState)
                    maxAge = DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge);
            }
        } else {
            // The manager is already loading or expanding, so the screen waits for its broadcast.
            // Only a fresh launch recomputes the expandable flags; a recreated one keeps those
            // from the bundle.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio580132_track_types, R.array.Audio580132_track_files);
                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }

            if (Audio580132_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 selects the theme fallback until onToolbarSwatchReady supplies real colors.
        updateColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // sections and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int j) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Leaves the switch to build the progress dialog below.
            case 3:
                break;
        }
        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getString(R.string.getting_track_info));
        progressdialog.setIndeterminate(true);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops the fetch with interruption and discards
                // the dialog, so no late result opens the info dialog.
                if (metadataLoader != null) {
                    metadataLoader.cancel(true);
                    metadataLoader = null;
                    pendingItem = null;
                    removeDialog(3);
                }
            }
        });
        return progressdialog;
    }

    @Override
    public void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        // Cancels any fetch and drops the pending item and the service reference before the
        // superclass tears the screen down.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                return;

            case 2:
                // Each of the five sections (title, artist, album, year, stream stats,
                // description) is shown only when its field is non-empty; the heading, divider and
                // text are then hidden together. The title falls back to a "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    View view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        ((TextView) view).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    View text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            ((TextView) text).setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the new
                                // text; scrolling before layout could be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream info through TrackFetcher, but only when isNewHtml
                    // accepts the URI. A null URI, or one equal to lastBadHtml, shows the dialog
                    // with empty stream info at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackFetcher trackfetcher = new TrackFetcher(new TrackFetcher.FetchListener() {
                                @Override
                                public final void onStreamInfoReceived(StreamInfo streaminfo) {
                                    showTrackInfo(item, streaminfo);
                                }
                            });
                            metadataLoader = trackfetcher;
                            trackfetcher.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Shared by the asset and URL tasks. It clears the loader fields, then on the
                    // UI thread fills the fields, using the item's title when the result has none
                    // and empty strings for a missing artist, album or year, and opens dialog 2.
                    final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfoReceived(final TrackInfoResult audiotrackinfo) {
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audiotrackinfo != null && audiotrackinfo.title != null && audiotrackinfo.title.length() > 0 ? audiotrackinfo.title : item.title;
                                        trackInfoArtist = audiotrackinfo != null && audiotrackinfo.artist != null ? audiotrackinfo.artist : "";
                                        trackInfoAlbum = audiotrackinfo != null && audiotrackinfo.album != null ? audiotrackinfo.album : "";
                                        trackInfoYear = audiotrackinfo != null && audiotrackinfo.year != null ? audiotrackinfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewHtml(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackTask assettracktask = new AssetTrackTask(trackInfoListener);
                        metadataLoader = assettracktask;
                        try {
                            String url = item.uri;
                            // A recreated screen may not have its list back yet: the manager's
                            // copy of it then gives the folder.
                            Playlist source = playlist != null ? playlist : Audio580132_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3" from the
                            // assets. A null or empty folder opens the URI as given.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assettracktask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            // A failed open clears the fetch state and shows an "unable to get
                            // track info" toast naming the track.
                            metadataLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showToast(getString(R.string.unable_to_get_track_info, new Object[]{item.title}));
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Tracks that are neither live streams nor assets are read through
                    // UrlTrackTask from their URI.
                    UrlTrackTask urltracktask = new UrlTrackTask(trackInfoListener);
                    metadataLoader = urltracktask;
                    urltracktask.execute(new String[]{item.uri});
                    return;
                }
                // Reached with no pending item, such as after the fetch state was lost; the toast
                // then names the track generically.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showToast(getString(R.string.unable_to_get_track_info, new Object[]{getString(R.string.track)}));
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu groups; 3 maps to alarm type 4. grantResults[0] == 0 is
     * PackageManager.PERMISSION_GRANTED. An empty result, as when the request is interrupted, sets
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reset after every result, including ones passed to the superclass, so a stale request is
        // never picked up later.
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For expandable lists, the screen picks up from the manager's last recorded status. EXPANDED
     * repeats the expansion; SAVED reloads the JSON with a max age of 86400000 ms (24
     * hours). Any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Only EXPANDED and SAVED statuses trigger work, as the doc above says.
            PlaylistStatus playliststatus = Audio580132_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change rather than left.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a change made on another screen takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioStateReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.ERROR");
            // Only broadcasts carrying the default category match these filters.
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, audioStateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once, even before the binding completes; onServiceConnected
        // refreshes them again.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio580132_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled with interruption, so onPostExecute skips its redraw for a screen that is no
        // longer visible.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when bound or still connecting, and resetting both flags, lets the next onStart
        // bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next onStart and updatePlaybackState look these views up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears progressPending, so a stopped screen does not
        // replay it later.
        stopRefreshAnimation();
    }

    /**
     * vibrantColor == -1 keeps the controls' background. darkColor goes to updateColors, where
     * -1 means the theme fallback.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            View view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        updateColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio580132_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from the activity_000_classes array.
     */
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background pass that brings the cache entries for each track into line with the network and
     * the service. Keep flags hold only while Wi-Fi is connected and the cached file exists,
     * queued downloads start when allowed, and play marks follow the service's current track. It
     * returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and views the task reads.
         */
        Audio580132 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both network tests are read once at the start, so the whole pass uses a single
                // snapshot.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, each item is compared with AudioItem.empty()
                    // instead of a real track.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The cancel check runs once per item, so a cancelled task stops at the next
                    // track.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheitem = activity.cacheService.getItem(url);
                                if (cacheitem.keep) {
                                    // A kept entry loses its keep flag once Wi-Fi drops or its
                                    // file is missing.
                                    if (!(wifiConnected && activity.cachedFileExists(cacheitem.fileName))) {
                                        activity.cacheService.setKeepFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry without keep is promoted to keep under
                                    // the same test; otherwise its status goes back to NONE. Both
                                    // count as a change.
                                    if (wifiConnected && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.cacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // QUEUED entries are downloaded only when downloads are allowed
                                // and the track is downloadable and not live. A PLAYING or
                                // STREAMING mark on any track other than the service's current one
                                // on this list becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(audioitem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, and PAUSED when paused. Any other
                            // service state skips to the next item and keeps its status.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the keep and DOWNLOADED rules run. The continue
                    // statements skip entries needing no change, so changed stays false for them.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheitem = activity.cacheService.getItem(url);
                                if (cacheitem.keep) {
                                    if (wifiConnected && activity.cachedFileExists(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setKeepFlag(url, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheitem.fileName)) {
                                        activity.cacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the rows only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the service's local broadcasts and ignores all of them unless the service is
     * playing this screen's list, so another list's events do not change these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.STATE");
                intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra is not the name of
                // a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(extraState)) {
                    // Preparing: shows the new title and the pause button, stops the blink and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the seek bar is looked up again if needed, and the title is blanked
                    // unless it already reads "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the progress polling.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, which show each track's play or pause mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates pushed by the service move the seek bar and time label without
            // waiting for the next poll.
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int extraPosition = intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extraPosition);
                    setCurrentTimeText(TimeFormatter.format(extraPosition));
                }
                return;
            }
            // Empty text becomes "no track". While the service is stopped, new text replaces a
            // title other than "no track" with an empty one.
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extraMsg = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.NOW_PLAYING_TEXT");
                if (extraMsg == null || extraMsg.length() == 0) {
                    extraMsg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Player is stopped and a message other than "no track" is already shown.
                        extraMsg = "";
                    }
                }
                setTrackTitle(extraMsg);
                return;
            }
            // The first test only rules out TRACK_CHANGED, so this branch runs for the ERROR
            // action alone and shows its message as the title.
            if (!"com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvovel.music_tik_tok.tiktok.broadcast.ERROR".equals(action)) {
                String extraMsg = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.ERROR_MESSAGE");
                if (extraMsg != null) {
                    setTrackTitle(extraMsg);
                }
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the screen's list and is
     * passed to the service; a list that cannot be loaded triggers an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new list to the service if this screen controls its playlist.
                boolean controlling = true;
                // Computed before the list is replaced, so it asks whether the service's list
                // matched the screen's old list. A service with no list counts as controlled; a
                // missing service does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    controlling = false;
                }
                // The saved modes are read before the new list is installed, then applied to it,
                // so a loaded file cannot override the user's shuffle and repeat choice.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio580132_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Example: if the service's list matched the old list but not the new one,
                    // syncServicePlaylist returns early, and the controlling branch below still
                    // installs the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded list is written straight back through the manager.
                    savePlaylist();
                    if (controlling) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            // With no usable saved file, the list is rebuilt from the resource arrays instead.
            if ("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same install steps as PLAYLIST_LOADED, without the save (the expand request already
            // asked for one) and without the playback refresh; the spinner stops whatever the
            // outcome.
            if ("com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean controlling = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    controlling = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio580132_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (controlling) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // The first test only rules out PLAYLIST_SAVED, so this branch runs for ERROR alone.
            // Only ERROR_EXPANDING acts, by stopping the spinner; a status that is not a
            // PlaylistStatus name makes valueOf throw.
            if (!"com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvovel.music_tik_tok.tiktok.Audio580132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
