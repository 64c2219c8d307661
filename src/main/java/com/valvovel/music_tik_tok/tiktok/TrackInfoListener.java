package com.valvovel.music_tik_tok.tiktok;

interface TrackInfoListener {
    /** Called on the main thread; result is null when nothing could be read. */
    void onTrackInfoReceived(TrackInfoResult result);
}
