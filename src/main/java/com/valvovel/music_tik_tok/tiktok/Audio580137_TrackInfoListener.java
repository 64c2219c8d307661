/*
 * Listener bound to one AudioItem that copies a finished tag lookup into the activity's track info
 * fields and then opens the info dialog. Title and description always come from the item, and the
 * result supplies only artist, album and year.
 */
package com.valvovel.music_tik_tok.tiktok;

/**
 * Replaces dialog 3 with dialog 2. A null result leaves artist, album and year empty, and the
 * shoutcast field is always empty.
 */
final class Audio580137_TrackInfoListener implements TrackInfoListener {

	Audio580137_TrackInfoListener(Audio580137 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfoResult result) {
		activity.removeDialog(3);
		// The lookup has finished, so the activity no longer refers to its task.
		activity.trackInfoTask = null;
		activity.trackInfoTitle = audioItem.title;
		if(result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		// The dialog opens only after every field above has been set.
		activity.showDialog(2);
	}

	final Audio580137 activity;
	private final AudioItem audioItem;
}
