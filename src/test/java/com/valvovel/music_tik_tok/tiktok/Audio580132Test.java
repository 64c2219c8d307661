/*
 * Drives the Playlist 1 screen under Robolectric as a user would, with AppHost serving the media,
 * answering the AudioService binds and delivering service intents. Each action goes through a
 * helper (open from the launcher, tap, menu, context menu) that then runs host.idle(), so the
 * service and background loopers have finished before anything is asserted. The tests cover
 * loading and reloading the saved playlist, the playback controls, shuffle and repeat, sharing,
 * refresh, the track info dialog across rotations, the auto-play extra, setting a ringtone,
 * reopening from the notification and Up navigation.
 */
package com.valvovel.music_tik_tok.tiktok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

/** The jobs of the screen Audio580132 ("Playlist 1"), run as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio580132Test {
    /**
     * These are the song's and the stream's addresses on AppHost's local port; the share texts and
     * the stubbed tags are compared with these exact strings.
     */
    private static final String SONG = "http://localhost:" + AppHost.MEDIA_PORT + "/song.wav";
    private static final String STREAM = "http://localhost:" + AppHost.MEDIA_PORT + MediaHost.STREAM_PATH;

    /**
     * This is the same Application that AppHost binds the services on and that the app-op and
     * permission shadows act upon.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * The controller is kept so that close() and recreate() act on the very activity the test
     * opened.
     */
    private ActivityController<Audio580132> controller;
    private Audio580132 screen;

    @Before
    public void setUp() throws IOException {
        // AppHost must start before any screen exists, otherwise the screen's bind to AudioService
        // would go unanswered.
        host = AppHost.start();
    }

    /** Opens Playlist 1 as a user does: the launcher, then a tap on its entry; runs until all is loaded. */
    private Audio580132 openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        // The loop clicks each entry titled "Playlist 1"; performItemClick with a null view only
        // fires the list's click listener.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Playlist 1".equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric only records the started intent, so the test builds the screen from that
        // intent itself.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio580132.class.getName(), opened.getComponent().getClassName());
        return open(opened);
    }

    private Audio580132 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio580132.class, intent).setup();
        screen = controller.get();
        // Idling delivers the bind, the service's start command and the playlist load before any
        // test looks at the screen.
        host.idle();
        return screen;
    }

    private void close() {
        // Pause, stop and destroy run in the order of a user leaving the screen; the idle that
        // follows lets the service react to it.
        controller.pause().stop().destroy();
        host.idle();
    }

    private AudioService service() {
        // AppHost keeps one controller per service class, so this returns the instance the screen
        // is bound to; each call also registers the intent again.
        return host.bind(new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, app, AudioService.class));
    }

    private List<String> titles() {
        // The titles are collected in adapter order, which is the order the rows show.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The list's row at position, laid out by a frame. */
    private View row(int position) {
        // 20 ms of looper time lets the RecyclerView lay out a frame; a position with no laid-out
        // holder yields null, and the lookup then throws a NullPointerException.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        // performClick runs the listener at once, and idling then carries out whatever it asked of
        // the service.
        view.performClick();
        host.idle();
    }

    private void menu(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        host.idle();
    }

    /** Opens the row's context menu, as a long press does, and picks its item of that title. */
    private void contextMenu(int position, String title) {
        // The test expects the context menu to come up as an AlertDialog; the first item whose
        // text equals the title is clicked.
        row(position).showContextMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * This static form reads views outside the screen, such as the views inside the track info
     * dialog.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        // Advancing the main looper's clock also moves the media player's position, which is why
        // 5000 ms later the screen reads 0:05.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the track info dialog shows (its tasks run on AsyncTask's threads). */
    private View trackInfo() throws InterruptedException {
        // The wait is measured on the real clock, because the tag and stream tasks run on real
        // threads. The dialog counts as found once it contains title_text, which the progress
        // dialog shown before it lacks.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static int filterAlpha(ImageButton button) {
        // A control's on or off state is read from the alpha of its tint filter, because the off
        // look is a faded colour.
        return Color.alpha(((PorterDuffColorFilter) button.getColorFilter()).getColor());
    }

    private void setCanWriteSettings(int mode) {
        // The WRITE_SETTINGS app-op for this uid and package decides whether the app may change
        // system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensWithTheExpandedListThatItLoadsFromTheSavedFileNextTime() throws Exception {
        openFromLauncher();
        // The five titles are the expanded playlist; expanding it writes the JSON file and the
        // SAVED status.
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), titles());
        assertEquals("Playlist 1", screen.getTitle().toString());
        File saved = screen.getFileStreamPath("Audio580132_playlist.json");
        assertTrue(saved.isFile());
        assertEquals(PlaylistStatus.SAVED, Audio580132_PlaylistManager.readStatus(screen));
        // A fresh launch plays the first track.
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Tone", text(R.id.track_title));
        close();

        // Renaming an entry in the saved file and reopening shows the new name, which proves the
        // second open reads the file instead of expanding the list again.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("Episode 2", "Saved episode").getBytes(StandardCharsets.UTF_8));
        openFromLauncher();
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Saved episode"), titles());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnTheService() {
        openFromLauncher();
        AudioService service = service();
        tap(row(1));
        assertEquals("Song", service.getCurrentItem().title);
        assertEquals("Song", text(R.id.track_title));
        // TRACK_DURATION_MS 180000 is 180 s, which in m:ss is 3:00; the seek bar's maximum is that
        // duration in milliseconds.
        assertEquals("3:00", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_DURATION_MS, seekBar.getMax());
        idleFor(5000);
        assertEquals("0:05", text(R.id.time_current));
        // The check uses >= because the position may run a little past the 5000 ms that were
        // idled.
        assertTrue(seekBar.getProgress() >= 5000);

        tap(screen.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen.findViewById(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // From Song, next goes to the following row, the live stream, and prev comes back to Song.
        tap(screen.findViewById(R.id.next));
        assertEquals("Live stream", text(R.id.track_title));
        tap(screen.findViewById(R.id.prev));
        assertEquals("Song", service.getCurrentItem().title);
        // Calling the listener with fromUser true acts as a user's drag; setProgress alone would
        // report fromUser false, and the screen might then not seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.idle();
        assertEquals("1:00", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 60000);

        // Stop puts the elapsed time back to 0:00, whereas pause keeps it.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void indicatorsAndSubmenusSetShuffleAndRepeatThatARestartKeeps() {
        openFromLauncher();
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The alpha of the shuffle button while shuffle is off is the "off" reference for both
        // buttons.
        int off = filterAlpha(shuffle);
        tap(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(filterAlpha(shuffle) > off);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        tap(shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, filterAlpha(shuffle));

        // Repeat cycles from off to one track, then to all tracks, then back to off; each step
        // shows a toast, and the one-track step changes the icon.
        tap(repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service().getRepeatMode());
        tap(repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(filterAlpha(repeat) > off);
        tap(repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, filterAlpha(repeat));

        // The options-menu items set the same modes as the buttons; after the screen is destroyed
        // and opened again, the service and both indicators still show them.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        close();
        openFromLauncher();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service().getRepeatMode());
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertTrue(filterAlpha(shuffle) > off);
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsPlayingAndShareTrackThatTrack() {
        openFromLauncher();
        tap(row(1));
        // Share from the options menu sends the playing track's title followed by its address.
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Song " + SONG, send.getStringExtra(Intent.EXTRA_TEXT));

        // Share from a row's context menu sends that row's track, the live stream, even though
        // Song is still playing.
        contextMenu(2, "Share");
        host.idle();
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Live stream " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerUntilItEnds() throws Exception {
        openFromLauncher();
        File saved = screen.getFileStreamPath("Audio580132_playlist.json");
        // With the saved file deleted, refresh has to expand the list again and write the file
        // anew.
        assertTrue(saved.delete());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view is expanded while the load runs and collapses once idling
        // has let the load end.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), titles());
        assertTrue(saved.isFile());
        assertEquals(PlaylistStatus.SAVED, Audio580132_PlaylistManager.readStatus(screen));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        openFromLauncher();
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsAfterTheProgressDialogAndSurvivesARotation() throws Exception {
        DataSource song = DataSource.toDataSource(SONG);
        // The tags are keyed by the song's address, so a retriever given that address returns
        // them.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song title");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        openFromLauncher();
        contextMenu(1, "Track info");
        // A progress dialog shows while the tags are read in the background; the info dialog
        // replaces it afterwards.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = trackInfo();
        assertEquals("Song title", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("A remote song", text(info, R.id.description_text));
        // The stream-figures view is hidden for a track that is not a live stream.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Rotating by qualifiers and then recreating rebuilds the screen; the flag that the info
        // dialog was up must survive, and the dialog built again must show the same tags.
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // Android's restore: the recreated screen's onCreateDialog(2), then onPrepareDialog(2, …)
        info = trackInfo();
        assertEquals("Song title", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheAssetTrackGoesOnAfterARotationBeforeTheListIsBack() throws Exception {
        openFromLauncher();
        // An executor that does nothing swallows the asset task, so the tags are still unread when
        // the rotation happens.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the tags are still being read at the rotation
        contextMenu(0, "Track info");
        RuntimeEnvironment.setQualifiers("+land");
        screen = controller.recreate().get();
        // Clearing the override lets later tasks run again; the swallowed task never runs, so the
        // Tone tag shown below comes from a fresh read started by the recreated screen.
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen.showDialog(3); // Android's restore of the progress dialog, while the list is still loading
        assertEquals("Tone", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void aTrackThatTheLaunchAsksForPlaysOnceAndNotAgainAfterARotation() {
        // The AutoPlayTrack extra of 1 plays the second row, Song, when the screen opens.
        open(new Intent(app, Audio580132.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Song", service().getCurrentItem().title);
        menu(R.id.stop);
        RuntimeEnvironment.setQualifiers("+land");
        // The recreated screen receives the same intent again, yet the service stays stopped, so
        // the extra plays only once.
        controller.recreate();
        host.idle();
        assertTrue(service().isStopped());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersFigures() throws Exception {
        openFromLauncher();
        contextMenu(2, "Track info");
        View info = trackInfo();
        // The dialog's texts use the system line separator, so the expected strings are built with
        // it.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + MediaHost.STREAM_FILE, text(info, R.id.title_text));
        String figures = text(info, R.id.shoutcast_text);
        // Only the start and the end of the figures are pinned: the listener count may vary, while
        // the maximum and the bitrate are those MediaHost reports.
        assertTrue(figures, figures.startsWith("Stream is online" + nl + "Listeners: "));
        assertTrue(figures, figures.endsWith("Max listeners: " + MediaHost.MAX_LISTENERS + nl + "Bitrate: " + MediaHost.BITRATE + " kbit/s"));
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheDefault() {
        // A content provider at the MediaStore authority answers the app's media inserts, and the
        // storage is set to mounted so a ringtone copy can be written.
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaProvider.class).create(MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the settings permission refused at first, the app has to ask for it before the
        // storage permission.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        openFromLauncher();
        contextMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog request = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The app needs permission to change the system sounds.", text(request.getWindow().getDecorView(), android.R.id.message));
        // Accepting the first dialog sends the user to the system screen for write-settings
        // access; the test then allows the op and returns RESULT_OK.
        tap(request.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent system = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", system.getAction());
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With a rationale required for storage, a second explaining dialog comes before the
        // runtime permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        shadowOf(screen).receiveResult(system, android.app.Activity.RESULT_OK, null);
        request = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The app needs permission to save the file.", text(request.getWindow().getDecorView(), android.R.id.message));
        tap(request.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The permission result is delivered by hand with 0 (PERMISSION_GRANTED); after idling,
        // the default ringtone is set and the tone is copied into Ringtones as Tone.wav.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        host.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Tone.wav");
        assertTrue(copy.isFile());
    }

    @Test
    public void playbackNotificationOpensTheScreenWithoutRestartingPlayback() {
        openFromLauncher();
        AudioService service = service();
        idleFor(3000);
        close();
        // The notification's content intent reopens the screen; playback goes on from at least the
        // same position instead of starting over.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        int position = service.getCurrentPosition();
        open(open);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= position);
        assertEquals("Tone", text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher() {
        openFromLauncher();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's navigation (Up) control is its ImageButton child.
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
    public void nextBeforeThePlaylistIsThereSaysSo() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen is opened without host.idle(), so no playlist has been loaded when next is
        // tapped.
        screen = Robolectric.buildActivity(Audio580132.class, new Intent(launcher, Audio580132.class)).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamAsRingtoneIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions are granted beforehand, so the toast can only come from the refusal of
        // the live stream itself, not from a permission prompt.
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        openFromLauncher();
        contextMenu(2, "Set as ringtone");
        host.idle();
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}
