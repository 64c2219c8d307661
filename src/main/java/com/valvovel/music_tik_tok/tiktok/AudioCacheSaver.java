/*
 * Saves a registered cache map for AudioCacheService. onStartCommand puts the service in the
 * foreground for each start. onHandleIntent looks the map up by file name, writes it to the
 * app-private file of that name and broadcasts SAVED or ERROR locally with the request's extras. A
 * file name with no registered map is reported as ERROR.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that app-private file, as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String SAVED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheSaver.broadcast.ERROR";
    /**
     * Not R.id.audio_download_notification, which stopForeground() would remove.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the intent is handed on to the IntentService queue, for every start.
        AudioCacheUpdater.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        // ERROR is the default, so a missing map is reported as an error without any exception.
        String action = ERROR_BROADCAST;
        try
        {
            if(cacheMap != null)
            {
                cacheMap.save(this, fileName);
                action = SAVED_BROADCAST;
            }
        }
        catch(IOException e)
        {
            action = ERROR_BROADCAST;
        }
        // The copied extras let receivers tell which file the reply is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
    }
}
