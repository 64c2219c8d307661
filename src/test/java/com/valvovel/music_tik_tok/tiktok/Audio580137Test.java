/*
 * Runs the "Playlist 2" screen (Audio580137) as a user would: it opens from the launcher intent
 * against an AppHost and a bound AudioService, then taps, long-presses and uses the menus while
 * the test checks the screen and the service. A local receiver records each PlaylistManager
 * broadcast under its short name, so tests can check the order of load, expand and save. The
 * helpers share one controller and one screen. start() or open() must run before any view helper,
 * and screen must be taken from the controller again after each recreate. Nearly every action is
 * followed by host.idle(), so the service, the broadcasts and the background work have finished
 * before the asserts run.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediahost.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screen "Playlist 2", run as a user runs them: from the launcher, with AppHost as the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio580137Test {
    /**
     * The receiver cuts this prefix off each action it records. For example, MANAGER +
     * "PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.broadcast.";
    /**
     * This string is the key of the song's data source for the faked tags, and it is also the text
     * expected after the title when that row is shared.
     */
    private static final String SONG = "http://localhost:8095/song.wav";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Entries are added in the order they are received and are never removed by the receiver.
     * Tests that compare the whole list clear it first.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private AppHost host;
    private AudioService service;
    /**
     * Replaced by start() and by the rotation tests, because each build or recreate gives a new
     * activity.
     */
    private ActivityController<Audio580137> controller;
    private Audio580137 screen;

    @Before
    public void startHost() throws Exception {
        // The host is started before the bind, so the service can reach the media host from its
        // first call.
        host = AppHost.start();
        // The same service instance is checked across every screen a test opens, including a
        // second screen class and re-created screens.
        service = host.bind(new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, app, AudioService.class));
        IntentFilter filter = new IntentFilter();
        // Only these five actions are subscribed to. Any other broadcast under the prefix is not
        // recorded.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + name);
        }
        // An intent filter matches a broadcast only if every category of the broadcast is in the
        // filter, so this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the part after the prefix, so asserts can use the bare names.
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    @Test
    public void opensFromTheLauncherExpandsTheListAndLoadsItOnTheNextStart() {
        open();
        // On the first open there is no saved file, so loading fails, the list is built, and then
        // it is saved. Only the first three entries are checked, so any later broadcast does not
        // break the test.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts.subList(0, 3));
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), rowTitles());
        // The saved list lands in the app's private files. The second open below reads this file
        // instead of building the list again.
        assertTrue(app.getFileStreamPath("Audio580137_playlist.json").isFile());

        // The screen is fully destroyed and the host idled, so the first screen's save has
        // finished before the second screen starts.
        controller.pause().stop().destroy();
        host.idle();
        // Cleared so that index 0 is the first broadcast of the second open.
        managerBroadcasts.clear();
        open();
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        // A loaded list is not expanded again. Together with the same five titles, this shows the
        // file alone gave the rows.
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), rowTitles());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnTheService() {
        open();
        // Row 1 is "Song". The idle lets the service start it and lets the screen take in the new
        // state.
        row(1).performClick();
        host.idle();
        assertEquals("Song", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals("Song", text(R.id.track_title));
        // The total time and the seek bar maximum both come from the track length, which the test
        // expects to format as 3:00.
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.TRACK_DURATION_MS, seekBar.getMax());
        // Moves the main looper's clock on by 5 s, so the screen's progress updates run. The lower
        // bound of 4000 leaves room for updates that fall between ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(seekBar.getProgress() >= 4000);
        // The current-time label must use the same formatter as the bar's progress value.
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, only the play button is visible. The two buttons swap places and are never
        // both shown.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Song", service.getCurrentItem().title);
        click(R.id.next);
        // Next from "Song" (row 1) moves to row 2, "Live stream", and the title label follows.
        assertEquals("Live stream", service.getCurrentItem().title);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song", service.getCurrentItem().title);
        // Calls the listener directly with fromUser true, as a drag would. A seek to 60000 ms
        // should show as "1:00" and move the service to exactly that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.idle();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        // Stop from the options menu leaves the play button visible again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playStartsTheFirstTrackOfAListThatHasPlayedNothingWhileAnotherScreensListPlays() {
        // "Playlist 1" on the launcher opens another screen class with its own list. Tapping its
        // row 1 plays that list's "Song".
        ActivityController<Audio580132> first = Robolectric.buildActivity(Audio580132.class, launch("Playlist 1")).setup();
        host.idle();
        ((RecyclerView) first.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The other screen is destroyed, but the service keeps its track. Opening this screen does
        // not change that track either.
        first.pause().stop().destroy();
        host.idle();
        assertEquals("Song", service.getCurrentItem().title);
        open();
        assertEquals("Song", service.getCurrentItem().title);
        // Play on a screen whose list has played nothing switches the service to this screen's
        // playlist id and starts at its first track, "Tone", rather than resuming the other list's
        // song.
        click(R.id.play);
        assertEquals("Audio580137/playlist_1019865_879380_580137", service.getPlaylist().id);
        assertEquals("Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndIconsAndAreKeptAcrossARestart() {
        open();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's tint is the reference for the "on" look of the indicators.
        ImageView play = screen.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle on gives the shuffle indicator the same colour filter as play. Off gives it a
        // different one.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

        // Each tap moves the repeat mode one step. The toast, the icon and the service's mode are
        // checked after every tap.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.PlaylistRepeatMode[] modes = Playlist.PlaylistRepeatMode.values();
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The mode after tap i is the next enum value, wrapping around. Tap 0 gives
            // values()[1], tap 1 gives values()[2], and tap 2 gives (2 + 1) % 3 = 0, back to the
            // first value.
            assertEquals(modes[(i + 1) % 3], service.getRepeatMode());
        }

        // The modes are set through the toolbar submenus this time, then the screen is destroyed
        // and opened again. The modes must come back from what the service and the saved list
        // hold.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        controller.pause().stop().destroy();
        open();
        // Views are looked up again because the new activity has its own views.
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        play = screen.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The submenu checks are rebuilt from the kept modes, not only the indicator icons.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareAndShareTrackSendTheListeningToText() {
        open();
        // After a plain open, the service's current item is the list's first track.
        assertEquals("Tone", service.getCurrentItem().title);
        menu(R.id.share);
        // The menu's share sends only the current title. The context menu's share of row 1 also
        // adds the song's address after the title.
        assertEquals("Listening to Tone", sharedText());
        contextMenu(1, "Share");
        assertEquals("Listening to Song " + SONG, sharedText());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerUntilItEnds() {
        open();
        managerBroadcasts.clear();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Runs the refresh action as a tap would. The item's action view (the spinner) is expanded
        // at once and is collapsed only when the expansion has ended.
        menu.performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        // An exact list, because of the clear above. Refresh expands and saves again without
        // trying to load.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, rowTitles().size());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        open();
        menu(R.id.goto_current_track);
        // After a plain open nothing is playing, so going to the current track gives only a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() {
        open();
        // Row 2 is the live stream. Its info is fetched in the background, so the test waits for a
        // dialog other than the latest one at that moment, which is the progress dialog.
        contextMenu(2, "Track info");
        Dialog info = awaitDialog(ShadowDialog.getLatestDialog());
        // The title text holds the title, a blank line, and then the stream file name that the
        // media host serves.
        assertEquals("Live stream\n\n" + MediaHost.STREAM_FILE, dialogText(info, R.id.title_text));
        String figures = dialogText(info, R.id.shoutcast_text);
        // The listener count is not fixed, so only the fixed start and the fixed end of the
        // figures are compared.
        assertTrue(figures, figures.startsWith("Stream is online\nListeners: "));
        assertTrue(figures, figures.endsWith("\nMax listeners: " + MediaHost.MAX_LISTENERS + "\nBitrate: " + MediaHost.BITRATE + " kbit/s"));
        assertEquals("A live radio stream", dialogText(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesARotation() {
        // The tags are registered for this address with empty headers before the screen opens, so
        // the metadata retriever returns them when the track info reads the song.
        DataSource song = DataSource.toDataSource(SONG, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        contextMenu(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the tags are read, and the info dialog replaces it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        Dialog info = awaitDialog(progress);
        assertTrue(info.isShowing());
        assertInfo(info, "Song", "Singer", "Album", "1999", "A remote song");

        // Switching to landscape and recreating gives a new activity. The screen must be taken
        // again and the host idled so the list is back.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        host.idle();
        // Robolectric's ShadowActivity keeps the managed dialogs itself and restores none: do the framework's part.
        screen.showDialog(2);
        // The restored dialog must be a new object that shows the same tags, so the screen
        // rebuilds it from its kept state and does not reuse the old dialog.
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertInfo(restored, "Song", "Singer", "Album", "1999", "A remote song");
    }

    @Test
    public void trackInfoOfTheAssetTrackGoesOnAfterARotationBeforeTheListIsBack() {
        open();
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags are still being read at the rotation
        contextMenu(0, "Track info");
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        // Restores the normal executor, so tasks started by the recreated screen run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.showDialog(3); // Android's restore of the progress dialog, while the list is still loading
        // The info for row 0, "Tone", still arrives even though the list was not loaded yet when
        // the dialog was restored.
        assertEquals("Tone", dialogText(awaitDialog(ShadowDialog.getLatestDialog()), R.id.title_text));
    }

    @Test
    public void aTrackThatTheLaunchAsksForPlaysOnceAndNotAgainAfterARotation() {
        // The extra asks the launch to play row 1, "Song", without a tap.
        controller = Robolectric.buildActivity(Audio580137.class, launch("Playlist 2").putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        host.idle();
        assertEquals("Song", service.getCurrentItem().title);
        // Stopping before the rotation means that a second auto-play after the recreate would show
        // up as playing.
        menu(R.id.stop);
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.idle();
        assertTrue(service.isStopped());
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsTheDefault() {
        // A fake media provider is registered under the MediaStore authority. The rows it stores
        // are checked at the end.
        SetRingtoneServiceTest.MediaProvider media = Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class)
                .create(MediaStore.AUTHORITY).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is denied through app ops, and the storage rationale is turned on, so
        // both steps first show a confirmation prompt.
        setCanWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        open();
        contextMenu(0, "Set as ringtone");
        confirm("The app needs permission to change the system sounds.");
        // OK on the first prompt opens the system write-settings screen for this package, started
        // for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        setCanWriteSettings(true);
        // The test grants the setting and then returns with RESULT_CANCELED. It expects the flow
        // to go on to the storage prompt anyway.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        confirm("The app needs permission to save the file.");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // grantPermissions only changes the granted state. The result callback is then delivered
        // by hand with the matching request code.
        shadowOf(screen).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set off the main thread, so the test polls until the default ringtone
        // address exists.
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        // The first row in the fake provider must be flagged as a ringtone.
        assertTrue(media.rows.values().iterator().next().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void notificationOpensTheScreenWithoutRestartingPlayback() {
        open();
        row(1).performClick();
        host.idle();
        // Five seconds of playback, so the position checked on the reopened screen is at least
        // 5000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio580137.class.getName(), opened.getComponent().getClassName());
        // The old screen is only paused and stopped, not destroyed, while the notification's
        // intent opens a new one.
        controller.pause().stop();

        screen = Robolectric.buildActivity(Audio580137.class, opened).setup().get();
        host.idle();
        assertEquals("Song", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Playback carried on from where it was. A restart would bring the position back below
        // 5000.
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals("Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void upReturnsToTheLauncher() {
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's up arrow is its ImageButton child, so each ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextBeforeThePlaylistIsThereSaysNoPlaylist() {
        // No idle after start, so the list has not been built when next is tapped.
        start();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsAlarmSoundRefusesWithoutStorageAndForTheLiveStream() {
        open();
        // Storage permission is granted so that only the storage state decides. With storage
        // removed, setting an alarm sound stops with a toast.
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, "Set as alarm sound");
        assertEquals("No storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted again, the live stream (row 2) is refused for its own reason. No
        // default alarm is set by either attempt.
        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the write-settings operation for this app's uid and package, and
        // MODE_ALLOWED grants it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts the launcher, taps "Playlist 2" and starts the screen with the intent the launcher sends. */
    private void start() {
        // setup() takes the screen through create, start and resume, but not the host's background
        // work.
        controller = Robolectric.buildActivity(Audio580137.class, launch("Playlist 2")).setup();
        screen = controller.get();
    }

    /** Starts the launcher and taps the entry of that title; returns the intent that the launcher sends. */
    private static Intent launch(String title) {
        // A new launcher is built for each call. The entry whose text equals the title is clicked.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Returns the intent the launcher started. It is null if no entry matched, because nothing
        // was started.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** start(), then runs the app until its list is shown. */
    private void open() {
        start();
        host.idle();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The view holder exists only for rows that are laid out, so the tests use only the first
        // few positions.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private List<String> rowTitles() {
        // Reads titles from the adapter instead of the views, so rows that are not on screen count
        // too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Idles the host after each click, so the service state is checked after it has acted.
        host.idle();
    }

    /** Taps the options menu item (or submenu item) with that id. */
    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idles as well, because many menu actions go through the service.
        host.idle();
    }

    /** Long-presses the track's row and taps the entry of the context menu. */
    private void contextMenu(int index, String entry) {
        // A long click returns true only if it was handled, so this fails when no context menu
        // opens.
        assertTrue(row(index).performLongClick());
        // The context menu is a platform AlertDialog, not the support one the prompts use. Its
        // entries are matched by text and clicked, and there is no idle afterwards.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Shares go out as plain text with ACTION_SEND. Each call takes the next started activity,
        // so each share is read once.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Checks the confirmation dialog's prompt and taps OK. */
    private void confirm(String prompt) {
        // Confirmation prompts are support AlertDialogs, found as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(prompt, dialogText(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // The failure message names the view by its resource entry, for example "title_text
        // shown". The view must be visible, not just set.
        assertEquals(dialog.getContext().getResources().getResourceEntryName(id) + " shown", View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertInfo(Dialog dialog, String title, String artist, String album, String year, String description) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(dialogText(dialog, id));
        }
        assertEquals(Arrays.asList(title, artist, album, year, description), texts);
        // The stream section stays hidden for a track that is not a stream.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** Waits until a dialog other than this one shows (the track info after its progress dialog). */
    private Dialog awaitDialog(Dialog previous) {
        // Compares by identity: any newer dialog ends the wait, even one with the same content.
        await(() -> ShadowDialog.getLatestDialog() != previous);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the app until the condition holds, for work on other threads (AsyncTasks, the media host). */
    private void await(BooleanSupplier condition) {
        // Allows 20 s in all. Between checks it idles the host and sleeps 10 ms so work on other
        // threads can post back.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
