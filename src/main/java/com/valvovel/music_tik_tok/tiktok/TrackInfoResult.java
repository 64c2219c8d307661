package com.valvovel.music_tik_tok.tiktok;

/**
 * The tags read from a track; a field is null when the track doesn't have it.
 */
final class TrackInfoResult {
    String title;
    String artist;
    String album;
    String year;
}
