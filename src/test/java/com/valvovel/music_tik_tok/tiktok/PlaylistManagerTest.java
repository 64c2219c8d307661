/*
 * Runs the same LOAD and EXPAND checks against each of four PlaylistManager service classes, one
 * parameter row per screen. Each instance registers a local broadcast receiver for that manager's
 * five answer actions. run() starts the service with an intent, then repeatedly idles the main
 * looper until the awaited action shows up or 20 seconds pass. The managers keep their current
 * playlist in a static that the tests read and set by reflection, which is why one test clears it
 * before loading back. Expanding fetches a feed over HTTP from MediaHost serving stubs/media.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mediahost.MediaHost;

/** Each job of the four PlaylistManagers, driven by the intents and broadcasts that their screens use. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share this prefix for every manager; only actions and broadcasts carry the
     * screen name.
     */
    private static final String EXTRA = "com.valvovel.music_tik_tok.tiktok.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audio580132", Audio580132_PlaylistManager.class},
                {"Audio580137", Audio580137_PlaylistManager.class},
                {"Audio580154", Audio580154_PlaylistManager.class},
                {"Audio580160", Audio580160_PlaylistManager.class}});
    }

    private final String screen;
    private final Class<? extends Service> manager;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen, Class<? extends Service> manager) {
        this.screen = screen;
        this.manager = manager;
        // For "Audio580137" the LOAD action becomes
        // "com.valvovel.music_tik_tok.tiktok.Audio580137.PlaylistManager.action.LOAD".
        this.prefix = "com.valvovel.music_tik_tok.tiktok." + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A filter accepts an intent only if it lists every category the intent carries, so this
        // lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadWithoutSavedFileAnswersNotFound() throws Exception {
        // No file has been saved in this test, so the answer must be NOT_FOUND.
        Intent answer = run(loadIntent(0L), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFillsTheListSavesItAndLoadsItBack() throws Exception {
        MediaHost.serve(MediaHost.DEFAULT_PORT, new File("stubs/media"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service and the manager hold the same skeleton object, and after saving, the
        // service's playlist must equal the manager's current one.
        service.setPlaylist(skeleton());
        setCurrentPlaylist(service.getPlaylist());
        run(expandIntent(), "PLAYLIST_SAVED");
        Playlist expanded = currentPlaylist();
        assertEquals(expanded, service.getPlaylist());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            titles.add(expanded.getItem(i).title);
        }
        // The three tracks from the screen's arrays come first, then the two feed episodes.
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), titles);
        assertEquals("http://localhost:8095/episode1.wav", expanded.getUri(3));
        assertEquals(screen, expanded.folder);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);

        // Clearing the static current playlist forces LOAD to read the saved file back.
        setCurrentPlaylist(null);
        // 86400000 ms is one day (24 × 60 × 60 × 1000), far longer than the age of the file just
        // written.
        Intent loaded = run(loadIntent(86400000L), "PLAYLIST_LOADED");
        assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(currentPlaylist().equalsPlaylist(expanded));
        assertEquals(screen, currentPlaylist().folder);

        // The 5 ms pause makes the saved file older than the 1 ms max age below, so the same file
        // now counts as STALE.
        Thread.sleep(5);
        Intent stale = run(loadIntent(1L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFeedGivesErrorExpanding() throws Exception {
        // An empty temporary directory gives MediaHost nothing to serve, so the feed can't be
        // read.
        MediaHost.serve(MediaHost.DEFAULT_PORT, Files.createTempDirectory("empty").toFile());
        setCurrentPlaylist(skeleton());
        Intent error = run(expandIntent(), "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    /** The list a screen hands its manager before EXPAND: identity, modes and owner, no tracks. */
    private Playlist skeleton() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = screen + "/playlist_test";
        builder.ownerClassName = "com.valvovel.music_tik_tok.tiktok." + screen;
        return builder.build();
    }

    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent expandIntent() {
        Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
        for (String kind : new String[] {"files", "titles", "descriptions", "types"}) {
            // Maps each kind to its extra: "files" gives FILES_RES_ID read from the array
            // "Audio580132_track_files", and "types" gives TRACK_TYPES_RES_ID. getIdentifier
            // returns 0 for a name with no array.
            String extra = kind.equals("types") ? "TRACK_TYPES" : kind.toUpperCase();
            intent.putExtra(EXTRA + extra + "_RES_ID", context.getResources().getIdentifier(
                    screen + "_track_" + kind, "array", context.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts the manager with the intent, as Android would, and waits for the named broadcast. */
    private Intent run(Intent intent, String awaited) throws InterruptedException {
        // Cleared first so a broadcast from an earlier run can't satisfy this wait.
        broadcasts.clear();
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager hands broadcasts to receivers through the main looper, so they
            // only arrive while it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent broadcast : broadcasts) {
                if (broadcast.getAction().equals(prefix + "broadcast." + awaited)) {
                    return broadcast;
                }
            }
            // Sleeps between polls instead of spinning for the full 20 seconds.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + awaited + " broadcast; got " + broadcasts);
    }

    /**
     * getDeclaredMethod finds only a method declared on this class itself, and invoke with a null
     * target requires it to be static; setAccessible allows private ones.
     */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        Method method = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        method.setAccessible(true);
        method.invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        Method method = manager.getDeclaredMethod("getCurrentPlaylist");
        method.setAccessible(true);
        return (Playlist) method.invoke(null);
    }
}
