/*
 * Runs AudioService under Robolectric, where ShadowMediaPlayer reports every track as 1000 ms long
 * with a 10 ms prepare and fails one URL. setUp records the service's local broadcasts, creates
 * and binds the service, and installs a three-track playlist whose resume position is 0. start()
 * sends one action intent through the controller and then advances the main looper 50 ms, which is
 * enough for preparing and the broadcasts that follow it. Tests then compare the ordered broadcast
 * extras, the service's getters and the foreground notification.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as a screen drives it: bind, setPlaylist, then the started actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions, broadcasts and extras are all built from this prefix plus "audio.action.",
     * "broadcast." or "extra.".
     */
    private static final String PREFIX = "com.valvovel.music_tik_tok.tiktok.";
    private static final String BAD = "http://localhost/bad.wav";
    /**
     * The class name that the notification's content intent is expected to open.
     */
    private static final String OWNER = PREFIX + "Audio580132";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's decoder: every source lasts 1 s and takes 10 ms to prepare, except BAD.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        // Setting BAD as a data source throws this IOException, which gives the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("no such track"));
        IntentFilter filter = new IntentFilter();
        // These are the five broadcasts that received() can query.
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // The binder's serviceReference gives the same instance that the controller's start
        // commands reach.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(PREFIX + "audio.action.START")))
                .serviceReference.get();
        // Index 0 is the local tone.wav, followed by B and C.
        playlist = playlist("tone.wav", "http://localhost/b.wav", "http://localhost/c.wav");
    }

    private Playlist playlist(String... files) {
        // Titles always have three entries even when fewer files are passed; the last array holds
        // one null per file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio580132/playlist_test";
        builder.ownerClassName = OWNER;
        String[] titles = {"Tone", "B", "C"};
        Playlist list = builder.addTracks(files, titles, titles, new String[files.length]).build();
        service.setPlaylist(list);
        // Resume position 0 and resume off, so each play starts at the beginning of the track.
        service.resumePosition = 0;
        service.setResumePlayback(false);
        return list;
    }

    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves out the extra, as pause, stop, next and previous need.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // 50 ms covers the 10 ms prepare, so both Preparing and Playing have been broadcast when
        // start returns.
        idle(50);
    }

    private static void idle(long ms) {
        // Moves the looper clock forward and runs tasks that fall due in that time, which also
        // advances playback position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A null extra adds an empty string for each match, so the size of the list counts broadcasts.
     */
    private List<String> received(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
                values.add(extra == null ? "" : intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    private Notification notification() {
        // The service's last foreground notification; null when it is not in the foreground.
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void playStartsTheTrackWithANotificationThatOpensTheOwnerScreen() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        start(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", received("STATE_CHANGED", "STATE").toString());
        assertEquals("[Tone]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals(1, received("TRACK_CHANGED", null).size());
        assertEquals("Tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The saved intent is the one wrapped in the notification's PendingIntent.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseAndASecondPlayResumeTheTrack() {
        start(service.getPlayAction(), 1);
        idle(300);
        start(service.getPauseAction(), -1);
        int position = service.getCurrentPosition();
        idle(300);
        // While paused, 300 ms of looper time must leave the position unchanged.
        assertEquals(position, service.getCurrentPosition());
        // Playing the same index again resumes playback, so the position moves past the paused one
        // instead of restarting at 0.
        start(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing, Paused, Playing]", received("STATE_CHANGED", "STATE").toString());
        assertTrue(service.getCurrentPosition() > position);
    }

    @Test
    public void stopEndsInStoppedAndRemovesTheNotification() {
        start(service.getPlayAction(), 0);
        assertNotNull(notification());
        start(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Index 2 is the third state, after Preparing and Playing.
        assertEquals("Stopped", received("STATE_CHANGED", "STATE").get(2));
        assertNull(notification());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // Once stopped, the position reads -1 and the text falls back to the no_track string.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTrack() {
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getNowPlayingText());
        start(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Play, next and previous each broadcast one TRACK_CHANGED.
        assertEquals(3, received("TRACK_CHANGED", null).size());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist.PlaylistRepeatMode[] modes = Playlist.PlaylistRepeatMode.values();
        // The expected state and index for each mode in declaration order: the first stops on
        // track 2, the second replays it, and the third wraps to track 0.
        String[] after = {"Stopped 2", "Playing 2", "Playing 0"};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            start(service.getPlayAction(), 2);
            // 1000 ms equals the track length, so track 2 reaches its end.
            idle(1000);
            assertEquals(modes[i].name(), after[i], service.getState() + " " + playlist.getCurrentIndex());
        }
    }

    @Test
    public void nextFollowsTheShuffleOrder() {
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        int[] order = new int[3];
        // Reshuffles until the second shuffled index is not the first plus one, so next in shuffle
        // order differs from next in list order.
        do {
            playlist.shuffle();
            // From index -1, three manual advances visit the whole shuffle order.
            playlist.setCurrentIndex(-1);
            for (int i = 0; i < 3; i++) {
                playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                order[i] = playlist.getCurrentIndex();
            }
        } while (order[1] == order[0] + 1);
        start(service.getPlayAction(), order[0]);
        start(service.getNextAction(), -1);
        assertEquals(order[1], playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBePreparedGivesAnErrorAndStops() {
        playlist = playlist(BAD);
        start(service.getPlayAction(), 0);
        assertEquals(1, received("ERROR", "ERROR_MESSAGE").size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(notification());
    }

    @Test
    public void playForAnotherListLoadsItAndPlaysItOnceLoaded() {
        Intent load = new Intent("load", null, context, Audio580137_PlaylistManager.class);
        // The play intent names a playlist other than the current one and carries a PendingIntent
        // that loads it.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio580137/playlist_test")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // The service sends the load intent and stays stopped until the list arrives.
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio580137/playlist_test", "Audio580137/playlist_test");
        Playlist loaded = builder.addTracks(new String[] {"tone.wav", "http://localhost/d.wav"}, new String[] {"Tone", "D"},
                new String[2], new String[2]).build();
        // Handing over the loaded list makes the service adopt it and play the requested index 1,
        // which is D.
        AudioService.onPlaylistLoaded(loaded);
        idle(50);
        assertEquals(loaded, service.getPlaylist());
        assertEquals("D", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
