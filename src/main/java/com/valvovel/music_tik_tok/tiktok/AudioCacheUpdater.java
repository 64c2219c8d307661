package com.valvovel.music_tik_tok.tiktok;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one, as a foreground service:
 * in the map registered under that name, else the one in the file (a new map when there is none).
 */
public class AudioCacheUpdater extends IntentService
{
    static final String SAVED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.SAVED";
    static final String ERROR_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.music_tik_tok.tiktok.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.example.music_tik_tok.tiktok.extra.KEY";
    static final String EXTRA_PATH = "com.example.music_tik_tok.tiktok.extra.PATH";
    /**
     * Not R.id.audio_download_notification, which stopForeground() would remove.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Shows the cache services' foreground notification on AudioCacheService's channel.
     */
    static void startForeground(Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = SAVED_BROADCAST;
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if(cacheMap == null)
            {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try
                {
                    cacheMap.load(this, fileName);
                }
                catch(FileNotFoundException e)
                {
                    // no file yet: the new map is saved as the first one
                }
            }
            cacheMap.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setKeepFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(this, fileName);
        }
        catch(IOException e)
        {
            action = ERROR_BROADCAST;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
    }
}
