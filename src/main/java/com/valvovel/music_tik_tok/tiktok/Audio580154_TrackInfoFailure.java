/*
 * Failure callback for a track lookup: it closes dialog 3 and shows a long toast, with the track
 * string filled into unable_to_get_track_info.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.widget.Toast;

final class Audio580154_TrackInfoFailure implements Runnable {
    final Audio580154 audio;

    Audio580154_TrackInfoFailure(Audio580154 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, audio.getString(R.string.unable_to_get_track_info, audio.getString(R.string.track)), Toast.LENGTH_LONG).show();
    }
}
