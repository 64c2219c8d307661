package com.valvovel.music_tik_tok.tiktok;

/**
 * Status of a PlaylistManager's work. The names are stored in SharedPreferences and broadcast as
 * the STATUS extra, then read back with valueOf, so their spelling is fixed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
