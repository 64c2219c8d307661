/*
 * Exercises Playlist's index movement on a three-track list, sequential or shuffled, built without
 * a Context. advance and previous are checked at both ends for each repeat mode. In shuffle mode
 * the order of visits must cover every index once and be retraced by previous.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The play-order rules that the screens' Next and Previous and AudioService rest on. */
public class PlaylistTest {
    private static Playlist playlist(Playlist.PlaylistRepeatMode repeatMode, Playlist.PlaylistShuffleMode shuffleMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio580132/list", "Audio580132/list");
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        String[] files = {"a.wav", "b.wav", "c.wav"};
        // The file names double as titles and descriptions; all three tracks are assets.
        return builder.addTracks(files, files, files, new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void advanceAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        for (Playlist.PlaylistRepeatMode mode : new Playlist.PlaylistRepeatMode[] {
                Playlist.PlaylistRepeatMode.OFF, Playlist.PlaylistRepeatMode.ONE_TRACK}) {
            Playlist list = playlist(mode, Playlist.PlaylistShuffleMode.SEQUENTIAL);
            list.setCurrentIndex(1);
            list.advance(Playlist.PlaylistAdvanceReason.MANUAL);
            assertEquals(2, list.getCurrentIndex());
            list.advance(Playlist.PlaylistAdvanceReason.MANUAL);
            // From the last index a further advance stays put under OFF and ONE_TRACK; the message
            // names the failing mode.
            assertEquals(mode.name(), 2, list.getCurrentIndex());
            list.setCurrentIndex(0);
            list.previous();
            assertEquals(mode.name(), 0, list.getCurrentIndex());
        }
        Playlist all = playlist(Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        all.advance(Playlist.PlaylistAdvanceReason.MANUAL);
        // ALL_TRACKS wraps both ways: 2 advances to 0, and 0 goes back to 2.
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleOrderVisitsEveryTrackOnceAndPreviousRetracesIt() {
        Playlist list = playlist(Playlist.PlaylistRepeatMode.OFF, Playlist.PlaylistShuffleMode.SHUFFLE);
        list.shuffle();
        int[] visited = new int[3];
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            list.advance(Playlist.PlaylistAdvanceReason.MANUAL);
            visited[i] = list.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(3, seen.size());
        list.advance(Playlist.PlaylistAdvanceReason.MANUAL);
        // A fourth advance past the end of the shuffled order stays on its last track, and
        // previous then steps back along the shuffled order, not to the index minus one.
        assertEquals(visited[2], list.getCurrentIndex());
        list.previous();
        assertEquals(visited[1], list.getCurrentIndex());
    }
}
