/*
 * Runs a music playlist screen. It binds to a playback service, keeps a local Playlist in step
 * with the service's copy, and mirrors playback state into a seek bar, time labels, play and pause
 * buttons, and shuffle and repeat indicators. The playlist is either built at once from resource
 * arrays or, when it can be expanded, requested from a playlist-manager service that answers
 * through local broadcasts handled by PlaylistManagerReceiver. Playback changes arrive as local
 * broadcasts to AudioServiceReceiver, which acts only while the service holds this screen's
 * playlist. Track context menus open a track-info dialog, share a track, drive the cache service,
 * or set a ringtone, notification or alarm sound after permission checks whose pending request is
 * kept in two fields. The binding and the receivers are set up in onStart and released in onStop.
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

import java.io.File;
import java.io.IOException;

public class Audio580154 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with a fixed mode
     * string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, saved in the
     * instance state and compared with the no_track string to decide whether a new now-playing
     * text may overwrite it.
     */
    private String statusText;
    /**
     * Set when the playback connection succeeds and cleared only in onDestroy, so it can outlive a
     * lost connection; nearly every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, restored after the dialog lays out and reset
     * to 0 whenever stream info is freshly shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of dialog 2; an empty or null string hides its
     * section. They are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved in
     * the instance state so a recreated screen can start it again.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * A stream URI equal to this value is not fetched again in onPrepareDialog; empty stream info
     * is shown instead.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once, in whichever of onServiceConnected or refreshPlaylistAdapter first has both a
     * playlist and the service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;
    /**
     * The refresh action item, present only when needRefreshAction kept it in the menu; the
     * progress animation expands and collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is also saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or by cancel, and saved
     * so it can reopen after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController pendingCacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; used for the fallback share text.
     */
    int appNameId = -1;
    /**
     * The pending request pair holds a sound request across dialogs, the settings screen and the
     * permission prompt; -1 in both means none. Types 1, 2 and 3 stand for ringtone, notification
     * and alarm, and map to ringtone types 1, 2 and 4.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Overwritten from the podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both colors keep this starting value until applyThemeColors replaces them during onCreate.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBinding is set when a bind is
     * requested and cleared only in onStop. onStart binds only when both are false, which avoids a
     * second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches gate context-menu entries and their handlers; the shown code only reads them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean textFlashVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread; track-info
     * results reach the dialogs through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound in onStart and in playTrackAt. On connection it refreshes the UI, then decides whose
     * playlist wins: the service's copy replaces the local one when matches reports them the same,
     * and the local one is handed over when the service holds no tracks.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the cast assumes the binder is a
            // ServiceBinder holding an AudioService.
            Audio580154.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio580154.this.serviceBound = true;
            // Runs before the playlist is adopted, so the seek bar and buttons reflect the service
            // at once; isPlayingCurrentPlaylist decides whether they are enabled.
            Audio580154.this.refreshPlaybackUi();
            // A paused track of this playlist makes the current-time label blink to show the
            // pause.
            if (Audio580154.this.audioService != null && Audio580154.this.isPlayingCurrentPlaylist()
                    && Audio580154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio580154.this.startBlinking();
            }
            if (Audio580154.this.playlist != null && Audio580154.this.audioService != null) {
                Playlist servicePlaylist = Audio580154.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps the screen on the same object the
                    // service advances, so the highlighted track and state follow playback.
                    if (Audio580154.this.playlist.matches(servicePlaylist)) {
                        Audio580154.this.playlist = servicePlaylist;
                        // Resume position and resume playback are cleared so the service does not
                        // jump back into an earlier position for the handed-over list.
                        Audio580154.this.audioService.resumePosition = 0;
                        Audio580154.this.audioService.setResumePlayback(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio580154.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it receives the local playlist without
                    // starting playback.
                    Audio580154.this.audioService.setPlaylist(Audio580154.this.playlist);
                    Audio580154.this.audioService.resumePosition = 0;
                    Audio580154.this.audioService.setResumePlayback(false);
                }
                // A track index from the launch intent wins over the plain autoplay request, which
                // starts at track 0. As in refreshAdapter, they start only while the service is
                // stopped, or paused on another playlist. Both are cleared afterwards, so the start
                // happens once even if the service reconnects. playTrackAt pushes the local
                // playlist to the service, so this also replaces the other playlist it held.
                boolean idle = Audio580154.this.audioService.isStopped() || Audio580154.this.audioService.isPaused()
                        && !Audio580154.this.playlist.matches(Audio580154.this.audioService.getPlaylist());
                if (Audio580154.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Audio580154.this.playTrackAt(Audio580154.this.autoPlayTrack);
                    }
                    Audio580154.this.autoPlayTrack = -1;
                    Audio580154.this.autoPlayPending = false;
                } else if (Audio580154.this.autoPlayPending) {
                    if (idle) {
                        Audio580154.this.playTrackAt(0);
                    }
                    Audio580154.this.autoPlayPending = false;
                }
            }
            // Indicators are drawn from the saved modes, which getShuffleMode and getRepeatMode
            // read first.
            Audio580154.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls
            // still reach that object.
            Audio580154.this.serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the shared data file, then handed the
     * screen-specific file name through mergeAndDelete. A disconnect also drops any pending cache
     * request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio580154.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio580154.this.cacheBound = true;
            Audio580154.this.audioCacheService.selectFile("audio_cache.dat");
            Audio580154.this.audioCacheService.mergeAndDelete("Audio580154_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio580154.this.cacheBound = false;
            Audio580154.this.pendingCacheRequest = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink; stopBlinking leaves it visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (Audio580154.this.currentTimeView != null) {
                if (Audio580154.this.textFlashVisible) {
                    Audio580154.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio580154.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio580154.this.textFlashVisible = !Audio580154.this.textFlashVisible;
            }
        }
    });
    /**
     * Reads the service's position each time it runs and posts itself again after one second only
     * while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio580154.this.audioService != null && Audio580154.this.seekBar != null) {
                int position = Audio580154.this.audioService.getCurrentPosition();
                // A position of -1 stands for no position: the label shows 0:00 while the -1 is
                // passed to the seek bar unchanged.
                if (position != -1) {
                    Audio580154.this.seekBar.setProgress(position);
                    Audio580154.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio580154.this.seekBar.setProgress(position);
                    Audio580154.this.setCurrentTimeText("0:00");
                }
                if (Audio580154.this.audioService.isPlaying()) {
                    Audio580154.this.seekBar.postDelayed(Audio580154.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item. With title Song, artist A, no album and year 2001
     * the title becomes "Song (A, 2001)"; a remote item then gets a space and its URI appended.
     * With no title the URI alone is used. The text, even when empty, is formatted through the
     * listening_to string.
     */
    private String getShareText(AudioItem item) {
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
                // Details are joined with ", " in the order artist, album, year, skipping the
                // empty ones; the parentheses appear only if one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Here title is known to be non-empty, so a remote item always becomes the title,
                // one space, then the URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request as pending before anything else, because the permission result and the
     * rationale dialog read it back later. If storage write is already granted the sound is set at
     * once and the pending pair is cleared; otherwise either a rationale dialog or the system
     * prompt follows.
     */
    private void checkStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog routes both buttons through one listener; only the positive
                // button goes on to the system prompt, and any other outcome clears the pending
                // pair.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio580154.this.pendingRequestType = -1;
                                Audio580154.this.pendingRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is used as the request code, so
                                // onRequestPermissionsResult can switch on it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio580154.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio580154.this.pendingRequestType);
                                return;
                            default:
                                Audio580154.this.pendingRequestType = -1;
                                Audio580154.this.pendingRequestTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio580154.this.pendingRequestType = -1;
                        Audio580154.this.pendingRequestTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly, again with the type as
            // request code, and the pending pair stays set for the result.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            return;
        }
        // Request type 3 maps to ringtone type 4, the value getSoundTypeName treats as the alarm
        // sound.
        switch (requestType) {
            case 1:
                this.setRingtoneFromItem(trackIndex, 1);
                break;
            case 2:
                this.setRingtoneFromItem(trackIndex, 2);
                break;
            case 3:
                this.setRingtoneFromItem(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist-manager service to load the saved playlist file; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts. The age limit travels as an extra and is
     * interpreted by the manager.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.action.LOAD", null, this, Audio580154_PlaylistManager.class);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", "Audio580154_playlist.json");
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With real stream info the title becomes the
     * item title, a blank line and the current song title, and the stream section gets five lines:
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Both null and the shared empty StreamInfo fall back to the item title alone with no
        // stream section.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog. removeDialog(3) forces dialog 3 to be rebuilt, so a later request goes through
     * onPrepareDialog and fetches again.
     */
    void showStreamTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio580154.this.removeDialog(3);
                    Audio580154.this.setStreamTrackInfo(item, info);
                    Audio580154.this.trackInfoScrollY = 0;
                    Audio580154.this.showingTrackInfo = true;
                    Audio580154.this.showDialog(2);
                    Audio580154.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE tints the current icon
     * with the primary color; any other mode resets both icon and tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's copy, to the indicator and to
     * the PLAYLIST_MODE preference, then shows the message if one is given. Switching to SHUFFLE
     * reorders the lists.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // When hasSameTracks reports the service's copy as holding the same tracks as
                    // the local one, it is not shuffled again; a differing or absent local list
                    // lets the service's copy shuffle by itself.
                    if (!servicePlaylist.hasSameTracks(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already sees the
                // new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the plain icon in the primary color; any other value resets icon
     * and tint.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, redraws the indicator and stores
     * it under REPEAT_MODE; the message is shown only if non-empty, so menu callers pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so each caller switches on the button id;
     * cancelling by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing and the service holds this playlist, so playback
     * of another screen's list leaves this screen showing play. Button views are looked up lazily
     * and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * for the file at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. The screen returns through onActivityResult with request code 50, which
     * continues with the storage check; any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingRequestTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio580154.this.pendingRequestType = -1;
                        Audio580154.this.pendingRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.valvovel.music_tik_tok.tiktok"));
                        Audio580154.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio580154.this.pendingRequestType = -1;
                        Audio580154.this.pendingRequestTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio580154.this.pendingRequestType = -1;
                Audio580154.this.pendingRequestTrack = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds a list that
        // equalsPlaylist reports as different from the local one and that does not match the new
        // one, the service is left alone. Otherwise the service's current track is carried into
        // the new list, its playback state copied, and the new list handed over with resume
        // position reset.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.equalsPlaylist(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is kept when its item is the same track
                    // the service is on; otherwise the new list is searched first by item and then
                    // by URI. Example: service on a track found at position 4 of the new list
                    // gives index 4.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service held no list at all, which simply hands the new one
            // over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the single cached Toast is reused so rapid taps show
     * only the latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the base color of the toolbar theme; if that theme attribute is
     * missing the primary color keeps its previous value. The secondary color starts equal to the
     * primary and is blended through the toolbar theme when available. Transport buttons and time
     * and title texts get the primary color, the shuffle and repeat indicators the secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getBaseColor(ThemeUtils.getThemeContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its result comes
     * back as a local broadcast.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtone type 1 needs a phone radio; notification and alarm sounds are
                    // allowed on devices without one.
                    if (!this.hasCellularService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the index current locally, takes the item from the adapter, hands the local playlist
     * to the service and starts its play action with the index. The adapter must already be set;
     * without it, or without a service, nothing is played. The local list is pushed each time, so
     * it replaces whatever list the service held.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the connection was lost, binding again with the same play intent lets
            // onServiceConnected finish the UI update.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; any other type, including the request type 3, throws
     * IllegalArgumentException, so callers must map request types first.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registers an empty playlist description with the saved modes and this class as owner, then
     * asks the manager to fill it from the screen's resource arrays and save the result. The
     * progress animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio580154_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio580154/playlist_1019865_879380_580154";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio580154_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580154_track_files);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580154_track_titles);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580154_track_descriptions);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580154_track_types);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", "Audio580154_playlist.json");
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressAnimation();
    }

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and later
     * only swaps its playlist, then restores the saved scroll position. With both a playlist and a
     * service it may start playback: AutoPlayTrack 3 with the service stopped plays track 3;
     * otherwise a pending autoplay plays track 0 while the service is stopped, or paused on
     * another list.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio580154));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // Cleared even when playback did not start, so a later refresh cannot replay it.
                this.autoPlayTrack = -1;
            } else {
                // Without a pending autoplay the method ends here, leaving autoPlayPending
                // untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a named file rather than this activity's own preferences, which
     * hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.valvovel.music_tik_tok.tiktok.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when
     * getSavedRepeatMode returns null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF; a stored name that is not a constant of the enum makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getAudioPrefs();
        return preferences != null ? Playlist.PlaylistRepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getAudioPrefs();
        return preferences != null
                ? Playlist.PlaylistShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls the list
     * so that row is shown.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.linearLayoutManager != null) {
                this.linearLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, and when a playlist exists
     * also its playback state name and current index, all in one synchronous commit.
     */
    private void saveListPosition() {
        if (this.linearLayoutManager != null) {
            int position = this.linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * True only when the service exists, a local playlist exists and matches reports the service's
     * playlist as the same; most playback UI and receiver logic is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no special permission is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having service; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void startProgressAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view if present and always drops any remembered request.
     */
    private void stopProgressAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar afresh each call. While the service holds this playlist it sets range,
     * position, times and the title, and schedules progress updates if playing; otherwise it
     * disables the bar, resets times and title to no_track, stops blinking and redraws the list.
     * With no seek bar in the layout nothing happens.
     */
    private void refreshPlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title was set
                    // yet or it still reads no_track, so an error or other text already shown
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Schedules the one-second updater; it keeps itself going only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. User drags seek only when the service
                // holds this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio580154.this.audioService != null) {
                            if (Audio580154.this.isPlayingCurrentPlaylist()) {
                                Audio580154.this.audioService.seekTo(progress);
                            }

                            Audio580154.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // Requires recyclerView, which onCreate always assigns.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the local playlist as the manager's current one before starting the SAVE action,
     * since the manager saves that shared copy.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.action.SAVE", null, this, Audio580154_PlaylistManager.class);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", "Audio580154_playlist.json");
        Audio580154_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as an unbound row, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio580154_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a resource array.
     */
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
        // Asks the shared checker with a fixed mode string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. If the permission is now held and a
        // request is pending, the storage check continues it; if not held, the pending pair is
        // dropped. Other codes and super are unaffected.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
                    this.checkStoragePermission(this.pendingRequestType, this.pendingRequestTrack);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps from the transport buttons and indicators. Play hands the local playlist to the
     * service and starts its current index, or 0 with no playlist. Previous and next go to the
     * service only when it holds this playlist; otherwise they just move the local selection and
     * redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a local playlist track 0 is requested.
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new state.
                if (this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.PlaylistRepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item ids carry the row position and group ids the action, as set when the menu was built. An
     * item id of -1 goes to super. Groups 1 to 3 run the permission chain, 4 shares, and 11 to 19
     * act on playback and the cache; unknown groups also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only records the item and shows the progress dialog; onPrepareDialog then starts
        // the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.gettingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Write-settings permission is checked first; only when it is held does the
                // storage check follow, otherwise the settings screen is offered and
                // onActivityResult continues.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = this.getShareText(selected);
                            // Fallback text names the app when the share text is empty.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Downloads a track and plays it when done. The play intent carries the index,
            // playlist id, manager prefix, optional title, and a pending intent that reloads the
            // playlist file. Each pending intent takes its own code from RequestCodes.next(), so
            // they are not matched with each other or with earlier ones. Live streams and items
            // that are not downloadable are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_MANAGER_PREFIX", Audio580154_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio580154_PlaylistManager.buildLoadIntent(this, "Audio580154_playlist.json");
                        playIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A connected cache service gets the request directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // URI and autoplay pending intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path without autoplay.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.downloadDefault(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one the request is ignored.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only to the track that is current in this playlist while the
                // service holds it, so a menu opened on another row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePlayback(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewinds a track. For the track currently playing from this playlist the service
            // seeks to 0 and the cache progress is reset; for any other row only the cache
            // progress is reset, which needs a connected cache service. The list is redrawn only
            // if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the connected cache service or otherwise by
            // starting it with a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", selected.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(selected.uri);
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
     * Inflates the music controls, wires the buttons, restores saved state and reads launch
     * extras, then obtains a playlist: an expandable one is requested from the manager, a fixed
     * one is built from resource arrays and shown at once. While the manager is busy loading or
     * expanding, nothing is requested and only the progress state is restored. The volume stream,
     * an ad and the theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio580154_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // When inflation yields no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.linearLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.linearLayoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A saved in-progress fetch also counts as track info pending, which lowers the load
            // age limit below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title right away so it shows before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification;
        // A recreated screen has used the launch's track already.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Only a fresh launch that did not come from a notification asks for autoplay.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Audio580154_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio580154_track_types, R.array.Audio580154_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // DAY_IN_MILLIS is passed normally; 0 is passed while track info is shown or
                // pending, and the manager interprets the value.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio580154/playlist_1019865_879380_580154";
                Playlist.PlaylistBuilder filledBuilder = builder.withTracks(this, R.array.Audio580154_track_files, R.array.Audio580154_track_titles,
                        R.array.Audio580154_track_descriptions, R.array.Audio580154_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = this.getShuffleMode();
                filledBuilder.repeatMode = this.getRepeatMode();
                filledBuilder.ownerClassName = this.getClass().getName();
                this.playlist = filledBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh launch while the manager is busy, expandable and the refresh action are
            // recomputed from the resource arrays; a recreated screen keeps its saved values.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio580154_track_types, R.array.Audio580154_track_files);
            }

            if (Audio580154_PlaylistManager.isExpanding(this)) {
                this.startProgressAnimation();
            }
        }

        // STREAM_MUSIC makes the volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into the layout's ad container.
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, closed by OK or cancel, both of which clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
     * running fetch and removes the dialog so it is rebuilt next time. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio580154.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio580154.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task, cancelling leaves the fetch state and the dialog
                        // as they are.
                        if (Audio580154.this.trackInfoTask != null) {
                            Audio580154.this.trackInfoTask.cancel(true);
                            Audio580154.this.trackInfoTask = null;
                            Audio580154.this.gettingTrackItem = null;
                            Audio580154.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the share action in the toolbar when sharing is enabled and removes it otherwise. The
     * refresh item stays only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now. The base class's three-argument method finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startProgressAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always reports that there is no current track. Repeat items are handled
     * only when a playlist exists. Shuffle items apply their mode yet report unhandled, so super
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager replaces the playlist.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text when it has a track, with the
            // URI appended for remote items; otherwise from the selected item of the local
            // playlist; with nothing found it names the app.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getShareText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the views, showing each
     * section only when its text is non-empty. For dialog 3 it starts a fetch for
     * gettingTrackItem, so every showDialog(3) begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out; an
                            // immediate scroll would fit the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio580154.this.trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live streams use the stream fetcher unless isNewUrl rejects the URI, in which
                // case empty stream info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.gettingTrackItem = item;
                        Audio580154_StreamFetchListener callback = new Audio580154_StreamFetchListener(this, item);
                        TrackFetcher fetcher = new TrackFetcher(callback);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(new String[] { item.uri });
                        return;
                    }
                    this.showStreamTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.gettingTrackItem = item;
                Audio580154_TrackInfoListener callback = new Audio580154_TrackInfoListener(this, item);
                // Asset tracks are read through a file descriptor from the app's assets, under the
                // playlist folder when one is set.
                if (item.isAsset()) {
                    AssetTrackTask assetTask = new AssetTrackTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A recreated screen may not have its list back yet: the manager's copy of
                        // it then gives the folder.
                        Playlist source = this.playlist != null ? this.playlist : Audio580154_PlaylistManager.getCurrentPlaylist();
                        String folder = source != null ? source.folder : null;
                        // Example: folder music and uri a.mp3 give the asset path music/a.mp3; a
                        // null or empty folder leaves the URI as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // An unreadable asset clears the fetch state and posts a blank info result
                        // instead of leaving the progress dialog waiting.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio580154_BlankTrackInfo(this, item));
                        }
                        return;
                    }
                }
                // Any other item is fetched by URI.
                UrlTrackTask urlTask = new UrlTrackTask(callback);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, a failure result is posted.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio580154_TrackInfoFailure(this));
            }
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes, which come from
     * saved preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Starts at the OFF entry; ONE_TRACK and ALL_TRACKS replace it.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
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

    /**
     * Request codes equal the pending request type; codes 1 to 3 set the sound for the pending
     * track when the first result is a grant, with 3 mapped to ringtone type 4. Other codes go to
     * super. The pending pair is cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. A saved status of EXPANDED expands again; SAVED
        // reloads the file with a one-day age limit; any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus state = Audio580154_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is stored only while a fetch is in progress, so onCreate can restart it.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service with the START action unless a bind is active or pending, and
     * registers the three local receivers once each. Registering through LocalBroadcastManager
     * means only broadcasts from this process reach them. The UI is refreshed at the end so it
     * reflects the last known service state before the connection callback runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start so a changed preference takes effect.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all receivers, drops cached views so they are looked up
     * again after restart, and stops the progress animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio580154_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A pending connection is unbound too. Unbinding resets both flags, so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes the next UI update look them up again, which matters if the
        // layout was rebuilt.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgressAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
        // A vibrant color of -1 is ignored; the dark color goes to applyThemeColors, where -1
        // means derive from the toolbar theme.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the local playlist with the
     * manager's current one, apply the saved modes, sync the service and redraw. NOT_LOADED falls
     * back to expanding from resources. An ERROR whose status is ERROR_EXPANDING stops the
     * progress animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToService = true;
            if ("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, so it compares the service's list
                // with the old local one: a missing service, or one holding a different list, is
                // not handed the new list.
                if (Audio580154.this.audioService == null
                        || Audio580154.this.audioService.getPlaylist() != null && !Audio580154.this.audioService.getPlaylist().matches(Audio580154.this.playlist)) {
                    applyToService = false;
                }
                // Modes are read before the playlist changes, so the saved preference, not the
                // incoming list, decides them.
                Playlist.PlaylistRepeatMode repeatMode = Audio580154.this.getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = Audio580154.this.getShuffleMode();
                Playlist loadedPlaylist = Audio580154_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio580154.this.playlist = loadedPlaylist;
                    Audio580154.this.playlist.repeatMode = repeatMode;
                    Audio580154.this.playlist.shuffleMode = shuffleMode;
                    Audio580154.this.syncServicePlaylist(Audio580154.this.playlist);
                    Audio580154.this.refreshPlaylistAdapter();
                    Audio580154.this.updateModeIndicators();
                    // A loaded list is saved back at once, which the expanded path leaves to the
                    // manager's save-after-expanding flag.
                    Audio580154.this.savePlaylist();
                    if (applyToService) {
                        Audio580154.this.audioService.setPlaylist(Audio580154.this.playlist);
                        Audio580154.this.audioService.resumePosition = 0;
                    }
                    // Playback UI is refreshed only on load; a paused track of this playlist makes
                    // the time label blink.
                    Audio580154.this.refreshPlaybackUi();
                    if (Audio580154.this.audioService != null && Audio580154.this.isPlayingCurrentPlaylist()
                            && Audio580154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio580154.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio580154.this.expandPlaylist();
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio580154.this.audioService == null
                        || Audio580154.this.audioService.getPlaylist() != null && !Audio580154.this.audioService.getPlaylist().matches(Audio580154.this.playlist)) {
                    applyToService = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = Audio580154.this.getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = Audio580154.this.getShuffleMode();
                Playlist expandedPlaylist = Audio580154_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio580154.this.playlist = expandedPlaylist;
                    Audio580154.this.playlist.repeatMode = repeatMode;
                    Audio580154.this.playlist.shuffleMode = shuffleMode;
                    Audio580154.this.syncServicePlaylist(Audio580154.this.playlist);
                    Audio580154.this.refreshPlaylistAdapter();
                    Audio580154.this.updateModeIndicators();
                    if (applyToService) {
                        Audio580154.this.audioService.setPlaylist(Audio580154.this.playlist);
                        Audio580154.this.audioService.resumePosition = 0;
                    }
                }
                // The progress animation stops even when no playlist came back.
                Audio580154.this.stopProgressAnimation();
                return;
            }
            if (!"com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside the enum.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio580154.this.stopProgressAnimation();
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
     * Reacts to the playback service's broadcasts, but only while the service holds this screen's
     * playlist; broadcasts about another list are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio580154.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.STATE");
                intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and pause button and rewinds the labels; Stopped
                // resets the seek bar and blanks a real title; Playing refreshes the whole UI;
                // Paused shows play and starts blinking. The list is redrawn after every state
                // change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio580154.this.audioService != null) {
                            Audio580154.this.setTrackTitle(Audio580154.this.audioService.getNowPlayingText());
                        }
                        Audio580154.this.updatePlayPauseButtons(true);
                        Audio580154.this.stopBlinking();
                        if (Audio580154.this.seekBar != null) {
                            Audio580154.this.seekBar.setProgress(0);
                        }
                        Audio580154.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio580154.this.resetSeekBar();
                        Audio580154.this.updatePlayPauseButtons(false);
                        Audio580154.this.stopBlinking();
                        // The title is blanked only when it holds real text; a no_track title
                        // stays.
                        if (Audio580154.this.statusText != null
                                && !Audio580154.this.statusText.equals(Audio580154.this.getString(R.string.no_track))) {
                            Audio580154.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio580154.this.refreshPlaybackUi();
                        Audio580154.this.updatePlayPauseButtons(true);
                        Audio580154.this.stopBlinking();
                        break;
                    case Paused:
                        Audio580154.this.updatePlayPauseButtons(false);
                        Audio580154.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio580154.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio580154.this.seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.SEEK_POSITION", 0);
                    Audio580154.this.seekBar.setProgress(position);
                    Audio580154.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text becomes blank while the service
                // is stopped and a real title is already shown, matching the Stopped handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio580154.this.audioService != null && Audio580154.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio580154.this.statusText != null
                            && !Audio580154.this.statusText.equals(Audio580154.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio580154.this.getString(R.string.no_track);
                }
                Audio580154.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valvovel.music_tik_tok.tiktok.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message; an error without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio580154.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Screen whose playlist, cache service and player are read; it has to be set before the
         * task runs.
         */
        Audio580154 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Runs off the main thread and reads the owner's fields directly. It returns true when
            // any cache entry was changed, which makes onPostExecute redraw the list. The loops
            // check isCancelled, so onStop's cancel ends them early.
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.audioCacheService != null) {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    // Outside the current playlist the empty item is used, so no entry counts as
                    // the current one.
                    boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    // A file counts as cached only while Wi-Fi is connected and the
                                    // file exists. Otherwise the flag is dropped.
                                    if (!(wifiConnected && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state it is
                            // left alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playerState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setStatus(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the kept and downloaded rules apply; entries
                    // that already match the files on disk are skipped and every other entry
                    // counts as a change.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (wifiConnected && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setKeepFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setKeepFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Cancelled or unchanged runs leave the list as it is.
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
