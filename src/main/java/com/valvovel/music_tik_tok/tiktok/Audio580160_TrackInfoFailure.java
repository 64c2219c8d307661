/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.widget.Toast;

final class Audio580160_TrackInfoFailure
implements Runnable
{
    final Audio580160 activity;

    Audio580160_TrackInfoFailure(Audio580160 audio580160)
    {
        activity = audio580160;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
