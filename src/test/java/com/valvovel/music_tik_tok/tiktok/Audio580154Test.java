/*
 * Runs the "Playlist 3" screen (Audio580154) through the same jobs as a user, against an AppHost,
 * a bound AudioService and mounted storage. A local receiver records PlaylistManager broadcasts by
 * short name, and the helpers drive the launcher, the toolbar menu, the context menu and the
 * dialogs. Expected texts come from the app's string resources, and the tests read two fields of
 * the screen directly: recyclerView and showingTrackInfo. open() builds the screen and idles the
 * host before any view helper runs, and screen is taken from the controller again after each
 * recreate. Background results are waited for by polling the showingTrackInfo flag.
 */
package com.valvovel.music_tik_tok.tiktok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mediahost.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screen "Playlist 3" (Audio580154), run as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio580154Test {
    /**
     * The receiver removes this prefix, so "PLAYLIST_SAVED" is recorded from MANAGER +
     * "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.valvovel.music_tik_tok.tiktok.Audio580154.PlaylistManager.broadcast.";
    /**
     * Written the way List.toString() prints, so rows() can be compared as a single string.
     */
    private static final String LIST = "[Tone, Song, Live stream, Episode 1, Episode 2]";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> managerBroadcasts = new ArrayList<>();
    private AppHost host;
    private AudioService service;
    private ActivityController<Audio580154> controller;
    private Audio580154 screen;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // Storage is mounted for every test before the service is bound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.bind(new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, app, AudioService.class));
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded. The default category lets broadcasts that carry it
        // match the filter.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    /** Starts the launcher, taps "Playlist 3" and starts the screen with the intent the launcher sends. */
    private void open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("Playlist 3".equals(String.valueOf(list.getItemAtPosition(i)))) {
                // Clicks by position with no view. The launcher's listener works from the
                // position.
                list.performItemClick(null, i, i);
            }
        }
        // Passes on the intent the launcher started, which is null if no entry was titled
        // "Playlist 3".
        open(shadowOf(launcher).getNextStartedActivity());
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio580154.class, intent).setup();
        screen = controller.get();
        // Idles the host so the list is loaded or built before the test looks at the rows.
        host.idle();
    }

    private void close() {
        // Destroys the screen and idles the host, so its save has ended before the next open.
        controller.pause().stop().destroy();
        host.idle();
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void idleFor(long ms) {
        // Moves the main looper's clock forward, which runs the screen's timed progress updates.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private String rows() {
        List<String> titles = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) screen.recyclerView.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        // Returns the titles as one string, for example "[Tone, Song, ...]", to compare with LIST.
        return titles.toString();
    }

    private View row(int position) {
        // Works only for rows that are laid out, since the view holder is looked up by adapter
        // position.
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps an item of the options menu in the toolbar, as a user does. */
    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.idle();
    }

    /** Long-presses a row and taps the item with this title in its context menu (no idling after). */
    private void contextMenu(int position, int titleId) {
        row(position).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The context menu's adapter holds MenuItems, so each item's title is compared with
            // the resource string.
            if (app.getString(titleId).equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                // Clicks through the shadow and stops at the first match. When nothing matches the
                // test fails with the missing title, and callers idle the host themselves when
                // needed.
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context menu item " + app.getString(titleId));
    }

    private String toast() {
        // A missing toast becomes the text "null", so an assert shows a readable mismatch.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private String shareText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Answers the latest dialog (a confirmation) with OK and returns its message. */
    private String confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Returns the prompt after pressing OK, so a caller can check the text once the flow has
        // moved on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        return message;
    }

    /** Waits for the track info dialog, which a background task opens. */
    private Dialog trackInfo() throws InterruptedException {
        // Polls up to 2000 times, 10 ms apart (about 20 s). It idles only the main looper until
        // the screen says the info is showing.
        for (int i = 0; i < 2000 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(screen.showingTrackInfo);
        return infoDialog();
    }

    /** The latest shown track info dialog. */
    private Dialog infoDialog() {
        // Searches from the newest dialog back and returns the first showing one that has a title
        // view. This skips progress dialogs and context menus.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(R.id.title_text) != null) {
                return dialogs.get(i);
            }
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void opensFromTheLauncherWithTheExpandedListAndLoadsTheSavedListOnTheNextStart() {
        open();
        assertEquals(LIST, rows());
        // On the first start there is no saved list: loading fails, then the list is expanded and
        // saved, in that order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.subList(0, 3).toString());
        // This file is what the second open loads.
        assertTrue(app.getFileStreamPath("Audio580154_playlist.json").exists());
        close();
        managerBroadcasts.clear();
        open();
        assertTrue(managerBroadcasts.contains("PLAYLIST_LOADED"));
        // The second open must load the saved list instead of expanding it again.
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(LIST, rows());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() {
        open();
        row(1).performClick();
        host.idle();
        // The service's now-playing text for a plain song is just its title.
        assertEquals("Song", service.getNowPlayingText());
        assertEquals("Song", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_DURATION_MS, seekBar.getMax());
        // Two seconds of clock should show "0:02" and put the bar at 2000 or more.
        idleFor(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song", text(R.id.track_title));
        // Calls the listener directly as a user's drag would. The position is checked as "at
        // least" because playback may go on after the seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.idle();
        assertEquals("1:00", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 60000);

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheSubmenusAndAreKeptAcrossARestart() {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        ImageButton prev = (ImageButton) screen.findViewById(R.id.prev);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        // The prev button's tint is the reference for "on". Shuffle matches it when on and differs
        // from it when off.
        assertEquals(prev.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        assertNotEquals(prev.getColorFilter(), shuffle.getColorFilter());
        // Three taps cycle the repeat mode through current song, all songs and off, each with its
        // toast.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());

        // The modes are set through the submenus and must be the same in the service after a full
        // close and reopen.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        close();
        open();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // After the restart the shuffle tint, the repeat icon and the submenu check come back from
        // the kept modes.
        assertEquals(((ImageButton) screen.findViewById(R.id.prev)).getColorFilter(), shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareAndShareTrackSendTheListeningToText() {
        open();
        menu(R.id.share);
        // The menu's share sends the current track's title.
        assertEquals(app.getString(R.string.listening_to, "Tone"), shareText());
        contextMenu(1, R.string.audio_context_menu_share);
        // contextMenu does not idle, so the share intent is started only after this idle.
        host.idle();
        // A track shared from the context menu sends its title followed by its address.
        assertEquals(app.getString(R.string.listening_to, "Song http://localhost:8095/song.wav"), shareText());
    }

    @Test
    public void refreshExpandsAndSavesTheListWithTheSpinnerShowingUntilItEnds() {
        open();
        managerBroadcasts.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Not through the menu, which would expand the item's action view by itself.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as the refresh starts and goes away once the host's work ends.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        // Exact list, because of the clear above. A refresh expands and saves without loading.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals(LIST, rows());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        open();
        menu(R.id.goto_current_track);
        // The no-current-track toast is expected straight after open.
        assertEquals(app.getString(R.string.no_current_track), toast());
    }

    @Test
    public void trackInfoShowsTheStreamFiguresAndTheTagsAndSurvivesARotation() throws Exception {
        // Tags for the song's address are registered before the screen opens, so the later track
        // info of row 1 reads them.
        DataSource song = DataSource.toDataSource("http://localhost:8095/song.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        contextMenu(2, R.string.audio_context_menu_track_info);
        // The progress dialog shows first. The stream's info replaces it when the background fetch
        // ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog info = trackInfo();
        String figures = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // Only the fixed figures are checked. The listener count can vary, so it is not compared.
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_max_listeners, MediaHost.MAX_LISTENERS)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_bitrate, MediaHost.BITRATE)));

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        screen = controller.get();
        host.idle();
        // Android's Activity now brings the dialog back (onCreateDialog, then onPrepareDialog); Robolectric's
        // ShadowActivity keeps the dialogs of showDialog to itself, so the test takes that step.
        assertTrue(screen.showingTrackInfo);
        // The two hooks are called by hand in the platform's order with the same id, and the
        // rebuilt dialog must show the same figures.
        info = screen.onCreateDialog(2);
        screen.onPrepareDialog(2, info);
        info.show();
        assertEquals(figures, ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();

        // Row 1's info shows the registered tags and the song's description.
        contextMenu(1, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A remote song", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheAssetTrackGoesOnAfterARotationBeforeTheListIsBack() throws Exception {
        open();
        // A no-op executor drops the tag-reading task, so it is still pending when the screen
        // rotates.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags are still being read at the rotation
        contextMenu(0, R.string.audio_context_menu_track_info);
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        // The normal executor is back, so the recreated screen's tasks run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.showDialog(3); // Android's restore of the progress dialog, while the list is still loading
        // trackInfo() waits for the info dialog. It must still show row 0, "Tone", although the
        // dialog was restored before the list came back.
        assertEquals("Tone", ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aTrackThatTheLaunchAsksForPlaysOnceAndNotAgainAfterARotation() {
        // The intent is built directly. The extra alone makes row 1 play on launch.
        open(new Intent(app, Audio580154.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Song", service.getCurrentItem().title);
        menu(R.id.stop);
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        host.idle();
        // The stop before the rotation must hold, so the recreated screen does not play the track
        // again.
        assertTrue(service.isStopped());
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheDefault() {
        // A fake media provider is registered under the MediaStore authority to receive the
        // ringtone row.
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class).create(MediaStore.AUTHORITY);
        // Write-settings is denied, so the first step prompts and opens the system screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // The rationale flag makes the screen ask through a confirmation before requesting
        // storage.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        host.idle();
        assertEquals(app.getString(R.string.write_settings_permission_request), confirm());
        // OK on the prompt starts the system write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The user allows it on the system screen and comes back.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The grant is set before the result comes back, so the screen can see it when it handles
        // the result.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.file_save_permission_request), confirm());
        // The storage request uses request code 1, and the same code is passed back below.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // grantPermissions does not call back, so the result is delivered by hand. 0 is
        // PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        host.idle();
        // A default ringtone exists after the host has idled.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void theNotificationOpensTheScreenWithoutRestartingPlayback() {
        open();
        // On this screen, opening alone already has the service playing.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idleFor(3000);
        // The position is noted before the old screen is paused and stopped. The reopened screen
        // must not send playback back below it.
        int position = service.getCurrentPosition();
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent is taken from the first posted notification's content intent.
        Intent fromNotification = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        open(fromNotification);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= position);
        // The title label shows the track that is still playing.
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher() {
        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The toolbar's up arrow is its ImageButton child, and clicking it should start the
        // launcher and finish this screen.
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
    public void nextBeforeThePlaylistHasLoadedSaysThereIsNoPlaylist() {
        // Built without the launcher intent and without idling, so no playlist is there when next
        // is tapped.
        controller = Robolectric.buildActivity(Audio580154.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    @Test
    public void theLiveStreamIsNotSetAsRingtone() {
        open();
        // Storage permission is granted, so the refusal comes from the track being a live stream.
        shadowOf(screen).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        contextMenu(2, R.string.audio_context_menu_ringtone);
        host.idle();
        // The toast is built from the same format with the word for ringtone filled in.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), toast());
    }
}
