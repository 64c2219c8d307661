/*
 * Runs playlist work on a background worker, one intent at a time: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it. Every
 * step records a status both in a field and in shared preferences, so static helpers can report
 * progress without a running instance. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field that later
 * expand and save requests read. A cancel request is caught in onStartCommand on the main thread
 * and marks the loader, builder and a volatile flag that the worker checks.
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

/**
 * Requests are queued intents, so a load, an expand and a save sent in that order run in that
 * order on one worker thread.
 */
public class Audio580160_PlaylistManager extends IntentService {

    /**
     * Mirrors the value last written to preferences; error and not-loaded broadcasts send its
     * name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so a playlist loaded by one instance is still there after the service stops and a
     * later instance handles an expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that cancel and onDestroy can reach the loader or builder while work is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    public Audio580160_PlaylistManager() {
        super("Audio580160_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.";
    }

    private static final String PREFS_NAME = "com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager";
    /**
     * Extras use a different namespace from the action and broadcast names built from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.";

    /**
     * getPrefix is a static method, so these constants can call it during static initialisation
     * whatever order the fields are declared in.
     */
    private static final String ACTION_LOAD= getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix()+ "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always sets one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Builds an explicit intent for this service; the caller still has to pass it to startService.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_LOAD,null,ctx,Audio580160_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
        // the limit is above 0.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;

    }

    /**
     * Returns the playlist only when the file was read and is fresh enough; otherwise null, with
     * the status showing why, or left as LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            final long startTime = System.currentTimeMillis();
            loader.open(this, filename);
            // When the loader is cancelled, null is returned and the status stays as set by the
            // caller. The caller then checks for cancellation.
            if (!loader.isCancelled() && !loader.isFailed()) {
                //
                // loading the playlist is not cancelled
                //

                long age = startTime - loader.timestamp;
                // For example, with a one-day limit of 86,400,000 ms and a file stamped 90,000,000
                // ms before startTime, age exceeds the limit and the file is STALE; a timestamp
                // later than startTime gives a negative age and also counts as stale.
                if ((maxAgeMillisecs > 0) && ((age <0) || (age > maxAgeMillisecs))) {
                    //
                    // the playlist file is too old
                    //

                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    //
                    // the playlist file exists and is loaded
                    //

                    result = loader.readPlaylist(this);
                    // FRESH is recorded before AudioService hears about the playlist, so a status
                    // query made during that callback already sees it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay above the IOException one, because FileNotFoundException is a
            // subclass and would otherwise never reach it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Works from any context without a running instance; gives UNKNOWN when no status has been
     * stored yet, and valueOf throws if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sp != null) && (sp.contains("STATUS"))){
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Expand and save both work on this playlist, so it has to be set before either request is
     * sent.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Bad arguments are not an early return: saved stays false, so they end in ERROR_SAVING and an
     * error broadcast just like an IOException.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean saved = false;

        if ((pl == null) || (filename == null) || ("".equals(filename))) {
            //
            // can't do anything if parameters are bad
            //
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                broadcastSaved(filename);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Covers both bad arguments and a failed write.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the persisted copy in step, so getStatus and this instance agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, so these helpers only work once the service has
        // been created.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        SharedPreferences.Editor ed = sp.edit();
        if (ed == null) {
            return;
        }

        ed.putString(key, status.name());
        // commit writes synchronously, so a getStatus call straight after this sees the new value;
        // blocking is acceptable here on the worker thread.
        ed.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands at this moment, which is why every caller sets the error
        // status first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they answer for whichever instance wrote it last.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or save running under some other
        // status is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }

        // An expansion still pending or running is cancelled when the service is torn down.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Load intents made by createLoadIntent carry 0 here, so the one-day default only
                // applies to intents built some other way.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;

                if ((filename == null) || "".equals(filename)) {
                    //
                    // bad filename input parameter
                    //

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because cancel can arrive at any time; the builder
                    // check also catches a builder left cancelled by an earlier expand in this
                    // instance.
                    if ((cancelled)
                            ||
                            ((loader !=null) && (loader.isCancelled()))
                            ||
                            ((builder !=null) && (builder.isCancelled()))) {
                        //
                        // cancel occurred, abort loading
                        //
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // The status extra tells listeners the reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist == null) {
                            //
                            // for whatever reason the playlist can't be loaded
                            //

                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                        else {
                            //
                            // broadcast that the playlist has been loaded
                            //

                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored statically so later expand and save requests work on this
                                // playlist.
                                currentPlaylist = playlist;
                                i.putExtra(EXTRA_FILENAME,filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
            }
            else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // This local shadows the static field, so the assignments below do not change
                    // the shared playlist until it is published further down.
                    Playlist currentPlaylist = getCurrentPlaylist();


                    String playlistId = null;
                    if (currentPlaylist != null) {
                        playlistId = currentPlaylist.id;

                        // A cancel that arrived before expansion began stops here, before any
                        // resources are read.
                        if (cancelled) {
                            //
                            // cancel occurred, abort expanding the playlist
                            //

                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            currentPlaylist = null;
                            return;
                        } else {

                            if (currentPlaylist != null) {

                                Resources r = getResources();
                                if (r != null) {

                                    // Next: expand the currentPlaylist
                                    builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                                    if (builder != null) {
                                        // All four resource ids must be in the intent; 0 is not a
                                        // valid resource id, and getStringArray throws
                                        // Resources.NotFoundException for an id it cannot find.
                                        final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                                        String[] files = r.getStringArray(FILES_RES_ID);
                                        String[] titles = r.getStringArray(TITLES_RES_ID);

                                        String[] descriptions = r.getStringArray(DESCRIPTIONS_RES_ID);
                                        String[] trackTypes = r.getStringArray(TRACK_TYPES_RES_ID);

                                        // The builder starts from only an id and a name, so the
                                        // rest of the playlist's metadata is copied across before
                                        // it is built.
                                        builder.folder = currentPlaylist.folder;
                                        builder.category = currentPlaylist.category;
                                        builder.ownerClassName = currentPlaylist.ownerClassName;
                                        builder.description = currentPlaylist.description;
                                        builder.author = currentPlaylist.author;

                                        // The four arrays go to addTracks together, and the built
                                        // playlist replaces the local reference.
                                        currentPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                } else {
                                    currentPlaylist = null;
                                }
                            }
                        }
                    } else {
                        //
                        // there is no playlist to expand
                        //

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }

                    //
                    // check for cancel and validity
                    //

                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // Null here means resources were unavailable, so the expansion failed.
                        if (currentPlaylist != null) {
                            //
                            // expanding the playlist has been successful
                            //

                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (currentPlaylist != null) {
                                //
                                // broadcast expanding the playlist has been
                                // successful
                                //

                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Publishes the expanded playlist to the static field that a later
                                // save or expand reads.
                                Audio580160_PlaylistManager.currentPlaylist = currentPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving is optional and happens only once expansion has succeeded.
                            final boolean SAVE_AFTER_EXPANDING = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                            if (SAVE_AFTER_EXPANDING) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // "".equals(null) is false, so a missing filename still reaches
                                // savePlaylist, which rejects it with ERROR_SAVING and an error
                                // broadcast.
                                if (!"".equals(filename)) {
                                    savePlaylist(currentPlaylist, filename);
                                }
                            }
                        } else {
                            //
                            // the playlist has been changed to null, an error occurred
                            //

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // savePlaylist sets SAVING again when its arguments are valid; setting it
                        // here also covers the case where it rejects them.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist pl =getCurrentPlaylist();
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(pl, filename);
                    }
                    else {
                        // A cancel intent reaching this point needs no work, because
                        // onStartCommand has already acted on it.
                        if (ACTION_CANCEL.equals(action)) {
                            // cancelling is handled in onStartCommand
                        }
                    }
                }
            }


        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running load or expand at once instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            // Asks the service to stop; super still queues this cancel intent, which
            // onHandleIntent ignores.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
