/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which stores it in the volatile _Status field and in private SharedPreferences, so the static
 * readStatus and is... helpers can check progress from other components. A loaded or expanded
 * playlist is kept in the static _CurrentPlaylist, which EXPAND and SAVE then read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand before it is queued and
 * sets flags that the running request and later requests check.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio580137_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.valvovel.music_tik_tok.tiktok";

    public static final String
            ACTION_PREFIX = "com.valvovel.music_tik_tok.tiktok.Audio580137.",
            ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD",
            ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE",
            ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND",
            ACTION_CANCEL = ACTION_PREFIX +  "PlaylistManager.action.CANCEL",
            EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME",
            EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.",
            ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Max age used when a LOAD intent has no EXTRA_MAX_AGE extra: one day, 86,400,000 ms.
     */
    public static final long DEFAULT_CACHE_TIME = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives each service instance and is shared by every request and by the
     * static accessors.
     */
    private static Playlist _CurrentPlaylist;

    private static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED",
            ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED", ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private LocalBroadcastManager _BroadcastManager;
    /**
     * The worker fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader _PlaylistLoader;
    private volatile Playlist.PlaylistBuilder _PlaylistExpander;
    private volatile PlaylistStatus _Status = PlaylistStatus.UNKNOWN;
    /**
     * Once set true it stays true for this service instance, so every LOAD or EXPAND it handles
     * afterwards ends as cancelled.
     */
    private volatile boolean _Cancelled;

    public Audio580137_PlaylistManager() {
        super("Audio580137_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio580137_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so the saved file is read however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Opens the file and reads the playlist only when its timestamp is within cacheTime of now.
     * Otherwise it returns null and leaves the reason in _Status. For example, with cacheTime
     * 86,400,000 and a file written two hours ago, age is 7,200,000, so the file is read; a future
     * timestamp gives a negative age and counts as STALE unless cacheTime is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long cacheTime) {
        Playlist playlist = null;
        _PlaylistLoader = new Playlist.PlaylistLoader();
        if (_PlaylistLoader != null) {
            try {
                // The time is taken before open(), so time spent opening the file does not count
                // towards the file's age.
                long now = System.currentTimeMillis();
                _PlaylistLoader.open(this, filename);
                // A loader that was cancelled but did not fail leaves the status at LOADING here;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (!_PlaylistLoader.isCancelled() && !_PlaylistLoader.isFailed()) {
                    long age = now - _PlaylistLoader.timestamp;
                    if (cacheTime <= 0 || (age >= 0 && age <= cacheTime)) {
                        playlist = _PlaylistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores _CurrentPlaylist
                        // and sends the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (_PlaylistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that persistStatus writes. Returns UNKNOWN when
     * nothing is stored; Enum.valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast name above starts with this string; the extras use
        // PACKAGE_NAME instead.
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio580137_PlaylistManager._CurrentPlaylist = playlist;
    }

    /**
     * A null playlist, null filename or empty filename gives ERROR_SAVING and an error broadcast,
     * and no file is written. Otherwise the playlist is wrapped in a new loader that replaces
     * _PlaylistLoader, so a CANCEL or onDestroy acts on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        _PlaylistLoader = new Playlist.PlaylistLoader(playlist);
        if (_PlaylistLoader != null) {
            try {
                _PlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Setting status before a broadcast matters because broadcastError and the NOT_LOADED
        // broadcast send _Status.name().
        _Status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        _BroadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus elsewhere sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell failure kinds apart only from this status, so callers set the status
        // first.
        intent.putExtra(EXTRA_STATUS, _Status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        _BroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return _CurrentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the running instance. A status left by a
     * finished or destroyed service is therefore still reported.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast methods use this manager; it is ready because onCreate runs before any
        // intent is handled.
        _BroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so the file write can finish, while a pending or
        // running expansion is always cancelled.
        if (_Status != PlaylistStatus.SAVING) {
            if (_PlaylistLoader != null && (_PlaylistLoader.isLoading() || _PlaylistLoader.isSaving())) {
                _PlaylistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (_PlaylistExpander != null && (_PlaylistExpander.isPending() || _PlaylistExpander.isRunning())) {
            _PlaylistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole load,
            // including the filename check.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long cacheMillisecs = intent.getLongExtra(EXTRA_MAX_AGE,
                    DEFAULT_CACHE_TIME);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, cacheMillisecs);
            // Cancellation wins even when a playlist was read. The playlist is then dropped and
            // _CurrentPlaylist stays as it was.
            if (_Cancelled || ((_PlaylistLoader != null && _PlaylistLoader.isCancelled()) || (_PlaylistExpander != null && _PlaylistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                if (playlist != null) {
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // _CurrentPlaylist changes only after a successful, uncancelled load.
                    _CurrentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    _BroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, _Status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                _BroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Rebuilds the current playlist from four string-array resources whose IDs come in the
            // extras, copying its id, name and other metadata.
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            Playlist playlist = null, currentPlaylist = _CurrentPlaylist;
            String playlistID = null;
            if (currentPlaylist != null) {
                playlistID = currentPlaylist.id;
                // Each resource ID defaults to 0, which names no resource, so getStringArray would
                // throw unless all four extras are supplied.
                int filesResID = intent.getIntExtra(
                        "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra(
                        "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent
                        .getIntExtra(
                                "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypesResID = intent
                        .getIntExtra(
                                "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This key is the same string as EXTRA_SAVE_AFTER_EXPANDING. A null filename
                // passes the empty-string test, so savePlaylist later rejects it with
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                // The cancel flag is checked before any resources are read, so a CANCEL that
                // arrived earlier skips the build.
                if (_Cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        _PlaylistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.name);
                        if (_PlaylistExpander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResID);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResID);
                            _PlaylistExpander.description = currentPlaylist.description;
                            _PlaylistExpander.author = currentPlaylist.author;
                            _PlaylistExpander.category = currentPlaylist.category;
                            _PlaylistExpander.ownerClassName = currentPlaylist.ownerClassName;
                            _PlaylistExpander.folder = currentPlaylist.folder;
                            playlist = _PlaylistExpander.addTracks(files, titles,
                                    descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A cancelled expander discards its result. A null expander, when getResources()
            // returned null, leaves playlist null and leads to ERROR_EXPANDING.
            if (_PlaylistExpander == null || !_PlaylistExpander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent()   ;
                    if (playlist != null) {
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        _CurrentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        _BroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so its SAVING, then SAVED or
                        // ERROR_SAVING, overwrites EXPANDED in the stored status.
                        savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever _CurrentPlaylist holds; when it is null, savePlaylist records
            // ERROR_SAVING.
            savePlaylist(_CurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handle cancel in onStartCommand()
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * CANCEL can stop the request now in onHandleIntent. The intent still goes to super and is
     * queued, where the CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel takes effect immediately, without waiting in the queue
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                _Cancelled = true;
                if (_PlaylistLoader != null) {
                    // Setting the state directly makes isCancelled() true, which loadPlaylist and
                    // onHandleIntent check.
                    _PlaylistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (_PlaylistExpander != null) {
                    _PlaylistExpander.cancel();
                }
                // stop service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
