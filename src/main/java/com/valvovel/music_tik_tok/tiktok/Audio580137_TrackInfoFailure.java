/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.widget.Toast;

final class Audio580137_TrackInfoFailure implements Runnable {

	Audio580137_TrackInfoFailure(Audio580137 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio580137 activity;
}
