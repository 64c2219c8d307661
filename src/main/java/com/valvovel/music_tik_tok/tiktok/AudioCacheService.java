/*
 * Keeps one in-memory AudioCacheMap current for the selected cache file and downloads audio into
 * it through FileDownloader. It loads and saves maps by file name through the AudioCacheLoader and
 * AudioCacheSaver services, and hands results for other cache files to AudioCacheUpdater. Requests
 * arrive as onStartCommand actions or as AudioCacheController calls from bound clients. The helper
 * services answer with local broadcasts, and four inner receivers turn those answers into item
 * states, the pending-URL set and the active-download count. A static name-to-map registry is
 * shared with the helpers. Every status change stamps lastUpdateTime, and comparing it with
 * lastSavedTime decides whether a save is still needed.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onStartCommand maps the DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE actions onto the same
 * methods that bound clients reach through AudioCacheController, so both paths share one state.
 * Results come back through LocalBroadcastManager, which delivers them asynchronously to receivers
 * registered in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * ACTION_START and ACTION_SET_ITEM do nothing in onStartCommand beyond starting the service,
     * which runs onCreate on the first start.
     */
    public static final String ACTION_START = "com.example.music_tik_tok.tiktok.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.example.music_tik_tok.tiktok.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.music_tik_tok.tiktok.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.example.music_tik_tok.tiktok.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.valvovel.music_tik_tok.tiktok.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.valvovel.music_tik_tok.tiktok.AudioCache.action.DELETE";
    /**
     * Each broadcast this service sends carries CATEGORY_DEFAULT. An IntentFilter only matches an
     * intent whose categories it lists, so listeners must add that category to their filters.
     */
    static final String STATUS_CHANGE_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.STATUS_CHANGE";
    static final String LOADED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.LOADED";
    static final String SAVED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.SAVED";
    static final String DOWNLOADING_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.DOWNLOADING";
    static final String DOWNLOADED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.DOWNLOADED";
    static final String DELETED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.DELETED";
    static final String ERROR_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.ERROR";
    static final String CANCELLED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.CANCELLED";
    static final String ALREADY_IN_CACHE_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra keys shared by the start intents, the outgoing broadcasts and the intents sent to the
     * helper services.
     */
    public static final String EXTRA_FILENAME = "com.example.music_tik_tok.tiktok.extra.FILENAME";
    public static final String EXTRA_FILE = "com.example.music_tik_tok.tiktok.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.valvovel.music_tik_tok.tiktok.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.music_tik_tok.tiktok.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.example.music_tik_tok.tiktok.extra.STATUS";
    public static final String EXTRA_OVERWRITE = "com.example.music_tik_tok.tiktok.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.music_tik_tok.tiktok.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.example.music_tik_tok.tiktok.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.example.music_tik_tok.tiktok.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY = "com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.valvovel.music_tik_tok.tiktok.extra.AUTOPLAY_INTENT";
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates, and
     * exposed through getDefaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * This SharedPreferences file holds only the per-name notfound_ flags written by markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Prefixed to a cache file name to form its flag key, so "a" is stored under notfound_a.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Process-wide registry of maps by cache file name. It is created on first registration as a
     * ConcurrentHashMap and outlives any single service instance because it is static. Start
     * intents carry only a file name, so a map must be registered under that name before a helper
     * service is started for it.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * URLs handed to FileDownloader or reported as DOWNLOADING that have not finished yet. Every
     * removal path sets it back to null once it is empty, so null and empty mean the same thing.
     */
    private Set<String> pendingUrls = null;
    /**
     * Name under which currentCache is registered and saved. The empty string means no file has
     * been selected yet, and selectFile then merges instead of saving.
     */
    private String currentFileName = "";
    /**
     * Only pendingFileName gets the initializer; savingFileName and loadingFileName are set to ""
     * in onCreate when their receivers are registered. A non-empty savingFileName or
     * loadingFileName marks a save or load in flight, blocks a second start for the same name and
     * filters the results. A non-empty pendingFileName is loaded once the current save reports
     * back.
     */
    private String savingFileName, loadingFileName, pendingFileName = "";
    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Raised by every download() call that starts FileDownloader, and lowered when a tracked
     * download finishes, is cancelled or fails. It is clamped at zero, and reaching zero saves the
     * cache if changed and removes the foreground notification.
     */
    private int activeDownloads = 0;
    /**
     * For example, if a save starts at t=100, a status change arrives at t=150 and SAVED arrives
     * at t=200, then lastSavedTime becomes 100. Because 150 > 100, isModified() stays true and the
     * change made during the save is written again later.
     */
    private long lastUpdateTime, lastSavedTime, saveStartTime;
    /**
     * Set in onCreate; every broadcast helper dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so its content text and progress persist from one build to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Given to every map this service creates or adopts. It reports a map's delete outcome as a
     * DELETED broadcast or as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onDeleted(String url, String path, boolean success)
        {
            if(success)
            {
                broadcastDeleted(url, path);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * Made at field initialisation, before onCreate. onCreate attaches statusListener to it, and
     * onDestroy sets it to null, which is why every controller method checks for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Optional extra listener, called after the STATUS_CHANGE broadcast whenever it is non-null.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Attached to whichever map is current. Every change stamps lastUpdateTime, which makes
     * isModified() true until a later save completes.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener()
    {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status)
        {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as the enum constant's name string, not as a serialized enum.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null)
            {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, and a second map under the
     * same name replaces the first. The registry is created lazily on the first valid call.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps != null)
            {
                if(cacheMap != null)
                {
                    cacheMaps.put(fileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Reads the notfound_ flag, which defaults to false. Nothing in this class clears a flag once
     * it is set, so mergeAndDelete skips that name from then on.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        boolean result = false;
        if(fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(prefs != null)
            {
                result = prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
            }
        }
        return result;
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so
     * an isNotFound call right after already sees true.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called by selectFile before switching away, so the outgoing map is registered and written
     * under its own name. With an empty currentFileName, both registerCache and startSaver do
     * nothing.
     */
    private void saveCurrent()
    {
        registerCache(currentFileName, currentCache);

        saveCache(currentFileName);
    }

    /**
     * Always writes currentCache, whatever name it is given. An ACTION_SAVE_CACHE request with
     * another name therefore stores the current map under that name.
     */
    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    /**
     * A request for the name already being saved is dropped, not queued. The map is registered
     * before the start because the intent carries only the name.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * plain startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if(fileName != null && fileName.length() > 0 && cacheMap != null)
        {
            if(!fileName.equals(savingFileName))
            {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(fileName, cacheMap);

                serviceIntent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // Stamped before the saver starts; the SAVED handler copies it into lastSavedTime
                // so that later changes remain counted.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    /**
     * Saves only when a status change was seen after the start of the last completed save.
     */
    private void saveIfChanged()
    {
        if(isModified())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as lastSavedTime does
     * not count. Both times start at 0, so nothing counts as modified until the first status
     * change.
     */
    private boolean isModified()
    {
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * One increment per download started. Each must be matched by exactly one decrement in a
     * receiver before the count reaches zero and the foreground notification is removed. Reusing
     * the same id replaces the notification rather than stacking another one.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet collapses duplicates, so a URL added by both download() and the DOWNLOADING handler
     * is removed by a single remove() call.
     */
    private void addPendingUrl(String url)
    {
        if(pendingUrls == null)
        {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * False for a null URL or while the set is null.
     */
    final boolean isPending(String url)
    {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Reports a finished download as source URI and target path.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras as DOWNLOADED, used for both map deletions and deleteCachedFile.
     */
    final void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when the saver or loader or the
     * downloader gives no detail.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by cache file name.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load is adopted and after a merge-and-delete completes.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to one URI with a readable message.
     */
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when a cached copy exists and overwrite is off, instead of starting a new
     * download.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps progress updates
     * from alerting again. Because the builder is shared, download() resets only the text to "",
     * and the last progress bar values stay on the new notification until the next PROGRESS
     * update.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // NetworkUtils is initialised before any download can call isNetworkAvailable.
        NetworkUtils.init(this);
        // The static directory is set before any map computes file paths. It sits under the app's
        // internal files directory, in audio_cache.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel must exist before startForeground posts
        // to it there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration for
            // download progress.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initialiser has normally made a map already; this replaces a missing map or
        // the shared EMPTY one.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = statusListener;
        // Listens for FileDownloader results, including results tagged with a cache file that is
        // not current.
        if(downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Listens for save results; savingFileName is cleared here so that no stale name blocks
        // startSaver.
        if(saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        // Listens for load results, including merge-and-delete loads, which carry
        // EXTRA_MERGE_AND_DELETE.
        if(loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Listens for AudioCacheUpdater results for downloads that the DOWNLOADED handler passed
        // on because they belong to another cache file.
        if(updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is dereferenced directly, so every start intent must carry a non-null action.
        String action = intent.getAction();
        if(!action.equals(ACTION_START))
        {
            if(action.equals(ACTION_SAVE_CACHE))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty or missing name falls back to currentFileName. If both are empty,
                // startSaver ignores the call.
                if((fileName == null || fileName.length() == 0) && currentFileName != null &&
                        currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
                // With EXTRA_ONLY_IF_CHANGED set, nothing is written unless a status change came
                // after the start of the last completed save.
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                if(!onlyIfChanged || isModified())
                {
                    saveCache(fileName);
                }
            }
            else
            {
                if(action.equals(ACTION_LOAD_CACHE))
                {
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Same fallback as for saving. A missing or empty name with no current file
                    // makes startLoader do nothing.
                    if((fileName == null || fileName.length() == 0) && currentFileName != null &&
                            currentFileName.length() > 0)
                    {
                        fileName = currentFileName;
                    }
                    // This only starts the loader. The map becomes current only when LOADED
                    // arrives and the name is still current.
                    startLoader(fileName);
                }
                else if(!action.equals(ACTION_SET_ITEM))
                {
                    if(action.equals(ACTION_DOWNLOAD))
                    {
                        String uri = intent.getStringExtra(EXTRA_FROM_URI);
                        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The PendingIntent travels to FileDownloader and comes back on
                        // DOWNLOADED, where it is sent only if autoplay is set.
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        download(uri, overwrite, autoplay, pendingIntent);
                    }
                    else if(action.equals(ACTION_DELETE))
                    {
                        String uri = intent.getStringExtra(EXTRA_FROM_URI);
                        deleteCachedFile(uri);
                    }
                }
            }
        }
        // START_NOT_STICKY: the system will not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * A second request for the name already loading is ignored. loadingFileName is cleared only by
     * a LOADED that gets adopted, or by a matching CANCELLED, FILE_NOT_FOUND or ERROR. Starting
     * the name held in pendingFileName clears it so it is not loaded twice.
     */
    final void startLoader(String fileName)
    {
        if(fileName != null && fileName.length() > 0)
        {
            if(!fileName.equals(loadingFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;

                startService(intent);
                if(fileName.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * With no map registered under the name, the current map when merging, else a fresh empty map,
     * is made current, registered and filled by starting the loader. The LOADED handler calls back
     * here with merge set if the name is still current. With a registered map, this service's
     * listeners are attached first. When merging, the previous currentCache is merged into the map
     * unless both are the same object. currentFileName is updated last.
     */
    private void switchCurrent(String fileName, boolean merge)
    {
        // The registry decides the path. For example, after selectFile("b"), a name never
        // registered, this builds an empty map for b and starts the loader. When LOADED("b") calls
        // back with merge set, getCache returns the map then registered for b.
        AudioCacheMap cacheMap = getCache(fileName);
        if(cacheMap == null)
        {
            if(!merge || currentCache == null)
            {
                currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            currentCache.statusListener = statusListener;

            registerCache(fileName, currentCache);
            startLoader(fileName);
        }
        else
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if(merge)
            {
                if(currentCache != null)
                {
                    // When the loader's answer is the very map registered here, it is the same
                    // object and no merge happens.
                    if(cacheMap != currentCache)
                    {
                        cacheMap.mergeFrom(currentCache);
                    }
                }
            }
            currentCache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * A new binder wrapping this service is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheController>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Receivers are unregistered first, so late results no longer reach this instance.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged means a save already in flight for the
            // current name does not block this final save.
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while currentCache is still set, because startSaver reads it.
        saveIfChanged();
        if(currentCache != null)
        {
            // The map stays reachable through the static registry, so its listeners are detached
            // to stop it calling into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    // AudioCacheController implementation -----------------------------------------------------------------------------
    public final CacheItem getItem(String uri)
    {
        // Every controller query falls back to an empty result once onDestroy has nulled
        // currentCache.
        if(currentCache != null)
        {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getDirectory()
    {
        if(currentCache != null)
        {
            return currentCache.getDirectory();
        }
        return "";
    }

    public final String getFileName(String uri)
    {

        if(currentCache != null)
        {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    public final String getFilePath(String uri)
    {
        if(currentCache != null)
        {
            return currentCache.getFilePath(uri);
        }
        return "";
    }

    /**
     * Resolves a CacheItem's file name: "" for none, an absolute name as it is, otherwise the name
     * inside the cache directory.
     */
    public final String getCachePath(String fileName)
    {
        // For example, with the cache directory at <dir>, "song.mp3" gives "<dir>/song.mp3" and
        // "/x/song.mp3" comes back unchanged.
        if(fileName == null || fileName.length() == 0)
        {
            return "";
        }
        if(new File(fileName).isAbsolute())
        {
            return fileName;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    public final boolean isAvailable(String uri)
    {
        // Reflects the map's record only. download() separately checks that the file still exists
        // before reusing it.
        if(currentCache != null)
        {
            return currentCache.isCached(uri);
        }
        return false;
    }

    public final boolean hasEntry(String uri)
    {
        if(currentCache != null)
        {
            return currentCache.hasEntry(uri);
        }
        return false;
    }

    public final void setProgress(String uri, int progress)
    {
        // Each setter below forwards to the current map and does nothing after onDestroy.
        if(currentCache != null)
        {
            currentCache.setProgress(uri, progress);
        }
    }

    public final void setProgressStatus(String uri, int progress, CacheItem.CacheState state)
    {
        if(currentCache != null)
        {
            currentCache.setProgressStatus(uri, progress, state);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status)
    {
        if(currentCache != null)
        {
            currentCache.setStatus(uri, status);
        }
    }

    public final void setKeepFlag(String uri, boolean keepFlag)
    {
        if(currentCache != null)
        {
            currentCache.setKeepFlag(uri, keepFlag);
        }
    }

    public final void selectFile(String fileName)
    {
        // The name must be non-null, since length() is called on it directly.
        if(fileName.length() > 0)
        {
            if(currentCache != null)
            {
                // Reselecting the current name neither saves nor reloads.
                if(fileName.equals(currentFileName))
                {
                    return;
                }
                // With no file selected yet, the entries gathered so far are merged into the
                // chosen file's map instead of being saved under an empty name.
                if(currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCurrent(fileName, true);
                    return;
                }
                // The outgoing map is saved under its old name before the switch. It then switches
                // without merging, so entries do not leak between files.
                saveCurrent();
            }
            // Also reached after onDestroy, when currentCache is null, in which case nothing is
            // saved first.
            switchCurrent(fileName, false);
        }
    }

    public final void mergeAndDelete(String fileName)
    {
        // The name must be non-null. Names flagged not found and the current name are skipped.
        if(fileName.length() > 0)
        {
            if(!isNotFound(this, fileName))
            {
                if(!fileName.equals(currentFileName))
                {
                    // loadingFileName is not set here, so this load runs alongside a normal load.
                    // EXTRA_MERGE_AND_DELETE routes its result to the merge branch of the LOADED
                    // handler.
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    public final boolean downloadDefault(String uri)
    {
        return download(uri, false, false, null);
    }

    public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {

        // A URL already in flight returns true without starting a second request.
        if(isPending(uri))
        {
            return true;
        }
        if(currentCache != null && uri != null && uri.length() > 0)
        {
            // For example, with overwrite off and an entry marked cached whose file has since been
            // deleted, the exists() check fails and a fresh download starts.
            if(!overwrite && currentCache.isCached(uri))
            {
                String path = currentCache.getFilePath(uri);
                File file = new File(path);
                if(file.exists())
                {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // Returns false without a map, for a null or empty URI, or without a network.
            if(NetworkUtils.isNetworkAvailable())
            {
                // QUEUED is set before the path is assigned, so cancelDownload already accepts the
                // URI while the request is starting.
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(currentCache.getDirectory());
                // The directory may not exist yet; mkdirs does nothing if it does.
                cacheDirectory.mkdirs();
                String path = currentCache.createFilePath(uri);
                currentCache.setFilePath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(uri));
                intent.putExtra("com.example.music_tik_tok.tiktok.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the file that was current at this moment. Receivers
                // compare the tag with currentFileName to tell whether the result belongs to the
                // current map.
                intent.putExtra("com.example.music_tik_tok.tiktok.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.music_tik_tok.tiktok.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only decides whether a cached copy is reused above;
                // FileDownloader is always told false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // Responses typed text/html are listed as unacceptable, so an HTML page is not
                // accepted as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.music_tik_tok.tiktok.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Increments activeDownloads and puts the service in the foreground for the
                // duration of the downloads.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String uri)
    {
        if(currentCache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState status = currentCache.getState(uri);
            // Only QUEUED or DOWNLOADING entries are cancelled. The counters change later, when
            // FileDownloader reports CANCELLED.
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent =
                        new Intent("com.example.music_tik_tok.tiktok.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra("com.example.music_tik_tok.tiktok.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.music_tik_tok.tiktok.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the uri is cached, even when the path is
     * empty or deletion later fails. The outcome is reported through DELETED or ERROR broadcasts.
     * A file already missing resets the entry without a broadcast.
     */
    public final boolean deleteCachedFile(final String uri)
    {

        // A null map, a null or empty URI, or an entry not cached returns false.
        if(currentCache != null && uri != null && uri.length() > 0)
        {
            {
                if(currentCache.isCached(uri))
                {
                    final String path = currentCache.getFilePath(uri);
                    if(path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if(file.exists())
                        {
                            // The delete runs through FileDeleteTask and the entry is updated in
                            // its callback, so when this method returns, the file may still exist.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onComplete(boolean success)
                                {
                                    if(success)
                                    {
                                        // After deletion the keep flag is cleared and the state
                                        // returns to READY.
                                        currentCache.setKeepFlag(uri, false);
                                        currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else
                        {
                            // A file that is already missing only resets the keep flag and the
                            // state.
                            currentCache.setKeepFlag(uri, false);
                            currentCache.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // AudioCacheUpdaterReceiver class ---------------------------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Every completion path in this class follows the same steps: it removes the URL from
         * pendingUrls, drops the set when it is empty and decrements activeDownloads. It clamps
         * the count at zero, and at zero it saves if changed and removes the foreground
         * notification.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The URL comes back under the KEY extra and the path under PATH, as set by the
                // DOWNLOADED handler.
                String url = intent.getStringExtra("com.example.music_tik_tok.tiktok.extra.KEY");
                if(url != null && url.length() > 0)
                {
                    String path = intent.getStringExtra("com.example.music_tik_tok.tiktok.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is ignored.
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException pe)
                            {
                                // do nothing
                            }
                        }
                    }
                    // Usually false here, because the DOWNLOADED handler already removed the URL
                    // and counted it down. In that case only the DOWNLOADED broadcast is repeated.
                    if(isPending(url))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.example.music_tik_tok.tiktok.extra.KEY");
                // Only a URL still pending is counted down, so a duplicate or late result cannot
                // decrement twice.
                if(url != null && url.length() > 0 && isPending(url))
                {
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.example.music_tik_tok.tiktok.extra.KEY");
                if(url != null && url.length() > 0 && isPending(url))
                {
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    // class AudioCacheUpdaterReceiver ---------------------------------------------------------------------------------

    // FileDownloaderReceiver class ------------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * isCurrentFile compares the request's tag with currentFileName now. A result for a file
         * that is no longer current is still applied to the current map if that map has an entry
         * for the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String downloaderCurrentFileName =
                    intent.getStringExtra("com.example.music_tik_tok.tiktok.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile =
                    (downloaderCurrentFileName != null && downloaderCurrentFileName.equals(currentFileName));
            if("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0)
                {
                    // The helper services are started directly from download(), so DOWNLOADING is
                    // where a request is seen as running. Adding the URL again is harmless because
                    // the set ignores duplicates.
                    if(isCurrentFile || currentCache.hasEntry(uri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(DOWNLOADING_BROADCAST);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0)
                {
                    if(isCurrentFile || currentCache.hasEntry(uri))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A downloaded file is marked to be kept, and its state becomes
                        // DOWNLOADED.
                        currentCache.setKeepFlag(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException pe)
                                {
                                    // do nothing
                                }
                            }
                        }
                        // This must be computed before the URL is removed from pendingUrls,
                        // because removal would make isPending false and skip the countdown.
                        boolean updateCounters = (isCurrentFile || isPending(uri));
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if(updateCounters)
                        {
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a request tagged with another cache file, AudioCacheUpdater records the
                    // result in that file. The original extras are copied so the autoplay fields
                    // travel along, and KEY and PATH are added for the updater's answer.
                    if(!isCurrentFile)
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(downloaderCurrentFileName != null && downloaderCurrentFileName.length() > 0)
                        {
                            if(uri != null && uri.length() > 0 && path != null && path.length() > 0)
                            {
                                Intent updaterIntent = new Intent(
                                        "com.example.music_tik_tok.tiktok.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if(intent != null)
                                {
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.example.music_tik_tok.tiktok.extra.AUDIO_CACHE_FILENAME",
                                        downloaderCurrentFileName);
                                updaterIntent.putExtra("com.example.music_tik_tok.tiktok.extra.KEY", uri);
                                updaterIntent.putExtra("com.example.music_tik_tok.tiktok.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentCache.hasEntry(uri)))
                {
                    // The byte counts are longs cast to int for setProgress; sizes of 2 GiB or
                    // more wrap, for example 2^31 becomes -2^31.
                    long progress = intent.getLongExtra("com.example.music_tik_tok.tiktok.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.music_tik_tok.tiktok.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if(path == null)
                    {
                        path = "";
                    }
                    else
                    {
                        // keep only the file name part of the path
                        int index = path.lastIndexOf('/');
                        // A backslash is tried only when there is no slash, so "C:\\a\\song.mp3"
                        // gives "song.mp3" and "/a/b/song.mp3" also gives "song.mp3".
                        if(index < 0)
                        {
                            index = path.lastIndexOf('\\');
                        }
                        if(index >= 0)
                        {
                            path = path.substring(index + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                                                        .setContentText(path)
                                                        .setProgress((int)total, (int)progress, false)
                                                        .build();
                    // The same id as startForeground, so progress updates replace the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentCache.hasEntry(uri)))
                {
                    // The state changes whenever the current map is involved. The counters move
                    // only for a current-file or pending request.
                    currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if(isCurrentFile || isPending(uri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if(uri != null && uri.length() > 0 && (isCurrentFile || currentCache.hasEntry(uri)))
                {
                    currentCache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if(message != null && message.length() > 0)
                    {
                        // This broadcast carries the message but no EXTRA_FILE, unlike
                        // broadcastErrorMessage.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ERROR_BROADCAST);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if(isCurrentFile || isPending(uri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(uri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    // inner class FileDownloaderReceiver ------------------------------------------------------------------------------

    // AudioCacheSaverReceiver class -----------------------------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Results for a name other than savingFileName are dropped; see the comment in the SAVED
         * branch.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Results are matched against savingFileName, so late results from a save that was
                // replaced are ignored. Only SAVED moves lastSavedTime, to the time that save
                // started, so changes made while it ran still count as modified; after CANCELLED
                // or ERROR, isModified() stays true and the next saveIfChanged() writes again.
                if(fileName != null && fileName.equals(savingFileName))
                {
                    lastSavedTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(SAVED_BROADCAST);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // A load waiting in pendingFileName starts only after the save in flight has
                    // reported SAVED, CANCELLED or ERROR.
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName))
                {
                    // Cancelled saves leave lastSavedTime unchanged and are reported by name.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    // class AudioCacheSaverReceiver -----------------------------------------------------------------------------------

    // AudioCacheLoaderReceiver  class ---------------------------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * LOADED has two branches. A plain load is adopted only while its name is still current. A
         * merge-and-delete load folds the current map into the loaded one and retires the loaded
         * file.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(mergeAndDelete)
                    {
                        boolean deleted = false;
                        if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            // Nothing happens, and nothing is broadcast, when no map is registered
                            // under the name.
                            AudioCacheMap cacheMap = getCache(fileName);
                            if(cacheMap != null)
                            {
                                if(cacheMap != null)
                                {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if(cacheMap != currentCache)
                                    {
                                        if(currentCache != null)
                                        {
                                            cacheMap.mergeFrom(currentCache);
                                        }
                                    }
                                    // For example, with current file "a" and merge source "b", b's
                                    // map absorbs a's entries, becomes current and is registered
                                    // under "a".
                                    currentCache = cacheMap;
                                    registerCache(currentFileName, currentCache);
                                }
                                // The source file is resolved in the app's files directory by
                                // getFileStreamPath and deleted in the background, and the outcome
                                // is not checked.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if(file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onComplete(boolean success)
                                        {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name keeps later mergeAndDelete calls from loading
                                // it again, and removing it from the registry forgets its map.
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName != null && fileName.length() > 0)
                                {
                                    if(cacheMaps != null)
                                    {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                deleted = true;
                            }
                        }
                        if(deleted)
                        {
                            // Stamping lastUpdateTime makes isModified() true, so the next
                            // saveIfChanged writes the merged map under the current name.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A LOADED for a name that is no longer current is ignored, and
                        // loadingFileName is left as it was.
                        if(fileName.equals(currentFileName))
                        {
                            boolean merge = true;
                            // Merging keeps entries added to the in-memory map while the load ran,
                            // unless the loaded map is that same object.
                            switchCurrent(fileName, merge);
                            if(fileName.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }
                            // The adopted map differs from what was last saved, so it is marked
                            // modified.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge-and-delete load, a missing file only gets the not-found flag; no
                // error is broadcast.
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if(fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if("com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge-and-delete loads are ignored. Other errors are reported only
                // if they match the load in flight.
                if(!mergeAndDelete)
                {
                    if(fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    // class AudioCacheLoaderReceiver  ---------------------------------------------------------------------------------
}
