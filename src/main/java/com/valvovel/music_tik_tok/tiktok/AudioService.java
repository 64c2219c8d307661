/*
 * Plays a Playlist with one MediaPlayer at a time, driven by start intents (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT) and by bound clients calling its getters and setters. playTrack builds a fresh
 * player and prepares it asynchronously; onPrepared starts it, onCompletion picks what follows by
 * the repeat mode, and onError or a failed setup stops and broadcasts an error. Each state change
 * goes through setState, which mirrors the state onto the playlist, broadcasts it and shows or
 * removes the foreground notification. Playlist managers reach the running instance through the
 * static hooks, which post the swap onto the main thread.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it with MediaPlayer, in the foreground with
 * a notification while a track is playing or paused, and tells the screens through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped means no player; Preparing lasts from playTrack until onPrepared; Paused is entered
     * only from Playing through a PAUSE start command.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.valvovel.music_tik_tok.tiktok.";
    /**
     * Extras and broadcast actions are built from this prefix, e.g. EXTRA + "STATE" is
     * "com.valvovel.music_tik_tok.tiktok.extra.STATE"; receivers must use the same full strings.
     */
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** A start position in ms for the next track that starts; cleared when it is used. */
    public int resumePosition;

    /** The running service, for the PlaylistManagers' hooks; guarded by AudioService.class. */
    private static AudioService runningService;

    /**
     * Used by handOver so that adoptPlaylist runs on the main thread whatever thread the hook was
     * called from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; while false, position and duration
     * report -1 and seekTo does nothing.
     */
    private boolean prepared;
    /** The track that the player holds, and the id of its playlist; null when stopped. */
    private AudioItem currentItem;
    private String currentPlaylistId;
    /**
     * When set, setPlaylist starts the new playlist's current track if the service is stopped.
     */
    private boolean resumePlayback;
    /** A PLAY for a list that the service doesn't hold waits here until its manager has loaded it. */
    private String pendingPlaylistId;
    /**
     * The TRACK_INDEX of the waiting PLAY, passed as is to playTrack once the list arrives.
     */
    private int pendingIndex;

    /** A fresh playlist file was loaded: hand it to the running service when it plays that list. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist was expanded: hand it to the running service when it plays that list. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The instance is read under the class lock; with no running service or a null playlist
     * nothing is posted.
     */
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

    /**
     * Takes over a new copy of the list being played, keeping its current track, or plays the list that a
     * PLAY is waiting for; an empty list is ignored.
     */
    void adoptPlaylist(Playlist newPlaylist) {
        // A waiting PLAY comes first: a non-empty list with the awaited id replaces the held
        // playlist outright and starts pendingIndex, with no carry-over of the old current track
        // or state.
        if (newPlaylist.size() != 0 && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            playTrack(pendingIndex);
            return;
        }
        // Otherwise only a non-empty copy that Playlist.matches accepts as the same list replaces
        // the held one.
        if (playlist == null || !playlist.matches(newPlaylist) || newPlaylist.size() == 0) {
            return;
        }
        // The current track is found by content in the new copy, so after reordering or expansion
        // it still points at the same track; if it is gone, the new copy keeps its own current
        // index.
        int index = newPlaylist.indexOf(playlist.getCurrentItem());
        if (index != -1) {
            newPlaylist.setCurrentIndex(index);
        }
        // Copied across because setState writes the state only onto the playlist object held at
        // that moment.
        newPlaylist.playbackState = playlist.playbackState;
        playlist = newPlaylist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (resumePlayback && playlist != null && isStopped()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
            // Listeners receive the requested position, not one read back from the player.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", positionMs));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (AudioService.class) {
            runningService = this;
        }
        // Channels exist only from Android O; on older versions NotificationCompat does not use
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            // Cleared only while it still points at this instance.
            if (runningService == this) {
                runningService = null;
            }
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((getPreviousAction().equals(action) || getNextAction().equals(action)) && playlist != null
                && move(getNextAction().equals(action))) {
            playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** PLAY: the TRACK_INDEX track of the playlist (else its current one, else its first); a paused track resumes. */
    private void play(Intent intent) {
        // -1 when the extra is absent, which the validity check below replaces.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY naming a list other than the held one is deferred: the PendingIntent asks its
        // manager to load the list, and adoptPlaylist starts it when handed over; without a load
        // intent the request is dropped.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // Abandons the wait, so a later hand-over of that id is not taken as the
                    // answer to this PLAY.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Example: TRACK_INDEX -1 on a list whose current index is 3 plays track 3; if 3 is not
        // valid either, track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // A different track, or the same uri under another playlist id, restarts playback; the
        // same track resumes only from Paused, and while Playing or Preparing the PLAY does
        // nothing.
        if (!isPlayerTrack(playlist.getItem(index))) {
            playTrack(index);
        } else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves the playlist one track on or back in play order; false when it stayed (an end that doesn't wrap). */
    private boolean move(boolean forward) {
        int index = playlist.getCurrentIndex();
        if (forward) {
            playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        return playlist.getCurrentIndex() != index;
    }

    private boolean isPlayerTrack(AudioItem item) {
        // TextUtils.equals treats two null playlist ids as equal.
        return AudioItem.isSameTrack(item, currentItem) && TextUtils.equals(playlist.id, currentPlaylistId);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index the playlist has no item for leaves the player and state untouched.
        if (item == null) {
            return;
        }
        // Computed before releasePlayer and the assignments below overwrite what isPlayerTrack
        // compares, so replaying the same track (as ONE_TRACK does) sends no TRACK_CHANGED.
        boolean changed = !isPlayerTrack(item);
        // Only one player exists at a time; the old one is released before the new one is created.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentPlaylistId = playlist.id;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        if (changed) {
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with an
                // empty folder the uri is used as is.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        // Cleared after every prepare, so a resume position applies only to the first track
        // prepared after it was set.
        resumePosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** ONE_TRACK plays the track again; else the next one in play order, or at the end the first under ALL_TRACKS, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.PlaylistRepeatMode mode = getRepeatMode();
        // ONE_TRACK skips move and replays the current index; otherwise move(true) runs, and under
        // OFF a move that left the index unchanged stops, while under ALL_TRACKS playback goes on
        // at whatever index advance left.
        if (playlist == null || mode != Playlist.PlaylistRepeatMode.ONE_TRACK && !move(true)
                && mode != Playlist.PlaylistRepeatMode.ALL_TRACKS) {
            stop();
        } else {
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail() {
        // Stops first, so receivers see STATE_CHANGED to Stopped before the ERROR broadcast.
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        currentPlaylistId = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // A client still bound keeps the service alive after this until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so hasTrack reads false after any release.
        prepared = false;
    }

    /** Records and broadcasts the state, and shows the notification in it (removed when stopped). */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
        if (newState == PlaybackState.Stopped) {
            // Leaves the foreground and removes the notification.
            stopForeground(true);
        } else {
            // Posting again with the same id updates the notification in place, so its icon and
            // title follow each state.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            // Tapping the notification opens the playlist's owner activity, marked with
            // fromNotification; with no owner the notification has no tap action.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
