/*
 * Swaps the activity's dialog 3 for dialog 2, filled only from the item's own title and
 * description, with artist, album, year and shoutcast blanked and any pending fetch dropped.
 */
package com.valvovel.music_tik_tok.tiktok;

final class Audio580137_BlankTrackInfo implements Runnable {

	Audio580137_BlankTrackInfo(Audio580137 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		// Resets the scroll so the new dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio580137 activity;
	private final AudioItem audioItem;
}
