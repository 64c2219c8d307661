/*
 * Background service that loads one saved cache map per intent and reports the outcome through
 * local broadcasts. onHandleIntent builds an empty map sized by
 * AudioCacheService.getDefaultCacheSize(), reads the named app-private file into it and registers
 * it. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads cache files for AudioCacheService one request at a time. The loaded map is registered
 * under its file name before LOADED is broadcast; every broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    static final String LOADED_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR_BROADCAST = "com.example.music_tik_tok.tiktok.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = LOADED_BROADCAST;
        try
        {
            // The map has no delete listener, and load() reports nothing to statusListener.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.load(this, fileName);
            // Registration happens only after load() returns, so a map that failed partway is
            // never registered.
            AudioCacheService.registerCache(fileName, cacheMap);
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own broadcast.
            action = FILE_NOT_FOUND_BROADCAST;
        }
        catch(IOException e)
        {
            // Any other read failure, such as a wrong file version, also leaves the map
            // unregistered.
            action = ERROR_BROADCAST;
        }
        // The copied extras let receivers match a reply to the file they asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtras(intent));
    }
}
