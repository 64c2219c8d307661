package com.valvovel.music_tik_tok.tiktok;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the screen Audio580160 ("Playlist 4"), run as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio580160Test {
    private static final String MANAGER = "com.valvovel.music_tik_tok.tiktok.Audio580160.PlaylistManager.broadcast.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> managerBroadcasts = new ArrayList<>();
    private AppHost host;
    private ActivityController<Audio580160> controller;
    private Audio580160 screen;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(MANAGER + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    @Test
    public void opensFromTheLauncherWithTheExpandedListAndLoadsTheSavedOneOnTheNextStart() {
        openFromLauncher();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                managerBroadcasts);
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), rowTitles());

        controller.pause().stop().destroy();
        host.idle();
        managerBroadcasts.clear();
        openFromLauncher();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(Arrays.asList("Tone", "Song", "Live stream", "Episode 1", "Episode 2"), rowTitles());
    }

    private void openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if ("Playlist 4".equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        open(shadowOf(launcher).getNextStartedActivity());
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio580160.class, intent).setup();
        screen = controller.get();
        host.idle();
    }

    private List<String> rowTitles() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((PlaylistAdapter) recycler.getAdapter()).getItem(i).title);
        }
        return titles;
    }
}
