/*
 * Forwards fetch results for the captured item to the activity: received stream info opens its
 * track info dialog, and some fetch errors record the failing URL.
 */
package com.valvovel.music_tik_tok.tiktok;

final class Audio580160_StreamFetchListener
implements TrackFetcher.FetchListener
{
    final AudioItem item;
    final Audio580160 activity;

    Audio580160_StreamFetchListener(Audio580160 audio580160, AudioItem audioItem)
    {
        activity = audio580160;
        item = audioItem;
    }

    @Override
    public final void onStreamInfoReceived(StreamInfo streamInfo)
    {
        activity.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onFetchError(String badHtmlUrl, int errorCode)
    {
        // Only error codes -3 and -1 store the URL; any other code leaves lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = badHtmlUrl;
    }
}
