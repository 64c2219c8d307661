/*
 * Shows PlaylistAdapter in a RecyclerView inside a bare activity and checks its rows through the
 * views it binds. showList runs before each test. It builds the playlist from the Audio580132
 * resource arrays and records click and long-press callbacks in the lists below. It then sets the
 * playlist and idles the main looper so the rows are laid out before any test reads them. The
 * state test changes the shared playlist in place, so it must notify the adapter and idle again
 * before looking.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The track list as a screen shows it: rows, taps, long presses and the current track's state. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * One entry per callback, in call order; menus and menuPositions grow together.
     */
    private final List<Integer> clicked = new ArrayList<>();
    private final List<Integer> menuPositions = new ArrayList<>();
    private final List<ContextMenu> menus = new ArrayList<>();
    private Activity activity;
    private RecyclerView recyclerView;
    private Playlist playlist;

    @Before
    public void showList() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.name = "Audio580132/x";
        // The screen's tracks before its last entry, the feed, which only its PlaylistManager expands.
        playlist = builder.addTracks(entries(R.array.Audio580132_track_files), entries(R.array.Audio580132_track_titles),
                entries(R.array.Audio580132_track_descriptions), entries(R.array.Audio580132_track_types)).build();
        PlaylistAdapter.TrackClickListener clickListener = new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackClicked(int position) {
                clicked.add(position);
            }
        };
        PlaylistAdapter.TrackContextMenuListener menuListener = new PlaylistAdapter.TrackContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                // Group 6 and an item id equal to the position let the test tell which row built
                // the menu.
                menu.add(6, position, 0, "Track info");
                menus.add(menu);
                menuPositions.add(position);
            }
        };
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new PlaylistAdapter(activity, clickListener, menuListener, null,
                R.layout.audio_list_row_audio580132));
        activity.setContentView(recyclerView);
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        // Without this idle no view holders exist yet and row() would find none.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drops each array's last entry; an empty array would make the new length -1 and copyOf throw.
     */
    private String[] entries(int arrayRes) {
        String[] all = activity.getResources().getStringArray(arrayRes);
        return Arrays.copyOf(all, all.length - 1);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no laid-out row, so
     * this only works for rows on screen.
     */
    private View row(int position) {
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void rowsShowTheTitlesAndATapReachesTheListener() {
        assertEquals(3, recyclerView.getChildCount());
        assertEquals(Arrays.asList("Tone", "Song", "Live stream"), Arrays.asList(title(0), title(1), title(2)));
        row(1).performClick();
        assertEquals(Arrays.asList(1), clicked);
    }

    @Test
    public void longPressBuildsTheContextMenuOfThatRow() {
        row(2).performLongClick();
        assertEquals(Arrays.asList(2), menuPositions);
        // Item id 2 comes from the listener passing the long-pressed position as the id.
        assertEquals(2, menus.get(0).getItem(0).getItemId());
        assertEquals(6, menus.get(0).getItem(0).getGroupId());
    }

    @Test
    public void currentRowShowsPlayingThenPaused() {
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // For this adapter, Playing is expected to show the play icon and Paused the pause icon.
        assertState(android.R.drawable.ic_media_play);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertState(android.R.drawable.ic_media_pause);
    }

    /**
     * Rebinds every row, then checks that the current row 1 shows the given state icon and is
     * activated, while row 0's icon is hidden but still takes space.
     */
    private void assertState(int icon) {
        recyclerView.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView state = (ImageView) row(1).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the icon is
        // compared by resource rather than by pixels.
        assertEquals(icon, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertTrue(row(1).isActivated());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
    }
}
