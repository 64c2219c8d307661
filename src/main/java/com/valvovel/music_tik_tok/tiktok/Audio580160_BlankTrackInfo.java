package com.valvovel.music_tik_tok.tiktok;

/**
 * Fills the same fields as Audio580160_TrackInfoListener with a null result, but clears
 * pendingTrackInfoItem before showingTrackInfo is set rather than after.
 */
final class Audio580160_BlankTrackInfo
implements Runnable
{
    final AudioItem item;
    final Audio580160 outer;

    Audio580160_BlankTrackInfo(Audio580160 audio580160, AudioItem audioItem)
    {
        outer = audio580160;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.currentInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
