/*
 * Robolectric tests that open the Audio580160 screen through MainActivity's "Playlist 4" entry and
 * drive it as a user would. Before each test, AppHost is started, and a local broadcast receiver
 * records the playlist manager's broadcasts in managerBroadcasts. Each test opens the screen with
 * open(), which sets up the activity and then drains the host with host.idle(). It then clicks
 * views, menu items, context menu entries and dialog buttons. It checks the AudioService bound
 * through the host, the toasts, the dialogs and the intents the screen starts. tearDown destroys
 * any screen still open, so that it cannot hear the next test's broadcasts.
 */
package com.valvovel.music_tik_tok.tiktok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mediahost.MediaHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screen Audio580160 ("Playlist 4"), run as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio580160Test {
    /**
     * Common prefix of the playlist manager's broadcast actions; the receiver strips it, so
     * managerBroadcasts holds bare names such as "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bare action names in the order they arrived; a test clears it before a phase whose
     * broadcasts it checks on their own.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    /**
     * Set in setUp; its idle() lets queued host and service work finish, and its bind() hands back
     * the AudioService.
     */
    private AppHost host;
    /**
     * Null whenever no screen is open; close() tests for this and sets it back to null.
     */
    private ActivityController<Audio580160> controller;
    /**
     * Replaced after every open and recreate, because a recreated activity is a new instance.
     */
    private Audio580160 screen;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        IntentFilter filter = new IntentFilter();
        // Listens for the four playlist manager events that the tests check.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + b);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding DEFAULT also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix, for example MANAGER + "PLAYLIST_EXPANDED" becomes
                // "PLAYLIST_EXPANDED".
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    /** The support library's LocalBroadcastManager outlives a test: a screen left started would hear the next one. */
    @After
    public void tearDown() {
        // Does nothing when the test has already closed the screen, because close() checks
        // controller for null.
        close();
    }

    /**
     * On the first start nothing is saved, so the manager reports NOT_LOADED, builds the expanded
     * list and saves it. On the next start it loads the saved list and saves again, with the same
     * five rows.
     */
    @Test
    public void opensFromTheLauncherWithTheExpandedListAndLoadsTheSavedOneOnTheNextStart() {
        openFromLauncher();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                managerBroadcasts);
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), rowTitles());

        close();
        // Idles after destroying the screen so that work queued by the teardown ends before the
        // second start; the clear then keeps only the second start's broadcasts.
        host.idle();
        managerBroadcasts.clear();
        openFromLauncher();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), rowTitles());
    }

    /**
     * Row 1 is "Song". After 2500 ms of main looper time the clock shows "0:02", so partial
     * seconds are dropped. A user seek to 60000 ms moves the service and shows "1:00".
     */
    @Test
    public void tappedTrackPlaysAndTheControlsActOnTheService() {
        openFromLauncher();
        AudioService service = service();
        row(1).performClick();
        host.idle();
        assertPlaying(service, "Song");
        assertEquals("Song", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_DURATION_MS, seekBar.getMax());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying(service, "Song");
        click(R.id.next);
        assertPlaying(service, "Live stream");
        click(R.id.prev);
        assertPlaying(service, "Song");
        // Calls the listener directly with fromUser true, as a drag of the thumb would, so the
        // screen treats it as a user seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.idle();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(service.isStopped());
    }

    /**
     * Each shuffle tap flips between SEQUENTIAL and SHUFFLE. Repeat taps cycle ONE_TRACK,
     * ALL_TRACKS, OFF, with a toast and an icon each time. The menu entries then set the modes
     * directly, and those modes are still shown after reopening.
     */
    @Test
    public void shuffleAndRepeatToggleWithToastsAndIconsAndTheChoiceIsKept() {
        openFromLauncher();
        AudioService service = service();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which
        // identifies the icon shown.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistRepeatMode.OFF, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());

        close();
        openFromLauncher();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Calls onPrepareOptionsMenu by hand so that the checked states are refreshed from the
        // reopened screen's state before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The toolbar share uses the current track, the first row "Tone". The context menu share of
     * row 1 adds the song's stream address after its title.
     */
    @Test
    public void shareAndShareTrackSendTheListeningToText() {
        openFromLauncher();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(1, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Song http://localhost:8095/song.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * While the refresh runs, the menu item's action view stays expanded as the spinner. Draining
     * the host ends the refresh, collapses it, and yields one expand and one save with five rows.
     */
    @Test
    public void refreshExpandsAndSavesTheListWithTheSpinnerUntilItEnds() {
        openFromLauncher();
        managerBroadcasts.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(5, rowTitles().size());
    }

    @Test
    public void goToCurrentTrackShowsTheToastOfTheCode() {
        openFromLauncher();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The retriever shadow's metadata is keyed by a DataSource, so the URL and the empty header
     * map must equal what the screen passes for row 1. A ProgressDialog shows while the tags are
     * read; the description comes from the playlist item.
     */
    @Test
    public void trackInfoShowsTheProgressThenTheTagsAndSurvivesARotation() throws Exception {
        DataSource song = DataSource.toDataSource("http://localhost:8095/song.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        openFromLauncher();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        List<String> tags = Arrays.asList("Tagged song", "Singer", "Album", "1999", "A remote song");
        assertEquals(tags, infoTexts(awaitInfoDialog(), R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.description_text));

        // The land qualifier changes the configuration, so recreate() builds a new activity as a
        // rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        host.idle();
        // Android restores a managed dialog with the activity: it creates, prepares and shows it
        // again. Robolectric's ShadowActivity keeps the dialogs in a map of its own and restores
        // none, so this does Android's part (the track info dialog's id is 2).
        screen.showDialog(2);
        assertEquals(tags, infoTexts(ShadowDialog.getLatestDialog(), R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.description_text));
    }

    /**
     * The AutoPlayTrack extra starts row 1 at launch. After a stop, the recreated activity gets
     * the same intent, and the service staying stopped shows the extra is not acted on a second
     * time.
     */
    @Test
    public void aTrackThatTheLaunchAsksForPlaysOnceAndNotAgainAfterARotation() {
        Intent intent = launcherIntent();
        intent.putExtra("AutoPlayTrack", 1);
        open(intent);
        AudioService service = service();
        assertPlaying(service, "Song");
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        host.idle();
        assertTrue(service.isStopped());
    }

    /**
     * Opens track info for row 0, the asset track, while the tag reading is held back. After
     * rotation, the restored progress dialog must still end in the info dialog, even though the
     * reloaded list may not be back yet.
     */
    @Test
    public void trackInfoOfTheAssetTrackGoesOnAfterARotationBeforeTheListIsBack() throws Exception {
        openFromLauncher();
        // Every AsyncTask submitted while this no-op executor is set is dropped, so the first
        // activity never gets its tags before the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags are still being read at the rotation
        contextMenu(0, R.string.audio_context_menu_track_info);
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        // Null puts back Robolectric's usual executor, so the new activity's tasks run again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.showDialog(3); // Android's restore of the progress dialog, while the list is still loading
        assertEquals(Arrays.asList("Tone"), infoTexts(awaitInfoDialog(), R.id.title_text));
    }

    /**
     * Row 2 is the live stream. Its title text holds the title, two line separators and the stream
     * file name. The server figures text is checked only at its start, one field inside and its
     * end, using MediaHost's constants.
     */
    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() throws Exception {
        openFromLauncher();
        contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog live = awaitInfoDialog();
        String newline = System.getProperty("line.separator");
        assertEquals(Arrays.asList("Live stream" + newline + newline + MediaHost.STREAM_FILE, "A live radio stream"),
                infoTexts(live, R.id.title_text, R.id.description_text));
        String figures = infoTexts(live, R.id.shoutcast_text).get(0);
        assertTrue(figures, figures.startsWith("Stream is online"));
        assertTrue(figures, figures.contains("Max listeners: " + MediaHost.MAX_LISTENERS));
        assertTrue(figures, figures.endsWith("Bitrate: " + MediaHost.BITRATE + " kbit/s"));
    }

    /**
     * Write settings access is refused at first, so the screen asks in a confirm dialog and opens
     * the system settings for a result. Access is allowed before that result comes back. Then,
     * because a rationale is due, a second confirm dialog leads to the storage permission request.
     * The ringtone is set only after both steps.
     */
    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsTheDefault() throws Exception {
        // Registered under MediaStore's authority, so the rows the ringtone code inserts land in
        // media.rows, where the last assert reads them.
        SetRingtoneServiceTest.MediaProvider media = Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class)
                .create(MediaStore.AUTHORITY).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        openFromLauncher();

        contextMenu(0, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passes the grant to the screen by hand, with a result code that matches the permission
        // granted just before.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is written off the main thread, so this polls for up to 20 s, draining the
        // host each time, until a default ringtone URI appears.
        long end = System.currentTimeMillis() + 20000;
        while (RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) == null
                && System.currentTimeMillis() < end) {
            host.idle();
            Thread.sleep(10);
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The URI's last segment is the row id in the fake provider, and that row's file path must
        // end with the asset's file name.
        assertTrue(media.rows.get(ContentUris.parseId(ringtone)).getAsString(MediaStore.MediaColumns.DATA).endsWith("/Tone.wav"));
    }

    /**
     * Write settings access and storage permission are granted up front, so the only refusal left
     * is the one for a live stream.
     */
    @Test
    public void aLiveStreamSetAsRingtoneGivesTheRefusalToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openFromLauncher();
        contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opening the screen starts "Tone". After 5 s of looper time, the foreground notification's
     * content intent is taken and used to reopen the screen. A position of at least 5000 ms shows
     * playback went on rather than starting over.
     */
    @Test
    public void theNotificationOpensTheScreenWithoutRestartingPlayback() {
        openFromLauncher();
        AudioService service = service();
        assertPlaying(service, "Tone");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The second shadowOf unwraps the PendingIntent to the Intent it was built from.
        Intent fromNotification = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio580160.class.getName(), fromNotification.getComponent().getClassName());
        close();
        open(fromNotification);
        assertPlaying(service, "Tone");
        assertTrue(service.getCurrentPosition() >= 5000);
        assertEquals("Tone", text(R.id.track_title));
    }

    /**
     * The action bar shows the up arrow. Tapping home starts MainActivity and finishes this
     * screen.
     */
    @Test
    public void upReturnsToTheLauncher() {
        openFromLauncher();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Sets up the screen without host.idle(), so the playlist has not loaded yet when next is
     * tapped.
     */
    @Test
    public void nextBeforeTheListHasLoadedGivesNoPlaylist() {
        controller = Robolectric.buildActivity(Audio580160.class, launcherIntent()).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    private void openFromLauncher() {
        open(launcherIntent());
    }

    /** Taps the screen's entry in the launcher and gives the intent that it sends. */
    private Intent launcherIntent() {
        // A fresh launcher activity each call, so its started activity queue holds only this
        // click.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("Playlist 4".equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Clicks every entry whose text matches; with none, getNextStartedActivity returns
                // null.
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void close() {
        if (controller != null) {
            // Goes through the lifecycle in order so the screen releases its receivers and service
            // binding before the next open.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void open(Intent intent) {
        // setup() runs the activity through create, start and resume and makes it visible; the
        // idle that follows lets the host finish the list load and playback work the start began.
        controller = Robolectric.buildActivity(Audio580160.class, intent).setup();
        screen = controller.get();
        host.idle();
    }

    private List<String> rowTitles() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // The cast assumes the recycler's adapter is the screen's PlaylistAdapter.
            titles.add(((PlaylistAdapter) recycler.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** The bound AudioService (AppHost keeps one instance of it). */
    private AudioService service() {
        // Binds with the service's START action; because the host keeps one instance, repeated
        // calls return the same object.
        return host.bind(new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, app, AudioService.class));
    }

    private static void assertPlaying(AudioService service, String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Drains the host so the service has acted before the caller asserts.
        host.idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Scrolls and idles the main looper so the row gets laid out; without that,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        recycler.scrollToPosition(index);
        shadowOf(getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and taps the entry with the given title in its context menu. */
    private void contextMenu(int index, int titleRes) {
        screen.openContextMenu(row(index));
        // The context menu shows as a framework AlertDialog, so this uses android.app.AlertDialog
        // rather than the support class imported above.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares entries by their resolved title text, so the lookup follows the string
            // resource rather than an item position.
            if (app.getString(titleRes).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + app.getString(titleRes));
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package, which is where the screen
     * checks whether it may write settings.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Taps OK in the confirm dialog that shows the given message. */
    private void confirm(int messageRes) {
        // The confirm dialogs are support AlertDialogs; the message check makes sure the button
        // tapped belongs to the expected request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Waits for the track info dialog, which follows the fetch on AsyncTask's threads. */
    private Dialog awaitInfoDialog() throws InterruptedException {
        // Polls the screen's showingTrackInfo flag for up to 20 s, idling the main looper so the
        // results posted by the background fetch get run.
        long end = System.currentTimeMillis() + 20000;
        while (!screen.showingTrackInfo && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the deadline passed without the dialog appearing, the test fails at this assert.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Reads the text of each view id from the dialog, keeping the order of the ids given.
     */
    private static List<String> infoTexts(Dialog dialog, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
