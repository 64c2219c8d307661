package com.valvovel.music_tik_tok.tiktok;

/**
 * Passes a ready stream on to showStreamTrackInfo. For error codes -3 and -1 it keeps the
 * stream url in lastBadHtml. Other codes are dropped.
 */
final class Audio580154_StreamFetchListener implements TrackFetcher.FetchListener {
    final Audio580154 audio;
    final AudioItem item;

    Audio580154_StreamFetchListener(Audio580154 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfoReceived(StreamInfo streamInfo) {
        audio.showStreamTrackInfo(item, streamInfo);
    }

    @Override
    public final void onFetchError(String badHtmlUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = badHtmlUrl;
                break;
            default:
                break;
        }
    }
}
