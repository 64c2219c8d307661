/*
 * Hands fetched stream details for one audio item to the activity's showTrackInfo; on a fetch
 * error it only stores the failing URL, and only for the two listed codes.
 */
package com.valvovel.music_tik_tok.tiktok;

final class Audio580137_StreamFetchListener implements TrackFetcher.FetchListener {

	Audio580137_StreamFetchListener(Audio580137 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfoReceived(StreamInfo result) {
		activity.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onFetchError(String badHtmlUrl, int errorCode) {
		// keep the response for the error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = badHtmlUrl;
		}
	}

	final Audio580137 activity;
	private final AudioItem audioItem;
}
