/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, while an AudioCacheService handles downloads and cache state. When the track
 * resources can be expanded, the Audio580137_PlaylistManager service loads or builds the playlist
 * and reports back through local broadcasts to PlaylistManagerReceiver; otherwise the playlist is
 * built directly from resource arrays in onCreate. The playback service reports its state through
 * broadcasts to AudioServiceReceiver. The seek bar, play/pause buttons and title show live data
 * only while the service holds a playlist that matches this screen's playlist, tested with
 * matches. Shuffle and repeat modes are stored in shared preferences and read from there before
 * the playlist or the service. Setting a track as a system sound passes the action and track index
 * through pendingStorageRequestCode and pendingStorageRequestArg across a write-settings step and
 * then a storage-permission step.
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

import com.valvovel.music_tik_tok.tiktok.Playlist.PlaylistAdvanceReason;
import com.valvovel.music_tik_tok.tiktok.Playlist.PlaylistRepeatMode;
import com.valvovel.music_tik_tok.tiktok.Playlist.PlaylistShuffleMode;
import com.valvovel.music_tik_tok.tiktok.Playlist.PlaylistSource;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio list screen. It is the click listener for the transport and indicator
 * buttons and the receiver of row clicks and context-menu requests from PlaylistAdapter; each
 * adapter callback takes the row's index in the playlist field.
 */
