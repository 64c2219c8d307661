package com.valvovel.music_tik_tok.tiktok;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of the playlist that a screen hands it.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running service, for the PlaylistManagers' hooks; guarded by AudioService.class. */
    private static AudioService runningService;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;

    /** A fresh playlist file was loaded: hand it to the running service when it plays that list. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist was expanded: hand it to the running service when it plays that list. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service;
        synchronized (AudioService.class) {
            service = runningService;
        }
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    /** Takes over a new copy of the list being played, keeping its current track; an empty list is ignored. */
    void adoptPlaylist(Playlist newPlaylist) {
        if (playlist == null || !playlist.matches(newPlaylist) || newPlaylist.size() == 0) {
            return;
        }
        int index = newPlaylist.indexOf(playlist.getCurrentItem());
        if (index != -1) {
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = playlist.playbackState;
        playlist = newPlaylist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            runningService = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            if (runningService == this) {
                runningService = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
