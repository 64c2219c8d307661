package com.valvovel.music_tik_tok.tiktok;

/**
 * Fills the same fields as Audio580160_TrackInfoListener with a null result, but clears
 * pendingTrackInfoItem before showingTrackInfo is set rather than after.
 */
final class Audio580160_BlankTrackInfo
implements Runnable
{
    final AudioItem item;
    final Audio580160 activity;

    Audio580160_BlankTrackInfo(Audio580160 audio580160, AudioItem audioItem)
    {
        activity = audio580160;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.currentInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