public class Audio580137 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean                    enabled                         = true;
    /**
     * One checker shared by every instance; isParentReachable asks it, with the "material" key,
     * whether a parent screen can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker                  = new AndromoActivity.ParentChecker();
    protected           RecyclerView          recyclerView;
    protected           LinearLayoutManager   layoutManager;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getAppNameId, and the share
     * fallbacks pass it to AppInfo.getAppName to build the app-name text.
     */
    int            listeningToStyle           = -1;
    /**
     * The trackInfo fields hold the contents of track-info dialog 2, so that onPrepareDialog can
     * copy them into the view and onSaveInstanceState can carry them across recreation;
     * showTrackInfo fills them and onCreate reads them back.
     */
    int trackInfoScrollY;
    String         trackInfoTitle;
    String         trackInfoAlbum;
    String         trackInfoArtist;
    String         trackInfoYear;
    String         trackInfoShoutcast;
    String         trackInfoDescription;
    /**
     * Item whose information is being fetched. A non-null value means a fetch was started and has
     * not finished; it is saved as "GettingTrackInfo", and onCreate then loads the playlist with a
     * maximum age of 0.
     */
    AudioItem      trackInfoItem;
    /**
     * The running information fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    MetadataTask   trackInfoTask;
    /**
     * URL of the last live stream whose information fetch reported an error; isNewBadHtml compares
     * against it so the same failing stream is not fetched again. Being volatile, a write from
     * another thread is seen by later reads.
     */
    volatile       String        lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's OK button and its cancel clear
     * it, and onSaveInstanceState reads the dialog's scroll position only while it is set.
     */
    boolean        showingTrackInfo;
    private View      trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared with the no_track string to decide whether a new title may replace
     * it.
     */
    private String                    statusText;
    private   int                     toolbarSwatchColor;
    /**
     * Action type (1 ringtone, 2 notification, 3 alarm) waiting for a permission; -1 means nothing
     * is pending. The value doubles as the permission request code, so onRequestPermissionsResult
     * can map it back to a ringtone type.
     */
    private   int                     pendingStorageRequestCode       = -1;
    /**
     * Track index for the pending action, read by onRequestPermissionsResult. It and the code
     * above are set together and reset to -1 together at the end of every path.
     */
    private   int                     pendingStorageRequestArg        = -1;
    /**
     * One toast made lazily by showToast and reused; each new message replaces its text instead of
     * creating another toast.
     */
    private   Toast                   toast                           = null;
    private   LocalBroadcastManager   broadcastManager;
    /**
     * activeColor and inactiveColor are starting values; applyToolbarColors sets both from the
     * toolbar theme or the swatch, and the indicator methods read them when they recolour.
     */
    private   int                     activeColor                     = 0xdfffffff;
    private   int                     inactiveColor                   = 0xdfffffff;
    /**
     * playbackBinding is set when bindService is called and playbackBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private   boolean                 playbackBound                   = false;
    private   boolean                 playbackBinding                 = false;
    /**
     * Connection to the playback service. On connect it stores the service, refreshes the
     * controls, reconciles the two playlists and runs any pending automatic play.
     */
    private   ServiceConnection       playbackConnection              = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service is reached through a reference held by ServiceBinder; the steps below
            // null-check audioService before using the service.
            audioService = (AudioService)binder.serviceReference.get();
            playbackBound = true;

            // Display the current track info
            updateSeekBar();

            // If the current track is paused, blink the time display
            if (audioService != null && isCurrentlyPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }

            // If we already have a playlist when the playback service finally starts, use the
            // playlist to update (or create) the playlist managed by the playback service.
            if (playlist != null && audioService != null) {
                Playlist playlistForService = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist;
                // resumePosition 0 and setResumePlayback(false) make the next play start from the
                // beginning of the track.
                if (playlistForService == null || playlistForService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // Use the service's playlist and refresh the list so the recycler view
                    // reflects the current playing track.
                    if (playlist.matches(playlistForService)) {
                        playlist = playlistForService;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistForService);
                        }
                    }
                }

                // Notify the service that it's time to play a track, unless it plays, or is paused
                // on this playlist, as in refreshAdapter
                boolean idle = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                // A track asked for by the launch intent wins over the plain pending flag. Both
                // are cleared once the service is connected, whether or not a track was played, so
                // a later reconnection does not play again.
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

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps the reference it had.
            playbackBound = false;
        }
    };
    private   boolean                 cacheServiceBound;
    /**
     * Connection to the cache service. On connect it selects the shared cache file and then hands
     * this screen's own cache file to mergeAndDelete.
     */
    private   ServiceConnection       cacheConnection                 = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // Tell the cache service the name of the cache file
            audioCacheService.selectFile("audio_cache.dat");

            // And the name of this activity's cache file
            audioCacheService.mergeAndDelete("Audio580137_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    /**
     * This screen's playlist. It is null until built in onCreate or delivered by the playlist
     * manager, and onServiceConnected or PlaylistManagerReceiver may replace it with another
     * object.
     */
    private   Playlist                playlist;
    private   AudioCacheController    playlistLoader;
    private   AudioServiceReceiver    audioServiceReceiver;
    private   SetRingtoneReceiver     ringtoneReceiver;
    private   PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once both the playlist and the service exist, and is cleared after that check in
     * refreshList or onServiceConnected.
     */
    private   boolean                 autoPlayPending;
    /**
     * Index from the launch intent's "AutoPlayTrack" extra; -1 means no particular track. It is
     * reset to -1 after the first check that has a service.
     */
    private   int                     autoPlayTrack                   = -1;
    /**
     * True when the track resource arrays need expanding by the playlist manager. It decides
     * whether onCreate loads or builds the playlist, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private   boolean                 playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private   boolean                 retainingInstance;
    /**
     * The refresh item of the options menu, or null before the menu exists or when the menu has no
     * refresh item; showRefreshMenu and hideRefreshMenu expand or collapse its action view.
     */
    private   MenuItem                refreshMenuItem;
    /**
     * Remembers a request to start the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu honours it, and showRefreshMenu or hideRefreshMenu clears it.
     */
    private   boolean                 startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes that
     * item.
     */
    private   boolean                 needRefreshAction;
    /**
     * These views are looked up lazily on first use. onStop and playTrack set trackTitleView to
     * null so the next setTrackTitle finds the view again, and updateSeekBar looks the seek bar up
     * on every call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView    currentTimeView;
    private TextView    totalTimeView;
    private TextView    trackTitleView;
    private SeekBar     seekBar;
    private   AudioService            audioService;
    // Service that handles caching for us.
    private   AudioCacheService       audioCacheService;
    /**
     * Toggled by each blink step. It starts false, so the first step hides the time: false sets
     * INVISIBLE and flips to true, and the next step sets VISIBLE.
     */
    private   boolean                 blinkVisible                    = false;
    /**
     * Made while the activity is constructed, so it posts to that thread's looper; showTrackInfo
     * and the fetch error path rely on it to reach the views.
     */
    private final   Handler           handler     = new Handler();
    private   BlinkHelper             blinkAnimator                   = new BlinkHelper(new Runnable() {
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
     * Cancelled and dropped in onStop.
     */
    private   CacheUpdateTask         cacheUpdateTask;
    /**
     * Display rotation recorded in onCreate; -1 means it was not read.
     */
    private   int                     lastRotation    = -1;
    /**
     * Refreshes the seek bar and time text, then posts itself again after 1000 ms only while the
     * service is playing; once playback stops the chain ends, and updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater  = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the text then shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Only update again if we're playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text "title (album, year, comment) uri", where only the non-empty fields
     * appear and the uri only for remote items. Example: title "Song", no album, year "1999",
     * comment "live", remote uri "u" gives "Song (1999, live) u". With no title it uses the uri
     * alone. The result is always the listening_to string wrapped around that text, even when the
     * text is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String year = audioItem.year;
                final String comment = audioItem.comment;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasComment = (comment != null && comment.length() > 0);
                // The parentheses appear only if at least one field exists, and the fields keep
                // album, year, comment order joined by ", ".
                if (hasAlbum || hasYear || hasComment) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasComment) {
                            title += ", " + comment;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasComment) {
                            title += ", " + comment;
                        }
                    } else if (hasComment) {
                        title += comment;
                    }
                    title += ")";
                }

                // Append the link
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the action and track before anything else, because the permission answer arrives
     * later in onRequestPermissionsResult, which reads pendingStorageRequestArg. The action type
     * is also used as the request code, so 1, 2 and 3 come back as the same numbers.
     */
    private void requestStoragePermissionThenSet(int actionType, int trackIndex) {
        pendingStorageRequestCode = actionType;
        pendingStorageRequestArg = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int btnID) {
                                switch (btnID) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear retained data on cancel and return
                                        pendingStorageRequestCode = -1;
                                        pendingStorageRequestArg = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // We can request the permission.
                                        ActivityCompat.requestPermissions(Audio580137.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingStorageRequestCode);
                                        break;
                                    default:
                                        // Treat anything else like a cancel
                                        pendingStorageRequestCode = -1;
                                        pendingStorageRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear retained data on cancel
                                pendingStorageRequestCode = -1;
                                pendingStorageRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionType);
            }
        } else {
            // The permission is already granted, so the sound is set at once. An action type
            // outside 1 to 3 sets nothing, but the pending values are still cleared.
            switch (actionType) {
                case 1:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingStorageRequestCode = -1;
            pendingStorageRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxPlaylistAge in
     * milliseconds (a day, or 0 from onCreate when track info was showing or being fetched). The
     * answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent loadIntent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.action.LOAD", null, this,
                Audio580137_PlaylistManager.class);
        loadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME",
                "Audio580137_playlist.json");
        loadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        // Toss the request to the Playlist manager service
        startService(loadIntent);
    }

    /**
     * Called when a track's information is ready. The fetch state is cleared at once on the
     * calling thread; the dialog work is posted to the handler, where progress dialog 3 is removed
     * and dialog 2 is filled and shown. Artist, album and year are always blanked on this path, so
     * only the title, the stream block and the description can appear.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutCastInfo = "";
                    // Only a null value or the object returned by StreamInfo.empty() (compared by
                    // reference) counts as no stream data; the title is then the item's title
                    // alone.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        // With a song title the text is the item title, a blank line, then the
                        // song title, the two joined by two line separators.
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
                                audioItem.title + nl + nl + streamInfo.getSongTitle() : audioItem.title;

                        // The stream block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutCastInfo = getString((streamInfo.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutCastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New information always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields set above into
                    // the dialog view; the fields must therefore be set before this call.
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE" and shows the optional toast. Switching to
     * SHUFFLE shuffles this playlist straight away.
     */
    private void setShuffleMode(PlaylistShuffleMode shuffleMode, String toastString) {
        // Set the playlist's shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the playback playlist's shuffle mode
        Playlist playbackPlaylist = null;
        if (audioService != null) {
            playbackPlaylist = audioService.getPlaylist();
        }

        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled only when hasSameTracks says it differs
                    // from this screen's playlist, which was already shuffled above; with no
                    // playlist here it is always shuffled.
                    if (!playbackPlaylist.hasSameTracks(playlist)) {
                        playbackPlaylist.shuffle();
                    }
                } else {
                    playbackPlaylist.shuffle();
                }
            }
        }

        // And update the display
        updateShuffleIndicator(shuffleMode);

        // Save it in the preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // If we were supplied a toast string, show that too.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolours it with activeColor; SEQUENTIAL
     * and any other value reset the drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(PlaylistShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE :
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(PlaylistRepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the one before it, so ALL_TRACKS ends up
                    // drawn in activeColor with SRC_IN.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service, then to this screen's playlist, redraws the indicator, stores
     * it under "REPEAT_MODE" and shows the optional toast. Either object may be missing; the
     * preference is still written.
     */
    private void setRepeatMode(PlaylistRepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save it in the preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // If we were supplied a toast string, show that too.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; a dismiss with back or by touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service holds this screen's
        // playlist; otherwise the play button shows. Exactly one of the two is visible when both
        // exist.
        boolean showPause = playing && isCurrentlyPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise it
        // checks for the file at the path the cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String path) {
        // The html is "new" if the path isn't the same as last
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Gives the service a newly delivered playlist while keeping the track the service is on. If
     * the service's playlist neither equals this screen's playlist nor matches the new one, the
     * method returns without touching the service; a service with no playlist just receives the
     * new one.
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

                    // Get the index of the track the service is playing; if the item there
                    // doesn't match the service's current item, look it up in the new list.
                    int playingTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the same track as
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, by item and then by uri. Example: the service plays uri "b", and
                    // the new list holds "b" at 1, so index 1 is used.
                    if (playingTrackIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(playingTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(audioItem);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }

                    // An index still -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // Copying the service's state lets the list draw the playing or paused track
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // A negative index means no row; nothing is played.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each option's group id names the action and its item id carries the track index;
     * onContextItemSelected reads both back. Groups are 6 info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share. Ringtone is offered only when the device has telephony, and
     * nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add the track info menu option
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (Audio580137.this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (Audio580137.this.notificationSoundEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (Audio580137.this.alarmSoundEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (Audio580137.this.shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio580137_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return Audio580137.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // No matter the result, the user came back from the settings page, so check for
        // settings permission and, if allowed, continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingStorageRequestCode != -1 && pendingStorageRequestArg != -1) {
                    requestStoragePermissionThenSet(pendingStorageRequestCode,
                            pendingStorageRequestArg);
                }
            } else {
                // Clear pending settings data
                pendingStorageRequestCode = -1;
                pendingStorageRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts it on the playlist's
            // current index, or index 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Before telling the audio player to start playing, send it the
                    // current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // Notify the service that it's time to play the current track
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // The intent should cause a pause
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // The intent should cause a stop
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If we're playing, tell the playback service to go to the previous track.
                if (isCurrentlyPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // If we're not playing, just move back in the playlist and refresh the list
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If we're playing, tell the playback service to go to the next track.
                if (isCurrentlyPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(PlaylistAdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (getShuffleMode() == PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                PlaylistRepeatMode repeatMode = getRepeatMode();
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackContextMenu; -1 is not a track row
        // and goes to the superclass. Groups not listed below also go to the superclass, and every
        // handled group returns true.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // for 3 reads it to choose and start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Without permission to write system settings, the settings page is requested
                // first; with it, the storage permission comes next. Both paths end in
                // setAsRingtone with the ringtone type for this group.
                if (Audio580137.this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, menuItemIndex);
                    } else {
                        requestWriteSettingsThenSet(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (Audio580137.this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, menuItemIndex);
                    } else {
                        requestWriteSettingsThenSet(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (Audio580137.this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, menuItemIndex);
                    } else {
                        requestWriteSettingsThenSet(3, menuItemIndex);
                    }
                }
                break;
            case 4:
                if (Audio580137.this.shareEnabled) {
                    Intent shareIntent = null;
                    if (Audio580137.this.playlist != null) {
                        AudioItem audioItem = Audio580137.this.playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // An empty description falls back to the listening_to text around the
                            // app name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, listeningToStyle));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingID = RequestCodes.next();
                        Playlist trackPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", menuItemIndex);
                        int playerType = 0;
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", playerType);

                        // Add the playlist ID so the play service can use it
                        if (trackPlaylist != null) {
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_ID", trackPlaylist.id);
                        }

                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580137_PlaylistManager.getActionPrefix());

                        // Add the track's title
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TITLE", title);
                        }

                        // Add an intent the service can use to re-load the playlist
                        Intent loadIntent = Audio580137_PlaylistManager.createLoadIntent(this,
                                "Audio580137_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingID, intent,
                                0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent audioCacheIntent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioItem.uri);
                                audioCacheIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(audioCacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the track request
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the track if it's the current one
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop the track if it's the current one
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Reset the saved playback position of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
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
            case 19:
                // Delete the cached track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here: the music controls are inflated before their buttons are looked up, the
     * list is set up before any refreshList, saved state is read before the launch intent, and the
     * playlist path is chosen last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio580137_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // If there is a play button, set its click method to this activity
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // If there is a pause button, set its click method to this activity
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        // If we have a prev and next button, set their onClick methods to this activity
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler view is expected in the layout; it is dereferenced without a null check
        // here and in several later methods.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Define which text style this app uses when showing the text "listening to"
        if (listeningToStyle == -1) {
            listeningToStyle = AppInfo.getAppNameId(this);
        }

        // Check for saved instance state info
        boolean savedInstanceStateIsNull = (savedInstanceState == null);
        boolean gettingTrackInfo = false;
        if (!savedInstanceStateIsNull) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes, "LastBad7Html", exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item saved here means a fetch was running when the state was saved.
            gettingTrackInfo = (trackInfoItem != null);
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the intent starts to play, handle the extras here
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Only a fresh launch reads the play request from the intent; a recreated screen keeps
        // autoPlayTrack at -1.
        if (intent != null && savedInstanceStateIsNull) {
            // "AutoPlayTrack" defaults to -1, which means no specific track. A recreated screen
            // has used the launch's track already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from a notification gives false, so no automatic play of track 0 is
        // requested; a recreation also gives false.
        autoPlayPending = (savedInstanceStateIsNull && !fromNotification);

        // Create the playlist if it isn't being loaded or expanded
        if (!Audio580137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio580137_track_types,
                    R.array.Audio580137_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to one day old is requested; the age drops to 0 when track
                // info was showing or being fetched.
                long playlistAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    playlistAge = 0;
                }
                loadPlaylist(playlistAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio580137/playlist_1019865_879380_580137";
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio580137_track_files,
                        R.array.Audio580137_track_titles, R.array.Audio580137_track_descriptions,
                        R.array.Audio580137_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        } else {
            // A fresh launch computes expandability itself; a recreation keeps the restored value.
            // The refresh spinner is started only when the manager is expanding.
            if (savedInstanceStateIsNull) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio580137_track_types,
                                R.array.Audio580137_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio580137_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Make sure we adjust the correct volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ads
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));

        // Save the current rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Update indicator colors for this theme
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)

                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int btnID) {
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
            }
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the share item if we need to; otherwise, display it as an icon
        if (Audio580137.this.shareInOptionsMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            // Get a reference to the refresh menu item so we can show when we
            // start playlist updates
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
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
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled and the service reference dropped before the
        // superclass tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        PlaylistShuffleMode shuffleMode;
        PlaylistRepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            // This item always shows the "no current track" message.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh :
                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    handled = true;
                    repeatMode = PlaylistRepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    handled = true;
                    repeatMode = PlaylistRepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    handled = true;
                    repeatMode = PlaylistRepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.share: {
                // The share text prefers the service's now-playing text (unless it is the no_track
                // text) plus the uri of a remote item; next the current item of this playlist; and
                // last the listening_to text around the app name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Use the now playing text and append the link, if we have one
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, listeningToStyle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off :
                shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on :
                shuffleMode = PlaylistShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The intent should cause a stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position to preferences
        saveListPosition();

        // Clear flag so we know an orientation change isn't going to restore our activity
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section (artist, album, year, stream, description) shows its heading,
        // divider and text only when its text is non-empty, and hides all three otherwise. For
        // dialog 3 it starts the fetch that ends in showTrackInfo: live streams through
        // TrackFetcher, assets through AssetTrackTask and other items through UrlTrackTask.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after the new text has been laid out,
                            // so the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem tempItem = trackInfoItem;
            if (tempItem != null) {
                if (tempItem.type.isLiveStream()) {
                    // A stream whose uri equals the last failed one is not fetched again; the
                    // dialog shows the title only.
                    if (isNewBadHtml(tempItem.uri)) {
                        final AudioItem audioItem = trackInfoItem = tempItem;
                        TrackFetcher.FetchListener callback = new TrackFetcher.FetchListener() {
                            @Override
                            public void onFetchError(String badHtmlUrl, int errorCode) {
                                // Recording the failed URL makes the next request for this stream
                                // skip the fetch.
                                if (badHtmlUrl != null) {
                                    lastBadHtml = badHtmlUrl;
                                }
                            }
                            @Override
                            public void onStreamInfoReceived(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        TrackFetcher fetcher = new TrackFetcher(callback);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[] {audioItem.uri});
                    } else {
                        // The HTML we retrieved was the same as last; show what we have
                        showTrackInfo(tempItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem audioItem = trackInfoItem = tempItem;
                    TrackInfoListener callback = new Audio580137_TrackInfoListener(this, audioItem);
                    if (tempItem.isAsset()) {
                        AssetTrackTask assetTask = new AssetTrackTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            // A recreated screen may not have its list back yet: the manager's
                            // copy of it then gives the folder.
                            Playlist source = playlist != null ? playlist : Audio580137_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            String path = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackTask urlTask = new UrlTrackTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{ audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the shuffle mode on or off menu item for this playlist
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode menu item for this playlist
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlaylistRepeatMode currentRepeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes equal the action types 1 to 3. An empty result array, as after a cancelled
        // request, or a denial sets nothing. The pending values are cleared for every code,
        // including those passed to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingStorageRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingStorageRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingStorageRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingStorageRequestCode = -1;
        pendingStorageRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. The manager's stored status decides:
        // EXPANDED expands again, SAVED loads with a one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio580137_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // If we're retaining, set the flag so we can recognize an orientation change before
        // the activity is resumed
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is open, and onCreate takes its presence as the
        // sign that one was.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise no
        // offset is written and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View descriptionView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionView != null) {
                trackInfoScrollY = descriptionView.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the player service here...
        if (!playbackBound && !playbackBinding) {
            playbackBinding = true;
            Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach a receiver to update status from the service
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Attach a receiver for results from the set ringtone service
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Attach a receiver to update status from the playlist manager
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Make sure our UI is up-to-date
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio580137_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop updating the cache states
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // If we have a player service, unbind it here
        if (playbackBound || playbackBinding) {
            // A connection that is still pending is unbound too, so it neither leaks nor blocks
            // the next onStart's bind.
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBinding = false;
        }

        // Release the status update receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release the set ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Release the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor) {

        // Store the latest swatch color and use it for the music controls background
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringID);
    }
    private boolean                   ringtoneEnabled                 = true;
    private boolean                   notificationSoundEnabled        = true;
    private boolean                   alarmSoundEnabled               = true;
    private boolean                   shareEnabled                    = true;
    private PlayerType                streamMode                      = PlayerType.STREAM;
    private boolean                   shareInOptionsMenu              = true;

    private static String getAnalyticsEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no such permission to check, so the result is true.
        boolean allowed = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Collapses the spinner when the menu exists and cancels any spinner still waiting for the
     * menu.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The current index is set locally even without a service. Only when the adapter yields an
     * item and the service is bound is the playlist sent and a PLAY intent started with the index.
     * If the connection flag is false, the same intent is used to bind; otherwise the controls are
     * refreshed now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // Send the current playlist to the service
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);      // Don't resume playback at last saved pos

            // Notify the service that it's time to play a track
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // If we're not bound, do that now
            trackTitleView = null;
            if (!playbackBound) {
                playbackBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Without a stored value the default is SEQUENTIAL; a stored name that is not a mode makes
     * valueOf throw IllegalArgumentException.
     */
    private PlaylistShuffleMode loadShuffleMode() {
        // Read the shuffle mode from the preferences
        PlaylistShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = PlaylistShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        // The modes live in this private preferences file, so any screen opening the same name
        // reads and writes the same shuffle and repeat values.
        return this.getSharedPreferences("com.valvovel.music_tik_tok.tiktok.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; the list scrolls to the saved row, or to 0
        // when none is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private PlaylistRepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF by default whenever preferences exist, so the playlist,
        // service and OFF fallbacks are used only when no preferences object is returned.
        PlaylistRepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = PlaylistRepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private PlaylistShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences, then the playlist, then the service, then
        // SEQUENTIAL.
        PlaylistShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private PlaylistRepeatMode loadRepeatMode() {
        // Read the repeat mode from the preferences
        PlaylistRepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = PlaylistRepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            PlaylistRepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's playback state and current index when there is a playlist.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentlyPlaying() {
        // True whenever the service holds a playlist that matches this one, whether it is playing,
        // paused or stopped.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE gives
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mounted = true;
        }
        return mounted;
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system page for this
     * package's write-settings permission with request code 50, which onActivityResult handles.
     * Cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsThenSet(int actionType, int trackIndex) {
        pendingStorageRequestCode = actionType;
        pendingStorageRequestArg = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int btnID) {
                        switch (btnID) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear retained data on cancel and return
                                pendingStorageRequestCode = -1;
                                pendingStorageRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system page for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valvovel.music_tik_tok.tiktok"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Treat anything else like a cancel
                                pendingStorageRequestCode = -1;
                                pendingStorageRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear retained data on cancel
                        pendingStorageRequestCode = -1;
                        pendingStorageRequestArg = -1;
                    }
                }
        );
    }

    /**
     * ringtoneType must be one of RingtoneManager's alarm, notification or ringtone types, because
     * getRingtoneTypeName throws for anything else. Live streams cannot become system sounds, and
     * the ringtone is refused without telephony.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for a ringtone. Each failure shows its own toast; only when all pass is the
        // service started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its result
                        // is broadcast as RINGTONE_SET or ERROR to the receiver registered in
                        // onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void showToast(String toastString) {
        // Null or empty text shows nothing.
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * A darkColor of -1 takes the active colour from the toolbar theme's base colour, if the theme
     * has one; otherwise darkColor is used. The inactive colour is that theme blended with the
     * active colour, or equal to it when there is no toolbar theme. Transport buttons and texts
     * get the active colour, and both indicators the inactive one until updateShuffleIndicator or
     * updateRepeatIndicator recolours them.
     */
    private void applyToolbarColors(int darkColor) {

        // Initialize the color we use to display items
        if (darkColor == -1) {
            // Get the toolbar theme and use that to derive a color
            int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                activeColor = ThemeUtils.getBaseColor(ThemeUtils.getThemeContext(this, toolbarThemeID));

            }
        } else {
            activeColor = darkColor;
        }

        // Initialize the color we use to display de-emphasized items
        inactiveColor = activeColor;
        int toolbarThemeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeContext(this, toolbarThemeID), activeColor);

        }

        // And now we can update a bunch of controls here with the correct colors...
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist itself is placed in the
        // manager's static slot before the request is sent.
        Intent saveIntent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.action.SAVE", null, this,
                Audio580137_PlaylistManager.class);
        saveIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME",
                "Audio580137_playlist.json");
        Audio580137_PlaylistManager.setCurrentPlaylist(playlist);

        // Toss the request to the Playlist manager service
        startService(saveIntent);
    }

    private void hideTimeDisplay() {
        // Stops blinking and leaves the time visible; it does nothing while the time view has not
        // been looked up.
        if (blinkAnimator != null) {
            if (currentTimeView != null) {
                blinkAnimator.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showRefreshMenu() {
        // Before the menu exists the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * With no service, or a service on another playlist, the controls are reset: 0:00 times, the
     * no_track title, disabled seek bar, play button, no blinking and a redrawn list. Otherwise
     * the seek bar takes the duration as its maximum, the position and total time are shown, the
     * updater starts while playing, a seek listener is attached and the buttons follow the
     * service's playing state.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentlyPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the text only when showing a "no track" message
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set position and current time
                    int position = audioService.getCurrentPosition();
                    String positionString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionString);

                    // Set the total time for the stream
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationString);

                    // Keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seek,
                                                          int progress, boolean fromUser) {
                                // Only a user's drag seeks, and only while the service holds this
                                // playlist; the time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isCurrentlyPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // Do nothing
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Do nothing
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Places an empty playlist with the stored modes in the manager's static slot, passes the four
     * resource array ids and the file name, asks for a save after expanding, and starts the
     * spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio580137_PlaylistManager.class);

        // Build an empty playlist for the expanded data
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio580137/playlist_1019865_879380_580137";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio580137_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the resource IDs
        expandIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580137_track_files);
        expandIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580137_track_titles);
        expandIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580137_track_descriptions);
        expandIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580137_track_types);

        // Toss the request to the Playlist manager service
        expandIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME",
                "Audio580137_playlist.json");
        expandIntent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Start the progress indicator spinning
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, then restores the scroll.
     * With a playlist and a bound service it runs any pending automatic play; without a service
     * the flags stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio580137));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the requested track unless the service is already busy with this playlist
                boolean isRunning = playlist.matches(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play when stopped, or when paused on another
                // playlist; autoPlayTrack is reset even if nothing plays.
                if (audioService.isStopped() || audioService.isPaused() && !isRunning) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isRunning = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isRunning) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here, leaving autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist with
     * the stored modes, sync the service, redraw and update the indicators; NOT_LOADED starts an
     * expansion; ERROR with status ERROR_EXPANDING stops the spinner. A status string that is not
     * a PlaylistStatus name makes valueOf throw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean reattachPlaylist;
            if ("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reattach only if the service has no playlist or is tracking this one
                reattachPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // The modes are read before the new playlist replaces the field, so the stored
                // choices, not the values from the file, are applied to it.
                PlaylistRepeatMode playlistRepeatMode = getRepeatMode();
                PlaylistShuffleMode playlistShuffleMode = getShuffleMode();

                // Read the playlist from the manager
                newPlaylist = Audio580137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Update the shuffle and repeat icons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is saved back through
                    // the manager.
                    savePlaylist();

                    if (reattachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // After installing the list the controls are refreshed, and a paused service
                    // on this playlist starts the blink again.
                    updateSeekBar();
                    if (audioService != null && isCurrentlyPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkAnimator != null) {
                                blinkAnimator.start();
                            }
                        }
                    }
                }
            } else if ("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reattach only if the service has no playlist or is tracking this one
                reattachPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                PlaylistRepeatMode playlistRepeatMode = getRepeatMode();
                PlaylistShuffleMode playlistShuffleMode = getShuffleMode();

                // Get the expanded playlist from the manager
                newPlaylist = Audio580137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Update the shuffle and repeat icons
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reattachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops after every expansion result, including a null playlist.
                hideRefreshMenu();
            } else if (!"com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts, and ignores all of them while the service
     * holds another playlist. A missing state string makes valueOf throw NullPointerException, an
     * unknown one IllegalArgumentException.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentlyPlaying()) {
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.STATE");
                intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the seek bar and time.
                    case Preparing:

                        // Update the info shown in the stream panel
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the play / pause visibility
                        updatePlayPauseButtons(true);
                        hideTimeDisplay();

                        // Reset the seek bar and time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Update the time
                        setCurrentTimeText("0:00");

                        // Update the play / pause visibility
                        updatePlayPauseButtons(false);
                        hideTimeDisplay();

                        // Clear the title unless it's the "no track" text
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes everything through updateSeekBar, which also restarts
                        // the per-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTimeDisplay();
                        break;
                    case Paused:

                        // If paused, blink the time display
                        updatePlayPauseButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the info shown in the stream panel
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while stopped, a real title is
                // cleared to "" instead of being replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, clear the title rather than showing the new text
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvovel.music_tik_tok.tiktok.broadcast.ERROR".equals(action)) {
                String errorMsg
                        = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files and with
     * playback: kept entries lose the keep flag when their file is not found, downloaded ones gain
     * it or drop to NONE, queued ones start downloading when allowed, and playing or streaming
     * marks move to STOPPED unless the entry is the current item. It returns whether anything
     * changed. The activity field must be assigned before execute, as doInBackground dereferences
     * it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio580137 activity;

        @Override
        protected void onCancelled() {
            // Don't update anything, it's not valid
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Every file check below is gated by onlineCaching: when it is false, fileExists
                // is false, so kept entries lose the keep flag and downloaded entries drop to
                // NONE.
                boolean onlineCaching = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and the playing marks are acted on only together with
                    // active.
                    AudioItem currentItem = active
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop stops at the next track once the task is cancelled.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            // If the item is cached, verify its file still exists and update its state
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean fileExists = onlineCaching && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onlineCaching && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // If we were queued, now is the time to start downloading
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // If this isn't the current playing item, mark as stopped
                                    if (!active || !playing) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of the current item
                            if (active && playing) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState =
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(uri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the keep-flag and downloaded checks run; no
                    // playing or queued states change.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            // If the item is cached, verify its file still exists
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean fileExists = onlineCaching && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onlineCaching && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only when some
            // entry changed and the task was not cancelled.
            Boolean updated = (Boolean)result;
            if (!isCancelled()) {

                // Refresh the list if we changed any status of any items
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
