/*
 * Shows a playlist of bundled or expanded tracks and controls playback through a bound
 * AudioService. The Playlist is either built at once from string-array resources or produced by
 * Audio580160_PlaylistManager, whose LOAD, EXPAND and SAVE work reports back through local
 * broadcasts handled in PlaylistManagerReceiver. onStart binds the service and registers three
 * local receivers, and onStop undoes both, so every UI path checks audioService and the cached
 * views for null. Service broadcasts drive a seek bar, time labels, play and pause buttons, a
 * blinking time label and RecyclerView row refreshes. Shuffle and repeat modes are stored in
 * shared preferences and read back first by resolveShuffleMode and resolveRepeatMode. Context-menu
 * actions set a track as ringtone, notification or alarm sound once permissions are granted,
 * manage cached downloads, or fetch track details into a dialog.
 */
package com.valvovel.music_tik_tok.tiktok;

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

public class Audio580160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    /**
     * The screen's current list. It is null until it is built in onCreate or delivered by the
     * playlist manager. It is later replaced by the service's own instance when that instance
     * matches (onServiceConnected), or by the manager's instance after LOAD or EXPAND, so code
     * should read the field each time rather than keep an older reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * accentColor and tintColor keep this starting value until applyColorTheme finds a toolbar
     * theme or receives a swatch colour. accentColor tints the transport controls and the active
     * shuffle and repeat icons. tintColor tints the inactive ones.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding records that bindService
     * has been called, even though no connection has arrived yet. onStart tests both so it never
     * binds twice, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainedForConfigChange;
    /**
     * Each flag is checked twice: once when the track context menu is built, and again when one of
     * its items is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Records a request to show refresh progress that came before the options menu had created
     * refreshMenuItem. onCreateOptionsMenu replays it, and the instance state bundle carries it
     * across recreation.
     */
    private boolean progressStartPending;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu. It follows
     * playlistExpandable: resource-only lists never need a refresh.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be on screen. It is cleared by the dialog's OK
     * button or cancel listener, and saved in the bundle so onCreate can avoid reusing a cached
     * list after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Flipped by the blinkHelper runnable on every tick; it decides whether the next tick shows or
     * hides the current-time label.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();
    private Toast statusToast = null;
    private int displayRotation = -1;
    /**
     * Looked up once in onCreate through AppInfo. The share actions use it for the app-name
     * fallback text when no track text is available.
     */
    int appIdentifier = -1;

    /**
     * autoPlayOnStart asks for track 0 on a first start that did not come from a notification.
     * autoPlayTrack holds a track index from the launch intent, or -1 when none was given. Both
     * are consumed by onServiceConnected or refreshPlaylistView, whichever has both a list and a
     * service first.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Present only while cacheServiceConnection is connected. Context actions call it directly
     * when it is set; otherwise they send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheController pendingLoader;

    /**
     * These two fields carry the sound type (1 ringtone, 2 notification, 3 alarm) and the track
     * index across a confirmation dialog, a runtime permission request or a trip to the system
     * write-settings screen. A value of -1 in both means nothing is pending, and every decline,
     * cancel or completion path sets them back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The last text given to setTrackTitle. It is saved in the bundle, and it is compared with the
     * no_track string to decide whether incoming state changes should overwrite or blank the
     * title.
     */
    private String statusText;

    /**
     * File names handed to the cache service and to the playlist manager. The playlist file is the
     * one that LOAD, SAVE and EXPAND all read or write for this screen.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio580160_cache.dat";
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio580160_playlist.json";

    /**
     * Used as the builder name both in onCreate and in expandPlaylist, so a resource-built list
     * and a manager-built list for this screen share one identity.
     */
    private static final String PLAYLIST_ID = "Audio580160/playlist_1019865_879380_580160";

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and it
     * stays apart from the codes 1 to 3 used for storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isParentReachable()
    {
        return parentNavigator.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(com.valvovel.music_tik_tok.tiktok.R.string.Audio580160_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Lower-casing "Audio" and appending "_event" always yields "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.valvovel.music_tik_tok.tiktok.R.layout.audio_main);
    }

    protected void onUserLeaveHint()
    {
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.valvovel.music_tik_tok.tiktok.R.array.activity_000_classes);
    }

    /**
     * A vibrant value of -1 means no swatch colour was found, so the bar keeps its background. The
     * contrast colour always goes on to applyColorTheme, which treats -1 as a request to use the
     * toolbar theme colour instead.
     */
    protected void onToolbarSwatchReady(int vibrant, int contrast)
    {
        if(vibrant != -1)
        {
            toolbarColor = vibrant;
            LinearLayout bar = findViewById(R.id.music_controls);
            if(bar != null)
            {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(contrast);
    }

    /**
     * Builds the share text for one item. A non-empty title gets a bracket listing whichever of
     * artist, album and year are present, in that order, separated by commas. Remote items also
     * get their URI after a space. Example: title "Song", artist "A", no album, year "1999",
     * remote URI U gives "Song (A, 1999) U". With no title the URI alone is used, and a null item
     * gives an empty string. The result is then wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one of the three fields is present, so a
                // bare title never ends in "()".
                if(haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if(haveArtist)
                    {
                        title += artist;
                        if(haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if(haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(haveAlbum)
                    {
                        title += album;
                        if(haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items keep their URI in the text even when the title is present.
                if(item.isRemote())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                result = title;
            }
            else
            {
                // With no title at all, the URI stands in for the whole text; if it is also empty,
                // result stays "".
                String url = item.uri;
                if((url != null) && (url.length() > 0))
                {
                    result = item.uri;
                }
            }
        }

        return getString(com.valvovel.music_tik_tok.tiktok.R.string.listening_to, result);
    }

    /**
     * Records the pending request and then checks WRITE_EXTERNAL_STORAGE. When the permission is
     * granted, the sound is set at once. When a rationale is due, a confirm dialog comes first.
     * Otherwise the permission is requested directly. The sound type doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound to set. Note the argument
     * order (type, index); setAsSound takes (index, type) and expects a RingtoneManager type
     * instead.
     */
    private void setAsSoundWithPermission(int soundType, int trackIndex)
    {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;

        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both buttons share this listener. Only the positive button goes on to
                        // the permission request, and any other choice clears the pending pair.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionRequest is used as the request code here, and
                                // it still holds the soundType stored on entry.
                                ActivityCompat.requestPermissions(Audio580160.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), actionListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // Maps the internal codes 1, 2 and 3 to the RingtoneManager types. An unknown code
            // sets nothing but still clears the pending pair below.
            switch(soundType)
            {
                case 1:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id.
     * Dismissing with back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come only from setAsSoundWithPermission, and pendingPermissionTrack
     * still holds the track chosen before the request. An empty grantResults array, which the
     * platform delivers for an interrupted request, counts as a denial. Other codes go to the base
     * class. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only MEDIA_MOUNTED counts; states such as MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED give
     * false, and setAsSound then shows the no-external-storage message.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            result = true;
        }

        return result;
    }

    /**
     * Returns true when the phone type is anything other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. A false result hides the ringtone context item and makes
     * setAsSound refuse ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Before API 23 (M) the answer is always true. From M on it depends on
     * Settings.System.canWrite for this app.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(!Settings.System.canWrite(this))
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the pending pair and then asks for confirmation. On OK the system screen for this
     * app's write-settings toggle opens, and the outcome comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS. Any other answer clears the pending pair.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valvovel.music_tik_tok.tiktok"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), actionListener, cancelListener);
    }

    /**
     * The result code from the settings screen is not examined; the permission is checked again
     * directly. When it is now granted and both pending values are set, the flow re-enters
     * setAsSoundWithPermission, which goes on to handle the storage permission. Example: alarm
     * chosen on track 4 stores (3, 4), the user enables the toggle, and this calls
     * setAsSoundWithPermission(3, 4). Other request codes only reach the base class.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSystemSettings())
            {
                if((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands modelList to the service while keeping the service's current track. When the service
     * holds a different list with the same identity (matches), the new list's current index is set
     * to the track the service is on: the old index is used if it still names that track,
     * otherwise the track is looked up in the new list by item and then by URI. Example: the old
     * list says index 2, but the service plays an item found at 5 in the new list, so index 5 is
     * set. A service holding an unrelated list is left untouched.
     */
    private void syncPlaylistToService(Playlist modelList)
    {
        if((audioService != null) && (modelList != null))
        {
            Playlist oldList = audioService.getPlaylist();

            if(oldList != null)
            {
                // Apply the sequence and position from the old list to the new one
                Playlist.reset();

                // In both callers shown, playlist and modelList are the same instance, so in
                // effect this tests the service's list against the incoming one.
                if(!oldList.equalsPlaylist(playlist))
                {
                    if(oldList.matches(modelList))
                    {
                        int oldIndex = oldList.getCurrentIndex();
                        if((oldIndex == -1) ||
                                !AudioItem.isSameTrack(oldList.getItem(oldIndex), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null)
                            {
                                oldIndex = modelList.indexOf(currentItem);
                                if(oldIndex == -1)
                                {
                                    oldIndex = modelList.indexOfUri(currentItem.uri);
                                }
                            }
                            else
                            {
                                oldIndex = -1;
                            }
                        }

                        if(modelList.isValidIndex(oldIndex))
                        {
                            modelList.setCurrentIndex(oldIndex);
                        }
                    }
                    else
                    {
                        // The service belongs to a different playlist, so neither its list nor its
                        // resumePosition is touched.
                        return;
                    }
                }

                // Make sure the current state of the model is in the new list
                modelList.playbackState = audioService.getState();
            }

            // Give the new list to the service
            audioService.setPlaylist(modelList);
            // Every place that hands the service a list also resets resumePosition to 0.
            audioService.resumePosition = 0;
        }
    }

    /**
     * The intent carries only the file name. The list itself is passed to the manager through its
     * static setter just before the service starts, so the manager saves whatever instance is
     * current at that moment. Completion is not awaited.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.action.SAVE", null, this,
                Audio580160_PlaylistManager.class);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio580160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds. The manager's answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expansion instead.
     */
    private void loadPlaylistFromCache(long maxAge)
    {
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.action.LOAD", null, this,
                Audio580160_PlaylistManager.class);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets up the controls and list view first, then restores saved state, then reads the launch
     * extras. It then picks the list source: the manager's ongoing work, the cached playlist file,
     * or the resource arrays. The service is not bound yet (that happens in onStart), so any
     * autoplay request waits for onServiceConnected or for a later refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.valvovel.music_tik_tok.tiktok.R.string.Audio580160_activity_title);

        // The music controls start as a ViewStub. With NO_ID the inflated view keeps the id from
        // its own layout, and if nothing inflates the stub is hidden.
        ViewStub stub = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(com.valvovel.music_tik_tok.tiktok.R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View embeddedPlayer = stub.inflate();
            if(embeddedPlayer == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields act as a lookup cache: they are filled here or lazily in
        // updatePlayButtons, and are found only once per instance.
        if(playButton == null)
        {
            playButton = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton control = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.prev);
        if(control != null)
        {
            control.setOnClickListener(this);
        }

        control = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.next);
        if(control != null)
        {
            control.setOnClickListener(this);
        }

        control = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.indicator_shuffle);
        if(control != null)
        {
            control.setOnClickListener(this);
        }

        control = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.indicator_repeat);
        if(control != null)
        {
            control.setOnClickListener(this);
        }

        // There is no null check, so the content layout must contain the recycler id or the next
        // call throws.
        recyclerView = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appIdentifier == -1)
        {
            appIdentifier = AppInfo.getAppNameId(this);
        }

        // True if the dialog was showing or a track-info fetch was pending when the state was
        // saved. Either case makes the cached playlist file unwanted below.
        boolean restoringTrackInfo = false;
        if(savedState != null)
        {
            restoringTrackInfo = savedState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedState.getString(STATE_KEY_BAD_HTML);

            pendingTrackInfoItem = savedState.getParcelable(STATE_KEY_TRACK_INFO_ITEM);
            if(pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedState.getString(STATE_KEY_INFO_TITLE);
            trackInfoAlbum = savedState.getString(STATE_KEY_INFO_ALBUM);
            trackInfoArtist = savedState.getString(STATE_KEY_INFO_ARTIST);
            trackInfoYear = savedState.getString(STATE_KEY_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(STATE_KEY_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(STATE_KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(STATE_KEY_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(STATE_KEY_STATUS_TEXT);

            // Restoring the status text puts the previous title back before the service
            // reconnects.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressStartPending = savedState.getBoolean(STATE_KEY_SHOW_PROGRESS);
            needRefreshAction = savedState.getBoolean(STATE_KEY_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(STATE_KEY_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean launchFromNotification = false;
        if((intent != null) && (savedState == null))
        {
            // -1 means no particular track was requested. A recreated screen has used the
            // launch's track already.
            autoPlayTrack = intent.getIntExtra(ACTION_KEY_AUTO_PLAY_TRACK, -1);
            launchFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only play automatically on a first start that didn't come from a notification
        autoPlayOnStart = ((savedState == null) && !launchFromNotification);

        // In both branches of this test no LOAD is sent from here. When the manager is still busy,
        // the list arrives only through its later broadcast to PlaylistManagerReceiver. A
        // recreated screen keeps the expandable flags from its bundle instead of recomputing them.
        if(Audio580160_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist manager has a saved playlist so use it
            if(savedState == null)
            {
                // Get the list status and expand it if indicated
                playlistExpandable = com.valvovel.music_tik_tok.tiktok.Playlist.isExpandable(this,
                        com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_types, com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the progress if the manager is still working on the list
            if(Audio580160_PlaylistManager.isExpanding(this))
            {
                showRefreshMenu();
            }
        }
        else
        {
            // No playlist file exists
            playlistExpandable = com.valvovel.music_tik_tok.tiktok.Playlist.isExpandable(this, com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_types,
                    com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Don't use the cache if the track info was showing
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DEFAULT_CACHE_AGE_MILLIS : 0L;
                loadPlaylistFromCache(maxAge);
            }
            else
            {
                // Playlist is ready to play from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_files,
                        com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_titles,
                        com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_descriptions,
                        com.valvovel.music_tik_tok.tiktok.R.array.Audio580160_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // audioService is still null at this point, so this only creates the adapter and
                // restores the scroll position; autoplay is left to onServiceConnected.
                refreshPlaylistView();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            // Remember the current rotation value for later
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the accent from the toolbar theme, if one is set.
        applyColorTheme(-1);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable lists need this. The manager receivers were unregistered in onStop, so
     * broadcasts sent while the screen was stopped were never received, and the manager's status
     * is polled instead. EXPANDED starts a fresh expansion, SAVED reloads the file with the
     * 24-hour limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            // See what the list manager is doing with the list and take any needed action
            PlaylistStatus status = Audio580160_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                // The list has been saved so load it
                loadPlaylistFromCache(DEFAULT_CACHE_AGE_MILLIS);
            }
        }
    }

    /**
     * Saves the track info dialog contents and the refresh and progress flags. The description
     * scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored trackInfoScrollY is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if(pendingTrackInfoItem != null)
        {
            savedState.putParcelable(STATE_KEY_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedState.putString(STATE_KEY_BAD_HTML, lastBadHtml);
        savedState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt(STATE_KEY_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(STATE_KEY_INFO_TITLE, trackInfoTitle);
        savedState.putString(STATE_KEY_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(STATE_KEY_INFO_ARTIST, trackInfoArtist);
        savedState.putString(STATE_KEY_INFO_YEAR, trackInfoYear);
        savedState.putString(STATE_KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(STATE_KEY_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(STATE_KEY_SHOW_PROGRESS, progressStartPending);
        savedState.putBoolean(STATE_KEY_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(STATE_KEY_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change before the base class
        // supplies the object to retain.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels any running track-info fetch and drops the item it was for, then clears the service
     * reference. Unbinding from the service already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if(currentInfoTask != null)
        {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reads the player type preference, then binds with BIND_AUTO_CREATE unless a binding exists
     * or is under way. Each receiver is created and registered only when its field is null, and
     * onStop unregisters it and sets it back to null, so repeated start/stop pairs stay balanced.
     * All three use LocalBroadcastManager, so only broadcasts sent inside this process arrive.
     * updatePlaybackUi then shows the idle state until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // The service's state, text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service is playing this screen's
            // list.
            IntentFilter intentFilter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            // These actions must match what Audio580160_PlaylistManager sends for this screen's
            // prefix, or PlaylistManagerReceiver never sees the list arrive.
            IntentFilter intentFilter = new IntentFilter("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * For expandable lists, saves the current list unless the manager is already saving or
     * expanding. It then cancels the cache sync and releases the service binding and all three
     * receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio580160_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title from the
        // service. Clearing seekBar stops progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Every connection runs the same steps: take the service reference, refresh the controls,
     * start blinking if the service is paused on this list, reconcile the lists, and then run at
     * most one pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference that can return null; the null checks that follow cover
            // that case.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if(blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if((playlist != null) && (audioService != null))
            {
                // A service with no list, or an empty one, gets this screen's list with resume
                // turned off. A matching list is adopted, so the screen and the service share one
                // object and its current index. A non-empty list that does not match is left
                // alone.
                Playlist musicList = audioService.getPlaylist();
                if((musicList == null) || (musicList.size() == 0))
                {
                    // Since the service doesn't have a list, give it the current list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    if(playlist.matches(musicList))
                    {
                        playlist = musicList;
                        // Since the service has a list, don't make it play immediately (or resume)
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        // Be sure the adapter has up-to-date data
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A track requested in the launch intent takes priority over the plain first-start
                // autoplay. As in refreshAdapter, a service that plays, or is paused on this list,
                // keeps its track. Both flags are cleared, so each start plays at most once, even
                // if the service reconnects.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if(autoPlayTrack >= 0)
                {
                    if(idle)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(idle)
                    {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Icons follow the resolved modes, and saved preferences win over the list or the
            // service.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its value until onDestroy sets it to
        // null.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared "audio_cache.dat" file first and only then calls
     * mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // pendingLoader is dropped together with the binding, while audioCacheService keeps
            // its last value.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * The gate used throughout the screen: service state is shown only when a service exists and
     * its list matches this screen's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if(audioService != null)
        {
            if((playlist != null) && playlist.matches(audioService.getPlaylist()))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * If the menu item already exists, its action view is expanded now and the pending flag is
     * cleared. Otherwise the flag stays set until onCreateOptionsMenu creates the item and calls
     * back here.
     */
    private void showRefreshMenu()
    {
        progressStartPending = true;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
    }

    /**
     * The pending flag is always cleared, so a hide issued before the menu exists also cancels an
     * earlier show request.
     */
    private void hideRefreshMenu()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * The share item is either forced into the action bar with its icon or removed. The refresh
     * item is kept only when needRefreshAction is set, and a show request that arrived earlier is
     * applied now. Building finishes in the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.valvovel.music_tik_tok.tiktok.R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(com.valvovel.music_tik_tok.tiktok.R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.valvovel.music_tik_tok.tiktok.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.valvovel.music_tik_tok.tiktok.R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressStartPending)
            {
                // The progress was requested before the menu item existed, so show it now
                showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* Called whenever we call invalidateOptionsMenu() */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry. The repeat switch below
        // covers all three repeat modes.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if(modeItem != null)
        {
            SubMenu submenu = modeItem.getSubMenu();
            if(submenu != null)
            {
                int modeId = R.id.shuffle_mode_off;
                Playlist.PlaylistShuffleMode shuffleMode = resolveShuffleMode();
                if(shuffleMode != Playlist.PlaylistShuffleMode.SEQUENTIAL)
                {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = submenu.findItem(modeId);
                if(submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if(modeItem != null)
        {
            SubMenu submenu = modeItem.getSubMenu();
            if(submenu != null)
            {
                int modeId = R.id.repeat_mode_off;
                Playlist.PlaylistRepeatMode repeatMode = resolveRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                    {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem submenuItem = submenu.findItem(modeId);
                if(submenuItem != null)
                {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Called for every entry on the main options menu */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // This item always shows the no_current_track toast and changes nothing.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, com.valvovel.music_tik_tok.tiktok.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case com.valvovel.music_tik_tok.tiktok.R.id.stop:
            {
                // Stopping from the menu is the same as stopping from the player controls
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat entries take effect only when a list exists.
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The text is taken, in order of preference, from the service's now-playing text plus
            // the URI of a remote track, then from the list's current item, then from the app
            // name. The service text is skipped when it equals no_track. Example: the service says
            // "Song" on a remote item with URI U, so the text is listening_to("Song") followed by
            // " U".
            case com.valvovel.music_tik_tok.tiktok.R.id.share:
            {
                String body = "";

                String title;
                if((audioService != null) && audioService.hasTrack())
                {
                    title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isRemote())
                    {
                        if(body.length() > 0)
                        {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    body = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(body.length() == 0)
                {
                    body = getString(com.valvovel.music_tik_tok.tiktok.R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(intent);

                handled = true;
                break;
            }

            case com.valvovel.music_tik_tok.tiktok.R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so restoreListPosition
                // can return to it when the expanded list arrives.
                saveListPosition();

                // Expand the list
                expandPlaylist();

                getEventPrefix();

                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /* Called when we need to display the context menu */

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MI_GROUP_TRACK_INFO, index, 0, com.valvovel.music_tik_tok.tiktok.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.valvovel.music_tik_tok.tiktok.R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(MI_GROUP_RINGTONE, index, 0, com.valvovel.music_tik_tok.tiktok.R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
            {
                menu.add(MI_GROUP_NOTIFICATION, index, 0, com.valvovel.music_tik_tok.tiktok.R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled)
            {
                menu.add(MI_GROUP_ALARM, index, 0, com.valvovel.music_tik_tok.tiktok.R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled)
            {
                menu.add(MI_GROUP_SHARE, index, 0, com.valvovel.music_tik_tok.tiktok.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the mode on this list and shuffles it straight away when turning shuffle on. The
     * service's list gets the same mode, but it is shuffled only when there is no local list or
     * when it does not hold the same tracks, so a list with the same tracks as this one is not
     * shuffled a second time. The mode name is then stored under "PLAYLIST_MODE" with a
     * synchronous commit, and a toast appears only for non-empty text.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toast)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if(audioService != null)
        {
            Playlist musicList = audioService.getPlaylist();
            if(musicList != null)
            {
                musicList.shuffleMode = mode;
                if((mode == Playlist.PlaylistShuffleMode.SHUFFLE) &&
                        ((playlist == null) || !musicList.hasSameTracks(playlist)))
                {
                    musicList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * The service's mode is changed first, then the local list's, then the icon; the name is
     * stored under "REPEAT_MODE", which loadSavedRepeatMode reads back with valueOf.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toast)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((toast != null) && (toast.length() > 0))
        {
            showToast(toast);
        }
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text rather than queue
     * several toasts.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and gives it tintColor. SHUFFLE only changes the
     * tint to accentColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode)
    {
        ImageButton button = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.indicator_shuffle);
        if(button != null)
        {
            int tint;
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(com.valvovel.music_tik_tok.tiktok.R.drawable.ic_shuffle_black_24dp));
                    tint = tintColor;
                    break;
                }

                case SHUFFLE:
                {
                    tint = accentColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon with tintColor. ONE_TRACK switches to the repeat-one icon, and
     * ALL_TRACKS returns to the plain icon. Both active modes end with the accentColor tint
     * applied after the switch.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode)
    {
        ImageView button = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.indicator_repeat);
        if(button != null)
        {
            int tint;
            switch(mode)
            {
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(com.valvovel.music_tik_tok.tiktok.R.drawable.ic_repeat_black_24dp));
                    tint = tintColor;
                    break;
                }

                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(com.valvovel.music_tik_tok.tiktok.R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(com.valvovel.music_tik_tok.tiktok.R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The item id carries the track index, and -1 marks items that did not come from this screen's
     * menu, which go to the base class. The three sound groups first check the write-settings
     * permission and pass their group number as the sound type code. Groups not listed here also
     * fall through to the base class.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int index = item.getItemId();
        if(index != -1)
        {
            handled = true;

            int group = item.getGroupId();
            switch(group)
            {
                case MI_GROUP_RINGTONE:
                {
                    if(ringtoneMenuEnabled)
                    {
                        if(canWriteSystemSettings())
                        {
                            setAsSoundWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case MI_GROUP_NOTIFICATION:
                {
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSystemSettings())
                        {
                            setAsSoundWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case MI_GROUP_ALARM:
                {
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSystemSettings())
                        {
                            setAsSoundWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                // The share text comes from buildNowPlayingText for the selected item. The
                // app-name fallback applies when that text is empty.
                case MI_GROUP_SHARE:
                {
                    if(shareMenuEnabled)
                    {
                        Intent intent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null)
                            {
                                String body = buildNowPlayingText(audioItem);

                                if(body.length() == 0)
                                {
                                    body = getString(com.valvovel.music_tik_tok.tiktok.R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // The work dialog does the fetching: showing it leads to onPrepareDialog, which
                // starts the task for pendingTrackInfoItem.
                case MI_GROUP_TRACK_INFO:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_ID_TRACK_WORK);
                        }
                        //else if index greater than list size do nothing
                    }
                    // else no playlist so do nothing
                    break;
                }

                case MI_GROUP_PLAY:
                case MI_GROUP_PLAY_MODEL:
                {
                    // Play the selected track
                    playTrackAt(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track. Resume is turned off before the action intent is sent.
                case MI_GROUP_PAUSE:
                {
                    // Pause the track only if it's already playing
                    if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MI_GROUP_STOP:
                {
                    // Stop the track only if it's already playing
                    if((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the service's current track it seeks to 0 and also clears the cached
                // progress. For any other track it clears only the cached progress, which needs
                // the bound cache service. Rows are redrawn whenever something changed.
                case MI_GROUP_REWIND:
                {
                    boolean modified = false;
                    if((audioService != null) && (playlist != null))
                    {
                        // Rewind the track only if it's already playing
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        }
                        else if(audioCacheService != null)
                        {
                            // Set the saved position back to zero
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        }

                        if(modified)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service when there is one; otherwise
                // it sends a DELETE intent to AudioCacheService with the item's URI.
                case MI_GROUP_REMOVE:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            Intent intent;

                            // Remove from the cache
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                        //else index greater than playlist size so do nothing
                    }
                    // else no playlist so do nothing
                    break;
                }

                // Only downloadable items that are not live streams qualify. Without a bound cache
                // service the download is requested by intent with AUTOPLAY false.
                case MI_GROUP_DOWNLOAD:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                Intent intent;

                                if(audioCacheService == null)
                                {
                                    intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                }
                            }
                        }
                        //else index greater than playlist size so do nothing
                    }
                    // else no playlist so do nothing
                    break;
                }

                // Builds a PLAY intent for the service that carries the track index, the playlist
                // id, the manager prefix and the title. It also carries a PendingIntent for a LOAD
                // of this screen's playlist file. The PLAY intent is then wrapped in its own
                // PendingIntent, which the cache service fires once the download finishes. Each
                // PendingIntent takes its own RequestCodes.next() value.
                case MI_GROUP_DOWNLOAD_PLAY:
                {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Set the PendingIntent that will play when download is done
                                int requestCode = RequestCodes.next();
                                Playlist modelList = playlist;
                                String title = audioItem.title;
                                Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", index);
                                intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                                // Build the playlist identifier
                                if(modelList != null)
                                {
                                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_ID", modelList.id);
                                }
                                intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio580160_PlaylistManager.getPrefix());
                                // Build the track title
                                if((title != null) && !title.isEmpty())
                                {
                                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TITLE", title);
                                }
                                // Build the playlist load PendingIntent
                                Intent loadIntent = Audio580160_PlaylistManager.createLoadIntent(this,
                                        AUDIO_PLAYLIST_FILENAME);

                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0);
                                intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode, intent, 0);

                                if(pendingIntent != null)
                                {
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        intent = new Intent("com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY", true);
                                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    getEventPrefix();

                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                        //else index greater than playlist size so do nothing
                    }
                    // else no playlist so do nothing
                    break;
                }

                // Cancelling works only through the bound cache service; there is no intent
                // fallback here.
                case MI_GROUP_CANCEL_DOWNLOAD:
                {
                    if((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                        //else index greater than playlist size so do nothing
                    }
                    // else no playlist so do nothing
                    break;
                }

                default:
                {
                    handled = false;
                    break;
                }
            }
        }

        return (handled || super.onContextItemSelected(item));
    }

    /**
     * These are managed dialogs: each id is created once and prepared in onPrepareDialog every
     * time it is shown, until removeDialog discards it. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Closing the info
     * dialog either way clears showingTrackInfo.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_ID_TRACK_WORK:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.valvovel.music_tik_tok.tiktok.R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if(currentInfoTask != null)
                        {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_TRACK_WORK);
                        }
                    }
                };
                progress.setOnCancelListener(listener);
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog it fills each optional section. For the work dialog it starts the fetch,
     * so the fetch runs each time the progress dialog is shown.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // The title falls back to the track_has_no_title string. Artist, album, year,
                // stream details and description each show their heading, divider and text only
                // when their value is non-empty, and are set to GONE otherwise.
                if(showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null)
                    {
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(infoView != null)
                        {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(infoView != null)
                        {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(infoView != null)
                        {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(infoView != null)
                        {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(infoView != null)
                        {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            final ScrollView view = trackInfoView.findViewById(R.id.scrollview);
                            if(view != null)
                            {
                                // The scroll is posted rather than done at once, so it runs after
                                // the new description text has been laid out and the saved offset
                                // can be reached.
                                view.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        view.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if(infoView != null)
                        {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_ID_TRACK_WORK:
            {
                // A null item means nothing is left to fetch (for example after a cancel), and the
                // progress dialog is simply removed.
                final AudioItem item = pendingTrackInfoItem;
                if(item != null)
                {
                    // A live stream is queried only when its URL differs from lastBadHtml.
                    // Otherwise the dialog opens at once with empty stream details.
                    if(item.type.isLiveStream())
                    {
                        // If the stream is different from the last one that returned a bad html
                        // then create and start a task to download the html. Otherwise just show
                        // the dialog for an unknown stream.
                        if(isDifferentFromLastHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            TrackFetcher.FetchListener callback = new TrackFetcher.FetchListener()
                            {
                                public void onStreamInfoReceived(StreamInfo info)
                                {
                                    showTrackInfoDialog(item, info);
                                }
                            };

                            TrackFetcher fetcher = new TrackFetcher(callback);
                            currentInfoTask = fetcher;
                            fetcher.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            // The result may arrive off the main thread. The task references are
                            // cleared at once, and the dialog swap is posted to the handler, which
                            // was created on the main thread with the activity.
                            public void onTrackInfoReceived(final TrackInfoResult info)
                            {
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;

                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_ID_TRACK_WORK);
                                            // An empty or missing title from the fetch falls back
                                            // to the item's own title. Artist, album and year
                                            // follow the fetch result, and the stream details are
                                            // left blank.
                                            trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ?
                                                    info.title : item.title;
                                            trackInfoArtist = (info != null) ? info.artist : "";
                                            trackInfoAlbum = (info != null) ? info.album : "";
                                            trackInfoYear = (info != null) ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if(item.isAsset())
                        {
                            AssetTrackTask assetTask = new AssetTrackTask(callback);
                            currentInfoTask = assetTask;
                            try
                            {
                                String fileName = item.uri;
                                // A recreated screen may not have its list back yet: the
                                // manager's copy of it then gives the folder.
                                Playlist source = (playlist != null) ? playlist : Audio580160_PlaylistManager.getCurrentPlaylist();
                                String assetFolder = (source != null) ? source.folder : null;
                                if((assetFolder != null) && !"".equals(assetFolder))
                                {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                assetTask.execute(getAssets().openFd(fileName));
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                currentInfoTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(DIALOG_ID_TRACK_WORK);
                                            updateTrackInfoFields(item, StreamInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlTrackTask urlTask = new UrlTrackTask(callback);
                            currentInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_ID_TRACK_WORK);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null URL. True when the URL differs from lastBadHtml, which includes the case
     * where no bad stream has been recorded yet.
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        boolean result = false;
        if(url != null)
        {
            if(!url.equals(lastBadHtml))
            {
                // The current stream is different from the last stream that created bad html
                // so try to create new track info
                result = true;
            }
        }

        return result;
    }

    /**
     * The current track info dialog contents. They are filled before
     * showDialog(DIALOG_ID_TRACK_INFO), read by onPrepareDialog, and saved and restored through
     * the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. It is cleared when its result arrives, when the progress dialog is
     * cancelled, or in onDestroy.
     */
    MetadataTask currentInfoTask;
    /**
     * Declared volatile, so every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * Callback target for the live-stream fetch. The task references are cleared at once, and the
     * swap from progress dialog to info dialog is posted to the main-thread handler.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info)
    {
        currentInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_ID_TRACK_WORK);
                    updateTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * With no stream info (null, or the very StreamInfo.empty() instance, compared by reference)
     * only the item title is shown. Otherwise the song title is appended after a blank line, and
     * the stream section lists five lines: online or offline status (status not 0 means online),
     * current and unique listeners, peak, maximum and bitrate. Example: track "Radio" with song
     * "X" gives the title "Radio", two line separators, then "X". Artist, album and year are
     * always blanked here.
     */
    private void updateTrackInfoFields(AudioItem item, StreamInfo info)
    {
        String description;
        StringBuilder builder;
        if((info == null) || (info == StreamInfo.empty()))
        {
            description = "";
            trackInfoTitle = item.title;
        }
        else
        {
            String newline = System.getProperty("line.separator");

            if(info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            builder = new StringBuilder();
            builder.append(getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(newline);
            builder.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            builder.append(newline);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate));

            description = builder.toString();
        }

        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == com.valvovel.music_tik_tok.tiktok.R.id.play)
            {
                // Play hands the service this list and starts the list's current index, or 0 when
                // there is no list.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    // Start the index passed in the Intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio580160.this, audioService.getClass());
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventPrefix();

                    getActivityTitleForAnalytics();
                }
            }
            else if(id == com.valvovel.music_tik_tok.tiktok.R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio580160.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == com.valvovel.music_tik_tok.tiktok.R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio580160.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == com.valvovel.music_tik_tok.tiktok.R.id.prev)
            {
                // When the service is not playing this list, prev and next only move the list's
                // own cursor and redraw the rows. Otherwise the matching service action is sent
                // and the service changes tracks.
                if(!isPlayingCurrentPlaylist())
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio580160.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.next)
            {
                if(!isPlayingCurrentPlaylist())
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio580160.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == com.valvovel.music_tik_tok.tiktok.R.id.indicator_shuffle)
            {
                Playlist.PlaylistShuffleMode shuffleMode = resolveShuffleMode();
                if(shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                Playlist.PlaylistRepeatMode repeatMode = resolveRepeatMode();

                String toast = null;

                switch(repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.PlaylistRepeatMode.OFF;
                        toast =  getString(R.string.repeat_is_off);
                        break;
                    }
                }

                setRepeatMode(repeatMode, toast);
            }
        }
    }

    @Override
    public void onTrackClicked(int index)
    {
        // Negative indexes are dropped here; larger ones are filtered inside playTrackAt by the
        // adapter lookup.
        if(index < 0)
        {
            // Ignore invalid indexes
            return;
        }

        playTrackAt(index);

        getEventPrefix();

        getActivityTitleForAnalytics();
    }

    /**
     * The list's current index is moved first so the rows can highlight it. The item is then
     * looked up through the adapter, so nothing is sent to the service when there is no adapter or
     * no item at that index. The service receives this list with resume turned off and a PLAY
     * intent for the index. If it is not bound yet, the same intent is used to bind, and the UI
     * updates when the connection arrives.
     */
    private void playTrackAt(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if(audioItem != null)
        {
            if(audioService != null)
            {
                // Give the track list to the service
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);

                // Start the indicated track
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio580160.this, audioService.getClass());
                intent.putExtra("com.valvovel.music_tik_tok.tiktok.extra.TRACK_INDEX", index);
                startService(intent);

                // Make sure the track title gets reset
                trackTitleView = null;

                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks up the seek bar on every call, because onStop clears it. When the service plays this
     * list, the bar's maximum is the duration, and a position or duration of -1 shows as 0 and
     * "0:00". While the service is playing, progressUpdater is scheduled one second ahead.
     * Otherwise the controls show the idle state with the no_track title, blinking stops, and the
     * rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.seekbar);
        if(seekBar != null)
        {
            if((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is rewritten only when there is no cached view, no status text, or
                    // the status still reads no_track, so error or status text shown earlier is
                    // not overwritten on every refresh.
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String timeString;
                    if(progress != -1)
                    {
                        seekBar.setProgress(progress);
                        timeString = formatTime(progress);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    duration = audioService.getDuration();
                    timeString = (duration != -1) ? formatTime(duration) : "0:00";
                    setTotalTimeText(timeString);

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only drags by the user count. The track is moved only while the service
                    // plays this list, but the time label follows the thumb in either case.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && (audioService != null))
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);    // Set track position
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else  // No service or it isn't playing this playlist
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(com.valvovel.music_tik_tok.tiktok.R.string.no_track));

                stopBlinking();

                // Notify the list to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button is shown only when the service is playing this list; in every other case
     * the play button is shown. Exactly one of the two is visible whenever both exist.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean pausePending = (isPlaying && isPlayingCurrentPlaylist());

        if(playButton == null)
        {
            playButton = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.play);
        }
        if(playButton != null)
        {
            if(pausePending)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.pause);
        }
        if(pauseButton != null)
        {
            if(pausePending)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The blink may have left the label INVISIBLE, so it is made visible again after the helper
     * stops.
     */
    private void stopBlinking()
    {
        if((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if(trackTitleView == null)
        {
            trackTitleView = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if(currentTimeView == null)
        {
            currentTimeView = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if(totalTimeView == null)
        {
            totalTimeView = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Runs once a second while the service reports playing, and stops rescheduling itself once
     * playback stops, the service goes away, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTimeText(formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);

                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String formatTime(int progress)
    {
        return TimeFormatter.format(progress);
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists at the path the
     * service gives for it.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's list, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(isPlayingCurrentPlaylist())
            {
                if("com.valvovel.music_tik_tok.tiktok.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must name a PlaybackState constant; valueOf throws on a null
                    // or unknown name.
                    String state = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.STATE");
                    intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state))
                    {
                        // Stopped resets progress, buttons and blinking. It blanks the title
                        // unless the title already reads no_track.
                        case Stopped:
                        {
                            if(seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayButtons(false);

                            stopBlinking();

                            if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Preparing:
                        {
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            stopBlinking();

                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        }

                        case Playing:
                        {
                            updatePlaybackUi();

                            updatePlayButtons(true);

                            stopBlinking();
                            break;
                        }

                        // Paused shows the play button and makes the current-time label blink
                        // until playback resumes or stops.
                        case Paused:
                        {
                            updatePlayButtons(false);

                            if(blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // Update the playlist list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                if("com.valvovel.music_tik_tok.tiktok.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // A broadcast without the SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.valvovel.music_tik_tok.tiktok.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    return;
                }

                if("com.valvovel.music_tik_tok.tiktok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text that arrives while the service
                    // is stopped blanks the title instead, unless the title already reads
                    // no_track.
                    if((title == null) || (title.length() == 0))
                    {
                        title = getString(R.string.no_track);
                    }
                    else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                    setTrackTitle(title);
                    return;
                }

                if("com.valvovel.music_tik_tok.tiktok.broadcast.TRACK_CHANGED".equals(action))
                {
                    return;
                }

                if("com.valvovel.music_tik_tok.tiktok.broadcast.ERROR".equals(action))
                {
                    // The error text takes the title slot; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.valvovel.music_tik_tok.tiktok.extra.ERROR_MESSAGE");
                    if(message != null)
                    {
                        setTrackTitle(message);
                    }
                    return;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.valvovel.music_tik_tok.tiktok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        /**
         * LOADED and EXPANDED both adopt the manager's list. Whether the service may have its list
         * replaced is decided against the outgoing list, and the modes are resolved before the
         * playlist field changes, because resolve falls back to that field. LOADED also saves the
         * list again; EXPANDED does not, since expandPlaylist asked the manager to save after
         * expanding, and it hides the progress instead. NOT_LOADED starts an expansion, SAVED
         * needs no action, and ERROR hides the progress only for ERROR_EXPANDING.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Transfer the state to the loaded playlist instance

                boolean replaceService = false;
                if(audioService != null)
                {
                    Playlist musicList = audioService.getPlaylist();
                    // A service with no list, or with this screen's previous list, may be given
                    // the new one. A service playing some other list keeps it.
                    if((musicList == null) || musicList.matches(playlist))
                    {
                        // The service has no list or it has this playlist so it can be replaced
                        replaceService = true;
                    }
                }

                Playlist.PlaylistRepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = resolveShuffleMode();

                Playlist modelList = Audio580160_PlaylistManager.getCurrentPlaylist();
                if(modelList != null)
                {
                    playlist = modelList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the replacement below, so the new list takes over the
                    // service's current track and playback state first.
                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    // Refresh the model menu settings
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    // Make sure the list gets saved to the file
                    savePlaylistToFile();

                    if(replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if(blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
                //else intent did not have the list

                return;
            }

            if("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Transfer the state to the expanded playlist instance

                boolean replaceService = false;
                if(audioService != null)
                {
                    Playlist musicList = audioService.getPlaylist();
                    if((musicList == null) || musicList.matches(playlist))
                    {
                        // The service has no list or it has this playlist so it can be replaced
                        replaceService = true;
                    }
                }

                Playlist.PlaylistRepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = resolveShuffleMode();

                Playlist modelList = Audio580160_PlaylistManager.getCurrentPlaylist();
                if(modelList != null)
                {
                    playlist = modelList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    // Refresh the model menu settings
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if(replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                //else intent did not have the list

                hideRefreshMenu();
                return;
            }

            if("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The list was saved to a file
                return;
            }

            if("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once, passing this activity as context, click listener and context-menu
     * listener; later calls only swap the list. The scroll position saved with the activity's
     * preferences is restored. When both a list and a service exist, any pending autoplay runs
     * here, which covers a list that arrives after the connection. With no service yet, the flags
     * are left for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            // Activity hasn't been created yet so there are no UI elements to update
            return;
        }

        if(null == recyclerView.getAdapter())
        {
            // Not initialized yet so do it now
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio580160));
        }
        else
        {
            // Already initialized so replace the list
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if((playlist != null) && (audioService != null))
        {
            // A requested track wins over the first-start autoplay. Both requests play only when
            // the service is stopped, or paused on a list that does not match this one. After
            // either branch autoPlayOnStart is cleared, so the plain autoplay never runs after a
            // requested track.
            if(autoPlayTrack >= 0)
            {
                // Play the requested track, then set it back to the default
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !listsMatch))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayOnStart)
            {
                // Don't auto play if the service has a different list and is paused rather than active
                boolean listsMatch = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !listsMatch))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Registers an empty list, named and moded like the resource-built one, as the manager's
     * current list. It then passes the resource ids of the four track arrays and the file name, so
     * the manager can fill the list and save it. The result comes back as PLAYLIST_EXPANDED, and
     * progress is shown until then.
     */
    private void expandPlaylist()
    {
        // The intent is built with the application context.
        Intent intent = new Intent("com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio580160_PlaylistManager.class);

        // Make the playlist instance with the current shuffle and repeat modes and hand it to the manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio580160_PlaylistManager.setCurrentPlaylist(builder.build());

        // Give the manager the identity of the media resources
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio580160_track_files);

        // Give the manager the identity of the track title resources
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio580160_track_titles);

        // Give the manager the identity of the track description resources
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio580160_track_descriptions);

        // Give the manager the identity of the track types resources
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio580160_track_types);

        // Tell the manager what file to use
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);

        // Tell the manager to save the list after expanding it
        intent.putExtra("com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * With -1, the accent comes from the toolbar theme's base colour when that theme attribute is
     * set; otherwise the previous accentColor stays. tintColor is the accent blended through the
     * toolbar theme when one exists, and equals the accent when none does. The transport buttons
     * and time and title texts get the accent, while the shuffle and repeat icons get the tint
     * until their update methods tint the active ones.
     */
    private void applyColorTheme(int accent)
    {
        if(accent == -1)
        {
            // Use the accent color of the toolbar theme, if there is one
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, com.valvovel.music_tik_tok.tiktok.R.attr.toolbar_theme);
            if(toolbarThemeRes != 0)
            {
                accent = ThemeUtils.getBaseColor(ThemeUtils.getThemeContext(this, toolbarThemeRes));
                accentColor = accent;
            }
        }
        else
        {
            accentColor = accent;
        }

        tintColor = accentColor;
        // The toolbar theme may need a contrast color for the tints
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.valvovel.music_tik_tok.tiktok.R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            tintColor = ThemeUtils.blendColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
        }

        ImageView play = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.play);
        if(play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.track_title);
        if(time != null)
        {
            time.setTextColor(accentColor);
        }
        time = findViewById(R.id.time_current);
        if(time != null)
        {
            time.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.next);
        if(next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        time = findViewById(com.valvovel.music_tik_tok.tiktok.R.id.time_total);
        if(time != null)
        {
            time.setTextColor(accentColor);
        }
    }

    /**
     * soundType here is a RingtoneManager type, not the codes 1 to 3 used by the callers above.
     * The checks run in order: external storage, a list, a valid index, not a live stream, then
     * telephony (for ringtones only). Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the list's folder and the type, and its outcome comes
     * back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if(isExternalStorageMounted())
        {
            AudioItem audioItem;
            Playlist modelList = playlist;
            if(modelList != null)
            {
                if(modelList.isValidIndex(trackIndex))
                {
                    audioItem = modelList.getItem(trackIndex);
                }
                else
                {
                    audioItem = null;
                }

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio580160.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if(hasTelephony() ||
                            (soundType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(Audio580160.this, SetRingtoneService.class);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.AUDIO_FOLDER", modelList.folder);
                        intent.putExtra("com.valvovel.music_tik_tok.tiktok.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(Audio580160.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio580160.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio580160.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio580160.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types passed by setAsSound and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int stringId = 0;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                stringId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        }

        return getString(stringId);
    }

    /**
     * A named preferences file shared by the mode settings. It is kept apart from getPreferences,
     * which saveListPosition and restoreListPosition use for the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode falls back to "OFF" whenever the preferences exist, so the list and
     * service fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.PlaylistRepeatMode resolveRepeatMode()
    {
        Playlist.PlaylistRepeatMode repeatMode = loadSavedRepeatMode();
        if(repeatMode == null) {
            // No saved mode is available
            if(playlist != null) {
                // Use the current mode of the playlist
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                // Use the mode from the service
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                // There is no list so use the default mode
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        //else use the saved mode

        return repeatMode;
    }

    /**
     * A stored name that is not a PlaylistRepeatMode constant makes valueOf throw.
     */
    private Playlist.PlaylistRepeatMode loadSavedRepeatMode()
    {
        Playlist.PlaylistRepeatMode result = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            String modeText = preferences.getString("REPEAT_MODE",
                    Playlist.PlaylistRepeatMode.OFF.name());
            result = Playlist.PlaylistRepeatMode.valueOf(modeText);
        }

        return result;
    }

    /**
     * As with repeat, a stored value or the "SEQUENTIAL" default is returned whenever preferences
     * exist. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.PlaylistShuffleMode resolveShuffleMode()
    {
        Playlist.PlaylistShuffleMode shuffleMode = loadSavedShuffleMode();
        if(shuffleMode == null)
        {
            // No saved mode is available
            if(playlist != null)
            {
                // Use the current mode of the playlist
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                // Use the mode from the service
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                // There is no list so use the default mode
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        //else use the saved mode

        return shuffleMode;
    }

    private Playlist.PlaylistShuffleMode loadSavedShuffleMode()
    {
        Playlist.PlaylistShuffleMode result = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            String modeText = preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            result = Playlist.PlaylistShuffleMode.valueOf(modeText);
        }

        return result;
    }

    /**
     * Reads the activity-private "listIndex" and defaults to 0, the top of the list. It does
     * nothing before the layout manager exists.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            final int index = preferences.getInt("listIndex", 0);

            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. The list's playback
     * state name and current index are stored alongside it. Within this class it is called only
     * from the refresh action, before the list is expanded again.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Context-menu group ids. The first three equal the sound type codes that
     * onContextItemSelected passes on to the permission flow.
     */
    private static final int MI_GROUP_RINGTONE = 1;
    private static final int MI_GROUP_NOTIFICATION = 2;
    private static final int MI_GROUP_ALARM = 3;
    private static final int MI_GROUP_SHARE = 4;
    private static final int MI_GROUP_TRACK_INFO = 6;
    private static final int MI_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MI_GROUP_DOWNLOAD = 12;
    private static final int MI_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MI_GROUP_PLAY = 14;
    private static final int MI_GROUP_PLAY_MODEL = 15;
    private static final int MI_GROUP_PAUSE = 16;
    private static final int MI_GROUP_STOP = 17;
    private static final int MI_GROUP_REWIND = 18;
    private static final int MI_GROUP_REMOVE = 19;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache entries with the list on a background thread and returns whether any entry
     * changed. Kept entries lose their keep flag without Wi-Fi or a cached file. Downloaded
     * entries that are not kept either gain the flag, when on Wi-Fi with a file, or drop back to
     * NONE. With a service present, queued entries start downloading when downloads are allowed,
     * and stray PLAYING or STREAMING entries become STOPPED. The service's own item gets its live
     * state. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio580160 activity;

        protected final Object doInBackground(Object[] params)
        {
            Playlist activityList = activity.playlist;
            boolean modified = false;

            if((activityList != null) && (activity.audioCacheService != null))
            {
                boolean onWiFi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    // Check ownership of the service's list
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem serviceItem;
                    if(matches)
                    {
                        // Save the current track that the service is using
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, a placeholder item is used, so no
                        // row counts as the service's item.
                        serviceItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends the
                    // scan early.
                    for(int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if(activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.keep)
                                {
                                    if(!onWiFi || !activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // Can't keep the item so un-keep it
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // Item is on the list but not keeping it
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if(onWiFi && activity.isCachedFilePresent(cacheItem.fileName))
                                        {
                                            // Set the keep flag
                                            activity.audioCacheService.setKeepFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                    //else item state is other than DOWNLOADED so don't sync
                                }

                                // Start the download if an item is queued and we are online, otherwise
                                // stop items that are marked as playing but aren't the service's item.
                                CacheItem.CacheState state = cacheItem.state;
                                if(online && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                {
                                    // An entry marked as playing is stopped unless it is the
                                    // service's current item on this list.
                                    if(!matches || !isServiceItem)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            //else item is not on the list so ignore it

                            if(matches && isServiceItem)
                            {
                                CacheItem.CacheState state;
                                // Streaming or playing while the service plays, PAUSED while it is
                                // paused. A stopped service leaves the entry as it was, via
                                // continue.
                                if(activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(url, state);
                                modified = true;
                            }
                        }
                        //else bad url in the list so ignore it
                    }
                }
                else
                {
                    // Check whether all kept items are still valid
                    int playlistSize = activity.playlist.size();
                    for(int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if(activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.keep)
                                {
                                    if(!onWiFi || !activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // Can't keep the item so un-keep it
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    // Item is on the list but not keeping it
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if(onWiFi && activity.isCachedFilePresent(cacheItem.fileName))
                                        {
                                            // Set the keep flag
                                            activity.audioCacheService.setKeepFlag(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }
                            }
                            //else item is not on the list so don't sync
                        }
                        //else bad url in the list so ignore it
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return modified;
        }

        // Update the list to match the current list
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns the boxed modified flag, so the cast matches what it
            // produced.
            Boolean modified = (Boolean)result;

            // A cancelled task and a screen without a list view both skip the redraw.
            if(!isCancelled() && modified && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }

    /**
     * Bundle and preference keys. Renaming one makes values saved under the old name read back as
     * null, false or 0.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.valvovel.music_tik_tok.tiktok.AudioActivity";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_BAD_HTML = "LastBad7Html";
    private static final String STATE_KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    private static final String STATE_KEY_SHOW_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extra read by onCreate on a first start to choose the track to autoplay.
     */
    private static final String ACTION_KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_WORK = 3;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
     */
    private static final long DEFAULT_CACHE_AGE_MILLIS = 1000L * 60L * 60L * 24L;  // 24 hours
    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE. The helper is started when the
     * service pauses on this list and stopped through stopBlinking, which leaves the label
     * visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        public void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set when the info dialog is first created, and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
}
